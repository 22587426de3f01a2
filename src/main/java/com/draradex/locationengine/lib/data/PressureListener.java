/*
 * Registered with BarometerDataService; the first add refreshes it, and removing the last finishes
 * it.
 */
package com.draradex.locationengine.lib.data;

public interface PressureListener
{
	public abstract void onPressureUpdate();
}
