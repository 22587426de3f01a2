/*
 * Dispatcher that turns numbered messages into calls on its GeofenceDataService. Code 0 goes to
 * onUpdate, 1 to onFinish, and 2 to 4 to the three geofence callbacks. The name passed to the
 * MessageDispatcher constructor is the class name.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.MessageDispatcher;
import com.draradex.locationengine.lib.models.data.Geofence;
import java.util.Map;

final class GeofenceDataServiceHandler extends MessageDispatcher
{
    GeofenceDataServiceHandler(GeofenceDataService owner)
    {
        super("GeofenceDataServiceHandler");
        this.service = owner;
    }
    
    /**
     * Owning service; once release nulls it, handleMessage drops every message.
     */
    GeofenceDataService service;
    
    @Override public final void release()
    {
        super.release();
        this.service = null;
    }

    /**
     * Each code also fixes the type that params is cast to: Map for 0 and 1, Geofence for 2 to 4.
     */
    static final int ON_UPDATE = 0;
    static final int ON_FINISH = 1;
    static final int ON_GEOFENCE_ADDED = 2;
    static final int ON_GEOFENCE_REMOVED = 3;
    static final int ON_GEOFENCE_UPDATED = 4;
    
    @SuppressWarnings("unchecked") @Override protected final void handleMessage(int index, Object params)
    {
        // Read once into a local so a release that nulls the field cannot take effect between the
        // check and the call; codes outside 0 to 4 match no case and are ignored.
        GeofenceDataService owner = this.service;
        if (owner != null)
        {
            switch (index)
            {
                case ON_UPDATE:
                    owner.onUpdate((Map) params);
                    break;
                case ON_FINISH:
                    owner.onFinish((Map) params);
                    break;
                case ON_GEOFENCE_ADDED:
                    owner.onGeofenceAdded((Geofence)params);
                    break;
                case ON_GEOFENCE_REMOVED:
                    owner.onGeofenceRemoved((Geofence)params);
                    break;
                case ON_GEOFENCE_UPDATED:
                    owner.onGeofenceUpdated((Geofence)params);
                    break;
            }          
        }
    }
}
