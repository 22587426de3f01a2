package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.models.data.GeofenceBreach;

/**
 * Added to breachListeners. Called before the entry or exit notification for that geofence.
 */
public interface GeofenceBreachListener {

	/**
	 Called for every breach evaluated for the current location.
	 @param breach the breach reported to us by the geofencer.
	 */
	void onGeofenceBreach(GeofenceBreach breach);
}
