/*
 * Kept in SignificantMotionDataService's wake-up queue; removing the last one finishes with the
 * wake-up type.
 */
package com.draradex.locationengine.lib.data;

public interface SignificantMotionWakeUpListener
{
	public void onWakeUp();
}
