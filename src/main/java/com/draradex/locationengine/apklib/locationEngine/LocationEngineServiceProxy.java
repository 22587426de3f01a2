package com.draradex.locationengine.apklib.locationEngine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

/**
 * Caller-side binder proxy for the location engine service. Each call writes the interface token,
 * then its arguments in a fixed order, then sends a numeric code. The service must read the same
 * fields in the same order under the same code, or it will misread the parcel.
 */
final class LocationEngineServiceProxy implements ILocationEngineService
{
  private IBinder remote;
  
  LocationEngineServiceProxy(IBinder remote)
  {
    this.remote = remote;
  }
  
  @Override
  public final Status removeActivityChanges(Client client) throws RemoteException
  {
    // Both parcels come from the pool and go back in the finally block, even when transact or
    // readException throws. They must not be touched after recycle.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      // The service checks this descriptor before reading any arguments. A different string makes
      // it reject the call.
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      // A presence flag goes before the parcelable: 1 then the client's fields, or 0 alone for a
      // null client. The receiver reads the flag to decide whether to unparcel.
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 3 is removeActivityChanges. Flags 0 make this a two-way call that blocks until the
      // service replies.
      this.remote.transact(3, data, reply, 0);
      // Rethrows any exception the service wrote into the reply. It must run before the result is
      // read, or the exception header would be taken as the result flag.
      reply.readException();
      Status result;
      
      // The reply uses the same flag convention: 0 means the service returned a null Status.
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status addGeofence(String geofenceId, double latitude, double longitude, int radius, Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      // Wire order is id, latitude, longitude, radius, then the flagged client. The service must
      // unmarshal in exactly this order.
      data.writeString(geofenceId);
      data.writeDouble(latitude);
      data.writeDouble(longitude);
      data.writeInt(radius);
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 1 is addGeofence.
      this.remote.transact(1, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status hasGeofence(String geofenceId, Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      data.writeString(geofenceId);
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 2 is hasGeofence.
      this.remote.transact(2, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final void setListener(LocationEngineServiceMonitor listener) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      // A null listener is sent as a null binder instead of failing here.
      data.writeStrongBinder(listener != null ? listener.asBinder() : null);
      // Code 11 is setListener. It returns nothing, so only an exception is read back.
      this.remote.transact(11, data, reply, 0);
      reply.readException();
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final android.os.IBinder asBinder()
  {
    // Returns the wrapped remote binder, not a local object.
    return this.remote;
  }
  
  @Override
  public final Status removeActivityUpdates(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 4 is removeActivityUpdates.
      this.remote.transact(4, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status removeGeofence(String geofenceId, Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      data.writeString(geofenceId);
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 6 is removeGeofence.
      this.remote.transact(6, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final void removeListener(LocationEngineServiceMonitor listener) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      data.writeStrongBinder(listener != null ? listener.asBinder() : null);
      // Code 12 is removeListener. The listener is identified by the binder it passes.
      this.remote.transact(12, data, reply, 0);
      reply.readException();
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status removeDeviceHolding(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Code 5 is removeDeviceHolding. Codes 5 to 10 are not in method order, so check the code
      // rather than the position when editing.
      this.remote.transact(5, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }

      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status removeGeofences(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      this.remote.transact(7, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status requestActivityChanges(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      this.remote.transact(8, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status requestActivityUpdates(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      this.remote.transact(9, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public final Status requestDeviceHolding(Client client) throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      this.remote.transact(10, data, reply, 0);
      reply.readException();
      Status result;
      
      if(reply.readInt() != 0)
      {
        result = Status.CREATOR.createFromParcel(reply);
      }
      else
      {
        result = null;
      }
      
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
}
