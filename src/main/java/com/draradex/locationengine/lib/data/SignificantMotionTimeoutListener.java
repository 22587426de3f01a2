/*
 * Notified by SignificantMotionTimeoutTask after it has removed every motion listener.
 */
package com.draradex.locationengine.lib.data;

public interface SignificantMotionTimeoutListener
{
	public void onMotionTimeout();
}
