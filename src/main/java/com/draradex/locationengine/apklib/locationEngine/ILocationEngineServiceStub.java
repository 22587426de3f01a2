/*
 * Implements the server side of the ILocationEngineService Binder protocol, with a subclass
 * supplying the twelve methods. onTransact maps each transaction code to one method: it checks the
 * interface token, reads the arguments from the request parcel, calls the method and writes the
 * result into the reply. asInterface serves callers, returning an in-process binder as itself and
 * wrapping any other in a proxy. The codes and the order of fields in each parcel form the wire
 * contract, so both sides must change together.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

public abstract class ILocationEngineServiceStub extends Binder implements ILocationEngineService
{
	/**
	 * Interface token expected at the start of every request parcel and returned for
	 * INTERFACE_TRANSACTION. It is also the key under which the constructor registers this object.
	 */
	private static final String DESCRIPTOR = "com.draradex.locationengine.apklib.locationEngine.ILocationEngineService";

	/**
	 * Transaction codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Each value must
	 * match what the calling side sends; renumbering or reusing one routes calls to the wrong
	 * method.
	 */
	static final int TRANSACTION_addGeofence = 1;
	static final int TRANSACTION_hasGeofence = 2;
	static final int TRANSACTION_removeActivityChanges = 3;
	static final int TRANSACTION_removeActivityUpdates = 4;
	static final int TRANSACTION_removeDeviceHolding = 5;
	static final int TRANSACTION_removeGeofence = 6;
	static final int TRANSACTION_removeGeofences = 7;
	static final int TRANSACTION_requestActivityChanges = 8;
	static final int TRANSACTION_requestActivityUpdates = 9;
	static final int TRANSACTION_requestDeviceHolding = 10;
	static final int TRANSACTION_setListener = 11;
	static final int TRANSACTION_removeListener = 12;
	
	/**
	 * Registering under DESCRIPTOR makes queryLocalInterface return this object, which is how
	 * asInterface recognises a same-process caller.
	 */
	public ILocationEngineServiceStub() { this.attachInterface(this, DESCRIPTOR); }
	
	/**
	 * Cast an IBinder object into an ILocationEngineService interface, generating
	 * a proxy if needed.
	 */
	public static ILocationEngineService asInterface(IBinder obj)
	{
		if (obj == null) return null;
		   
		// Non-null only when the binder lives in this process and was registered under DESCRIPTOR;
		// calls then go straight to the object without parceling.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		return iin != null && (iin instanceof ILocationEngineService) ? (ILocationEngineService)iin : new LocationEngineServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() { return this; }

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
			// Standard Binder query for the interface name; the reply holds only the descriptor,
			// with no exception header.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case TRANSACTION_setListener:
				// enforceInterface throws SecurityException when the parcel does not start with
				// DESCRIPTOR, so a mismatched caller never reaches the method.
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a binder and is rebuilt into a
				// LocationEngineServiceMonitor by LocationEngineServiceMonitorStub.asInterface.
				// The two listener calls return nothing, so their reply carries only the
				// no-exception header.
				this.setListener(LocationEngineServiceMonitorStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_removeListener:
				data.enforceInterface(DESCRIPTOR);
				this.removeListener(LocationEngineServiceMonitorStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;

			case TRANSACTION_addGeofence:
			{
				data.enforceInterface(DESCRIPTOR);

				String id;
				double latitude;
				double longitude;
				int radius;
				Client client;

				// Fields must be read in the exact order the caller wrote them: id, latitude,
				// longitude, radius, then the Client.
				id = data.readString();
				latitude = data.readDouble();
				longitude = data.readDouble();
				radius = data.readInt();
				// A leading int flags the Client: 0 means null, and any other value means the
				// Client's fields follow and are read by its CREATOR. For example, an addGeofence
				// request holds the token, "home", 52.0, 4.0, 100, 1, then the Client fields.
				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.addGeofence(id, latitude, longitude, radius, client);
				
				// The no-exception header must come before the result, because the caller reads it
				// first.
				reply.writeNoException();

				// A null Status is sent as a single 0; otherwise a 1 is followed by the Status
				// fields, mirroring the Client flag in the request.
				if (status != null)
				{
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE marks this write as a method result rather
					// than an argument.
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_hasGeofence:
			{
				data.enforceInterface(DESCRIPTOR);

				String geofenceId;
				Client client;

				geofenceId = data.readString();
				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.hasGeofence(geofenceId, client);
				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_removeGeofence:
			{
				data.enforceInterface(DESCRIPTOR);

				String geofenceId;
				Client client;

				geofenceId = data.readString();
				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.removeGeofence(geofenceId, client);
				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_removeActivityChanges:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				// The single-Client cases from here on read only the flagged Client and answer
				// with the same flagged Status layout.
				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.removeActivityChanges(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_removeActivityUpdates:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.removeActivityUpdates(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_removeDeviceHolding:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.removeDeviceHolding(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_removeGeofences:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.removeGeofences(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_requestActivityChanges:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.requestActivityChanges(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_requestDeviceHolding:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.requestDeviceHolding(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			case TRANSACTION_requestActivityUpdates:
			{
				data.enforceInterface(DESCRIPTOR);

				Client client;

				client = data.readInt() != 0 ? Client.CREATOR.createFromParcel(data) : null;

				Status status = this.requestActivityUpdates(client);

				reply.writeNoException();

				if (status != null)
				{
					reply.writeInt(1);
					status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} 
				else
				{
					reply.writeInt(0);
				}
				
				return true;
			}

			default:
			{
				// Codes not listed here fall back to Binder's own handling, which returns false
				// for codes it does not know.
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
