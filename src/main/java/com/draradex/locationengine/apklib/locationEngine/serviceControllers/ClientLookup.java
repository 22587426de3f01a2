/*
 * Declares how a controller selects its clients from a LocationEngineDatabase, returning them as a
 * raw List.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;

import java.util.List;

public interface ClientLookup
{
	public List lookupClients(LocationEngineDatabase data);
}
