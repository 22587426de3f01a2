/*
 * Declares the Binder interface through which a Client subscribes to and unsubscribes from
 * activity changes, activity updates, device holding and geofences, each call returning a Status.
 * Every method can throw RemoteException because calls may cross processes.
 * ILocationEngineServiceStub decodes incoming transactions into these methods, and its asInterface
 * hands remote callers a LocationEngineServiceProxy.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.os.IInterface;
import android.os.RemoteException;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

public interface ILocationEngineService extends IInterface
{
	void setListener(LocationEngineServiceMonitor locationListener) throws RemoteException;
	void removeListener(LocationEngineServiceMonitor locationListener) throws RemoteException;
	Status removeActivityChanges(Client client) throws RemoteException;
	Status removeActivityUpdates(Client client) throws RemoteException;
	Status removeDeviceHolding(Client client) throws RemoteException;
	Status removeGeofences(Client client) throws RemoteException;
	Status requestActivityChanges(Client client) throws RemoteException;
	Status requestActivityUpdates(Client client) throws RemoteException;
	Status requestDeviceHolding(Client client) throws RemoteException;
	Status addGeofence(String id, double latitude, double longitude, int radius, Client client) throws RemoteException;
	Status hasGeofence(String geofenceId, Client client) throws RemoteException;
	Status removeGeofence(String geofenceId, Client client) throws RemoteException;
}
