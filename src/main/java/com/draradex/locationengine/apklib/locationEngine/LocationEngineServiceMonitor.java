/*
 * Callback contract through which a location service pushes location updates, the last known
 * location, provider, GPS and mock state changes, and fixes to a listener; every method can throw
 * RemoteException because calls may cross processes through LocationEngineServiceMonitorStub.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationEngineServiceMonitor extends IInterface
{
  public void onLocationChanged(Location location) throws RemoteException;
  
  public void onProviderEnabled(boolean enabled) throws RemoteException;

  public void onLastKnownLocation(Location location) throws RemoteException;

  public void onGpsStateChanged(boolean state) throws RemoteException;
  
  public void onFixReceived(Location location) throws RemoteException;
  
  public void onMockStateChanged(boolean started) throws RemoteException;
}
