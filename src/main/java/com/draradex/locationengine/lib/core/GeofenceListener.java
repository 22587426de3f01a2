/*
 * Callbacks that GeofenceManager invokes after a geofence is added, removed or changed.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.models.data.Geofence;

public interface GeofenceListener {
	public void onGeofenceAdded(Geofence geofence);

	public void onGeofenceRemoved(Geofence geofence);

	public void onGeofenceUpdated(Geofence geofence);
}
