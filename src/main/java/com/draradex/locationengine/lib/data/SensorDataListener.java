package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.SensorData;

/**
 * The SensorDataListener interface used to get data changed callbacks from sensor data services.
 */
public interface SensorDataListener
{

	/**
	 * Both callbacks run while the service holds the lock on its sensor listener queue.
	 */
	public void onAccelData(SensorData accel);

	public void onGyroData(SensorData gyro);
} // end SensorDataListener
