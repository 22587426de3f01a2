package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.SensorDataArray;

/**
 * SignificantMotionListener interface used to get buffered accelerometer data and whether the motion was large.
 */
public interface SignificantMotionListener
{
	/**
	 * large is true when any axis range in the 15-sample batch exceeds 0.7. accelData is cleared
	 * right after this returns.
	 */
	public void onMotion(SensorDataArray accelData, boolean large);
}
