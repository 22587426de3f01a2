package com.draradex.locationengine.apklib.locationEngine;

import android.os.IInterface;
import android.os.RemoteException;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

/**
 * Binder interface of the service, dispatched by ILocationEngineServiceStub. Client arguments and
 * Status results may both be null across the call.
 */
public interface ILocationEngineService extends IInterface
{
	void setListener(LocationEngineServiceMonitor locationListener) throws RemoteException;
	void removeListener(LocationEngineServiceMonitor locationListener) throws RemoteException;
	Status connect(Client client) throws RemoteException;
	Status disconnect(Client client) throws RemoteException;
	Status startTracking(Client client) throws RemoteException;
	Status stopTracking(Client client) throws RemoteException;
	Status pauseTracking(Client client) throws RemoteException;
	Status resumeTracking(Client client) throws RemoteException;
	Status getStatus(Client client) throws RemoteException;
	Status addGeofence(String id, double latitude, double longitude, int radius, Client client) throws RemoteException;
	Status requestUpdates(String geofenceId, Client client) throws RemoteException;
	Status removeUpdates(String geofenceId, Client client) throws RemoteException;
}
