package com.draradex.locationengine.apklib.locationEngine;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending end of the monitor callbacks. Codes and parcel layout are the ones
 * LocationEngineServiceMonitorStub.onTransact reads.
 */
final class LocationEngineServiceMonitorProxy implements LocationEngineServiceMonitor
{
  private IBinder remote;

  LocationEngineServiceMonitorProxy(IBinder remote)
  {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder()
  {
    return this.remote;
  }

  @Override
  public final void onLocationChanged(Location location) throws RemoteException
  {
    this.send(1, location, null);
  }

  @Override
  public final void onProviderEnabled(boolean enabled) throws RemoteException
  {
    this.send(2, null, enabled);
  }

  @Override
  public final void onGpsStateChanged(boolean state) throws RemoteException
  {
    this.send(3, null, state);
  }

  @Override
  public final void onLastKnownLocation(Location location) throws RemoteException
  {
    this.send(4, location, null);
  }

  @Override
  public final void onFixReceived(Location location) throws RemoteException
  {
    this.send(5, location, null);
  }

  @Override
  public final void onMockStateChanged(boolean started) throws RemoteException
  {
    this.send(6, null, started);
  }

  // A state goes as an int; a location as a presence flag, then the location itself.
  private void send(int code, Location location, Boolean state) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
      if (state != null)
      {
        data.writeInt(state ? 1 : 0);
      }
      else if (location != null)
      {
        data.writeInt(1);
        location.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      this.remote.transact(code, data, reply, 0);
      reply.readException();
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
}
