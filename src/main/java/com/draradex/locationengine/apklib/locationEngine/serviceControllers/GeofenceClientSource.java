/*
 * GeofenceServiceController gives this ClientLookup to ControllerBase's constructor. It returns
 * only stored clients of type Geofence, so only those are loaded at startup.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.apklib.models.ClientType;

import java.util.List;

final class GeofenceClientSource implements ClientLookup {

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public final List lookupClients(LocationEngineDatabase store) {
		return store.findClientsByTypes(new ClientType[]{ClientType.Geofence});
	}
}
