/*
 * Receives geofence added, removed and updated events and forwards each Geofence to the owning
 * GeofenceDataService's batchHandler as a message with the matching code.
 * GeofenceDataServiceHandler.handleMessage then calls the service's own method for that event.
 * Each event is dropped if the service or its handler is null.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.GeofenceListener;
import com.draradex.locationengine.lib.models.data.Geofence;

final class DataEventRelay implements GeofenceListener
{
    DataEventRelay(GeofenceDataService owner)     
    {
        this.service = owner;
    }
    
    /**
     * Not final, so it can be cleared; each callback reads it once into a local before checking
     * it.
     */
    GeofenceDataService service;
    
    @Override public final void onGeofenceAdded(Geofence value)
    {
        GeofenceDataService svc = this.service;
        GeofenceDataServiceHandler handler = svc != null ? svc.batchHandler : null;
        if (handler != null)
        {
            handler.sendMessage(GeofenceDataServiceHandler.ON_GEOFENCE_ADDED, value);
        }
    }

    @Override public final void onGeofenceRemoved(Geofence value)
    {
        GeofenceDataService svc = this.service;
        GeofenceDataServiceHandler handler = svc != null ? svc.batchHandler : null;
        if (handler != null)
        {
            handler.sendMessage(GeofenceDataServiceHandler.ON_GEOFENCE_REMOVED, value);
        }
    }

    @Override public final void onGeofenceUpdated(Geofence value)
    {
        GeofenceDataService svc = this.service;
        GeofenceDataServiceHandler handler = svc != null ? svc.batchHandler : null;
        if (handler != null)
        {
            handler.sendMessage(GeofenceDataServiceHandler.ON_GEOFENCE_UPDATED, value);
        }
    }
}
