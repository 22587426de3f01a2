/*
 * Client-side proxy for ILocationEngineService that turns each method call into a binder
 * transaction on a remote IBinder. Every call obtains a data Parcel and a reply Parcel, writes the
 * interface token and then the arguments in a fixed order, and transacts with the matching code
 * from ILocationEngineServiceStub. It then lets readException rethrow any error the service wrote,
 * decodes the result, and recycles both parcels in finally. Client arguments and Status results
 * travel as a presence int followed by the parcelable's fields, with 0 standing for null. The
 * receiving side must read and write fields in exactly this order and under these codes.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

final class LocationEngineServiceProxy implements ILocationEngineService
{
  /**
   * Binder of the service; every transaction goes through it, and asBinder returns it unchanged.
   */
  private IBinder remote;
  
  LocationEngineServiceProxy(IBinder remote)
  {
    this.remote = remote;
  }
  
  @Override
  public final Status removeActivityChanges(Client client) throws RemoteException
  {
    // Parcels come from a shared pool and must be recycled exactly once, which the finally block
    // does even when transact or readException throws.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    
    try
    {
      // The token lets the receiving side check, with enforceInterface, that the call targets this
      // interface before it reads any arguments.
      data.writeInterfaceToken("com.draradex.locationengine.apklib.locationEngine.ILocationEngineService");
      // Presence flag: 1 followed by the client's fields, or 0 alone for null, so the receiver
      // knows whether to unparcel a Client.
      if(client != null)
      {
        data.writeInt(1);
        client.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      // Flags 0 make this a two-way call that blocks until the service replies.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeActivityChanges, data, reply, 0);
      // readException must run before the result is read, because a failed call writes an
      // exception header in place of the result; readException rethrows that exception in this
      // process.
      reply.readException();
      Status result;
      
      // A 0 flag means the service returned a null Status.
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
      // The argument order is the wire format: the id string, latitude and longitude as doubles,
      // radius as an int, then the client flag and fields. For example, ("home", 48.85, 2.35, 100,
      // client) writes those four values, then 1, then the client.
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
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_addGeofence, data, reply, 0);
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
  
  /**
   * The answer comes back inside the returned Status rather than as a boolean; the Status is null
   * when the service replies with a 0 flag.
   */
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
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_hasGeofence, data, reply, 0);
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
      // Sends the listener's binder so the service can call back through
      // LocationEngineServiceMonitorStub; a null listener sends a null binder.
      data.writeStrongBinder(listener != null ? listener.asBinder() : null);
      // setListener returns nothing, so only an exception is read back.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_setListener, data, reply, 0);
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
      // Has the same layout as removeActivityChanges; only the transaction code tells the service
      // which kind of request to drop, so the two constants must stay distinct.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeActivityUpdates, data, reply, 0);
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
      // Writes the id before the client flag, the same layout hasGeofence uses, but under its own
      // transaction code.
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
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeGeofence, data, reply, 0);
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
      // A null listener writes a null binder, the same handling setListener uses.
      data.writeStrongBinder(listener != null ? listener.asBinder() : null);
      // The listener is identified by the binder it passes.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeListener, data, reply, 0);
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
      // Carries only the client, like the activity requests.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeDeviceHolding, data, reply, 0);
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
      // Unlike removeGeofence, no geofence id is written; the parcel holds only the token and the
      // client.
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
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_removeGeofences, data, reply, 0);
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
      // Paired with removeActivityChanges, which sends the same client layout under its own code.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_requestActivityChanges, data, reply, 0);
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
      // Paired with removeActivityUpdates; the two differ on the wire only by transaction code.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_requestActivityUpdates, data, reply, 0);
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
      // Paired with removeDeviceHolding; each request-and-remove pair in this proxy differs on the
      // wire only by its transaction code.
      this.remote.transact(ILocationEngineServiceStub.TRANSACTION_requestDeviceHolding, data, reply, 0);
      reply.readException();
      Status result;
      
      // The Status, when present, is read after the exception header that readException has
      // already consumed.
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
