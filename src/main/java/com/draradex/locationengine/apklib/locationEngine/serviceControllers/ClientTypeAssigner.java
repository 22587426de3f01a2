/*
 * Tags a Client with one of four ClientType values by setting its type field in place and
 * returning the same instance, so a call can be nested inside saveClient or toMessage calls; a
 * null client throws NullPointerException.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientType;

public final class ClientTypeAssigner
{
	public static Client setActivityChangeType(Client client)
	{
		client.type = ClientType.ActivityChange; 
		return client;
	}
	
	public static Client setActivityUpdateType(Client client)
	{
		client.type = ClientType.ActivityUpdate;
		return client;
	}

	public static Client setDeviceHoldingType(Client client)
	{
		client.type = ClientType.DeviceHolding;
		return client;
	}
	
	public static Client setGeofenceType(Client client)
	{
		client.type = ClientType.Geofence;
		return client;
	}
}
