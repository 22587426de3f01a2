package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.models.data.GeofenceBreach;

/**
 * Added to entryListeners. An exception it throws is logged and the other listeners still run.
 */
public interface GeofenceEntryListener {

	/**
	 Called when a geofence has been entered.
	 @param breach the breach reported to us by the geofencer.
	 */
	void onGeofenceEntry(GeofenceBreach breach);
}
