package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.models.data.GeofenceBreach;

/**
 * Added to exitListeners. An exception it throws is logged and the other listeners still run.
 */
public interface GeofenceExitListener {

	/**
	 Called when a geofence has been exited.
	 @param breach the breach reported to us by the geofencer.
	 */
	void onGeofenceExit(GeofenceBreach breach);
}
