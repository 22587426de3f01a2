package com.draradex.locationengine.lib.data;

/**
 * The ActivityListener interface used to get start and stop callbacks from SensorDataService.
 */
public interface ActivityListener
{

	/**
	 * Called with true after update and false after finish, once for each registered listener.
	 */
	public void onActivityChanged(boolean active);
}
