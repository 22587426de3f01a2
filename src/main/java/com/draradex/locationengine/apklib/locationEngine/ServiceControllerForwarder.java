package com.draradex.locationengine.apklib.locationEngine;

import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ControllerBase;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;

final class ServiceControllerForwarder extends ILocationEngineServiceStub
{
	final LocationEngineService service;
	
	ServiceControllerForwarder(LocationEngineService service)
	{
		this.service = service;
	}
	
	@Override
	public final Status removeActivityChanges(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.removeActivityChange(client) : null;
		return result;
	}

	@Override
	public final Status addGeofence(String geofenceName, double latitude, double longitude, int radius, Client client)
	{
		GeofenceServiceController locationController = service.locationController;
		Status result = locationController != null ? locationController.addGeofence(geofenceName, latitude, longitude, radius, client) : null;
		return result;
	}

	@Override
	public final Status hasGeofence(String geofenceName, Client client)
	{
		GeofenceServiceController locationController = service.locationController;
		Status result = locationController != null ? locationController.hasGeofence(geofenceName, client) : null;
		return result;
	}

	@Override
	public final void setListener(LocationEngineServiceMonitor listener)
	{
		LocationEngineService service = this.service;
		ControllerBase serviceController = service.serviceController;

		if (serviceController != null)
		{
			if (listener != null)
			{
				if (service.locationListener == null)
					serviceController.engine.addListener(service);
			}
			else if (service.locationListener != null)
			{
				serviceController.engine.removeListener(service);
			}

			service.locationListener = listener;
		}
	}

	@Override
	public final Status removeActivityUpdates(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.removeActivityUpdate(client) : null;
		return result;
	}

	@Override
	public final Status removeGeofence(String geofenceName, Client client)
	{
		GeofenceServiceController locationController = service.locationController;
		Status result = locationController != null ? locationController.removeGeofence(geofenceName, client) : null;
		return result;
	}

	@Override
	public final void removeListener(LocationEngineServiceMonitor listener)
	{
		LocationEngineService service = this.service;
		ControllerBase locationController = service.locationController;
		
		if (locationController != null)
		{
			if (listener != null)
			{
				if (service.callback == null)
					locationController.engine.addListener(service);
			}
			else if (service.callback != null)
			{
				locationController.engine.removeListener(service);
			}
			
			service.callback = listener;
		}
	}

	@Override
	public final Status removeDeviceHolding(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.removeDeviceHolding(client) : null;
		return result;
	}

	@Override
	public final Status removeGeofences(Client client)
	{
		GeofenceServiceController locationController = service.locationController;
		Status result = locationController != null ? locationController.removeAllForPackage(client) : null;
		return result;
	}

	@Override
	public final Status requestActivityChanges(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.requestActivityChange(client) : null;
		return result;
	}

	@Override
	public final Status requestActivityUpdates(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.requestActivityUpdate(client) : null;
		return result;
	}

	@Override
	public final Status requestDeviceHolding(Client client)
	{
		ActivityServiceController serviceController = service.serviceController;
		Status result = serviceController != null ? serviceController.requestDeviceHolding(client) : null;
		return result;
	}
}
