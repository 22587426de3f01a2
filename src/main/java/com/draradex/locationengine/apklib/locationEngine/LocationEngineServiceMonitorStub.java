/*
 * Receiving side of the LocationEngineServiceMonitor callbacks: a subclass implements the six
 * callbacks, and onTransact decodes each incoming binder transaction code into one of them.
 * asInterface gives the holder of an IBinder either the same-process object or a
 * LocationEngineServiceMonitorProxy that sends calls over the binder. Sender and receiver must
 * agree on the interface descriptor and on the code-to-method numbering used here.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LocationEngineServiceMonitorStub extends Binder implements LocationEngineServiceMonitor
{
  /**
   * Casts an IBinder object into a LocationEngineServiceMonitor interface,
   * generating a proxy if needed.
   */
  public static LocationEngineServiceMonitor asInterface(IBinder obj) 
  {
    LocationEngineServiceMonitor result;
    
    // A null binder yields null rather than a proxy.
    if (obj == null) 
    {
      result = null;
    }
    else
    {
      // queryLocalInterface returns an object only for a same-process binder registered with this
      // descriptor; a remote binder gives null, so a proxy is built.
      IInterface iface = obj.queryLocalInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
      
      if ((iface != null) && (iface instanceof LocationEngineServiceMonitor))
      {
        result = (LocationEngineServiceMonitor)iface;
      }
      else
      {
        result = new LocationEngineServiceMonitorProxy(obj);
      }
    }
    
    return result;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException 
  {
    // Stays true for every code handled here; only the default branch can change it.
    boolean result = true;
    
    switch (code) 
    {
      // Answers a descriptor query with the same string that callers' tokens are checked against.
      case INTERFACE_TRANSACTION:
      {
        reply.writeString("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        break;
      }
      
      case 1:
      {
        // enforceInterface throws when the caller's token does not match, before any argument is
        // read.
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        Location location;
        
        // A leading int flags whether a Location follows; 0 means the caller sent null.
        if(data.readInt() != 0)
        {
          location = Location.CREATOR.createFromParcel(data);
        }
        else
        {
          location = null;
        }
        
        this.onLocationChanged(location);
        // writeNoException marks the reply as successful, so the caller's readException returns
        // normally.
        reply.writeNoException();
        
        break;
      }
      
      case 2:
      {
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        // Booleans arrive as ints, and any nonzero value means true.
        this.onProviderEnabled(data.readInt() != 0);
        reply.writeNoException();
        
        break;
      }
      
      // Codes 3 and 4 map to onGpsStateChanged and onLastKnownLocation, which is not the
      // interface's declaration order, so senders must use these numbers rather than declaration
      // order.
      case 3:
      {
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        this.onGpsStateChanged(data.readInt() != 0);
        reply.writeNoException();
        
        break;
      }
      
      case 4:
      {
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        Location location;
        
        if(data.readInt() != 0)
        {
          location = Location.CREATOR.createFromParcel(data);
        }
        else
        {
          location = null;
        }
        
        this.onLastKnownLocation(location);
        reply.writeNoException();
        
        break;
      }
      
      case 5:
      {
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        Location location;
        
        if(data.readInt() != 0)
        {
          location = Location.CREATOR.createFromParcel(data);
        }
        else
        {
          location = null;
        }
        
        this.onFixReceived(location);
        reply.writeNoException();
        
        break;
      }
      
      case 6:
      {
        data.enforceInterface("com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceMonitor");
        this.onMockStateChanged(data.readInt() != 0);
        reply.writeNoException();
        
        break;
      }
      
      default:
      {
        // Unknown codes go to Binder's own handling, whose return value reports whether the code
        // was understood.
        result = super.onTransact(code, data, reply, flags);
        break;
      }
    }

    return result;
  }
}
