/*
 * Implements the service's remote interface by forwarding each call to the activity or geofence
 * controller currently held by the LocationEngineService. Every Status method reads the controller
 * field at call time and returns null, not a Status, when that controller is absent, so callers
 * must treat null as "feature not available". The two listener methods keep the service registered
 * with a controller's engine exactly while a listener is stored. They add the service on the first
 * non-null listener and remove it when the listener is cleared.
 */
package com.draradex.locationengine.apklib.locationEngine;

import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ControllerBase;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

final class ServiceControllerForwarder extends ILocationEngineServiceStub
{
	/**
	 * The owning service; its controller and listener fields are read and written directly, so
	 * they are state shared with the service.
	 */
	final LocationEngineService service;
	
	ServiceControllerForwarder(LocationEngineService service)
	{
		this.service = service;
	}
	
	@Override
	public final Status removeActivityChanges(Client client)
	{
		// The field is read once into a local, so the null check and the call see the same
		// controller.
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.removeActivityChange(client) : null;
		return result;
	}

	@Override
	public final Status addGeofence(String geofenceName, double latitude, double longitude, int radius, Client client)
	{
		GeofenceServiceController geofenceController = service.geofenceController;
		// Name, coordinates and radius are passed through unchanged; this method does no range or
		// null checks of its own.
		Status result = geofenceController != null ? geofenceController.addGeofence(geofenceName, latitude, longitude, radius, client) : null;
		return result;
	}

	@Override
	public final Status hasGeofence(String geofenceName, Client client)
	{
		GeofenceServiceController geofenceController = service.geofenceController;
		Status result = geofenceController != null ? geofenceController.hasGeofence(geofenceName, client) : null;
		return result;
	}

	@Override
	public final void setListener(LocationEngineServiceMonitor listener)
	{
		LocationEngineService service = this.service;
		ControllerBase activityController = service.activityController;

		// Without an activity controller the call is ignored and service.locationListener keeps
		// its old value.
		if (activityController != null)
		{
			if (listener != null)
			{
				// The service is registered with the engine only on the change from no listener to
				// a listener, so replacing one listener with another does not add it twice.
				if (service.locationListener == null)
					activityController.engine.addListener(service);
			}
			else if (service.locationListener != null)
			{
				// A null listener unregisters the service only if one was stored, so clearing
				// twice calls removeListener once.
				activityController.engine.removeListener(service);
			}

			// Stored after the registration change, so the next call compares against this value.
			service.locationListener = listener;
		}
	}

	@Override
	public final Status removeActivityUpdates(Client client)
	{
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.removeActivityUpdate(client) : null;
		return result;
	}

	@Override
	public final Status removeGeofence(String geofenceName, Client client)
	{
		GeofenceServiceController geofenceController = service.geofenceController;
		Status result = geofenceController != null ? geofenceController.removeGeofence(geofenceName, client) : null;
		return result;
	}

	@Override
	public final void removeListener(LocationEngineServiceMonitor listener)
	{
		LocationEngineService service = this.service;
		// Works like setListener but against the geofence controller's engine and
		// service.callback: a non-null listener registers the service on the first set, and a null
		// one unregisters it.
		ControllerBase geofenceController = service.geofenceController;
		
		if (geofenceController != null)
		{
			if (listener != null)
			{
				if (service.callback == null)
					geofenceController.engine.addListener(service);
			}
			else if (service.callback != null)
			{
				geofenceController.engine.removeListener(service);
			}
			
			// Stored whether the listener was new, replaced or null, but only when a geofence
			// controller exists.
			service.callback = listener;
		}
	}

	@Override
	public final Status removeDeviceHolding(Client client)
	{
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.removeDeviceHolding(client) : null;
		return result;
	}

	@Override
	public final Status removeGeofences(Client client)
	{
		GeofenceServiceController geofenceController = service.geofenceController;
		// Delegates to removeAllForPackage, scoped by the given client, rather than removing a
		// single named geofence.
		Status result = geofenceController != null ? geofenceController.removeAllForPackage(client) : null;
		return result;
	}

	@Override
	public final Status requestActivityChanges(Client client)
	{
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.requestActivityChange(client) : null;
		return result;
	}

	@Override
	public final Status requestActivityUpdates(Client client)
	{
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.requestActivityUpdate(client) : null;
		return result;
	}

	@Override
	public final Status requestDeviceHolding(Client client)
	{
		ActivityServiceController activityController = service.activityController;
		Status result = activityController != null ? activityController.requestDeviceHolding(client) : null;
		return result;
	}
}
