/*
 * Supplies the activity controller's client lookup: it asks the database in one call for clients
 * of the ActivityChange, ActivityUpdate and DeviceHolding types, leaving Geofence clients out.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.apklib.models.ClientType;

import java.util.List;

final class DefaultClientLookup implements ClientLookup
{
	@Override
	public final List lookupClients(LocationEngineDatabase data)
	{
		return data.findClientsByTypes(
				new ClientType[]{
						ClientType.ActivityChange,
						ClientType.ActivityUpdate,
						ClientType.DeviceHolding
				});
	}
}
