/*
 * Answers a geofence proximity request by looking up geofences near a position and posting the
 * result back to the requester. The class never calls attach itself, so route sends each incoming
 * message to handleEventStart, where only GEOFENCE_PROXIMITY is acted on.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.models.data.Position;

public final class GeofenceProximityFeature extends DetectionProcessor {
    GeofenceDataService locationSource;
    
    public GeofenceProximityFeature() {
        locationSource = GeofenceDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        locationSource = null;
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case GEOFENCE_PROXIMITY: {
                GeofenceDataService ref = locationSource;
                
                if (ref != null) {
                    Position p = (Position)event;
                    
                    // A null payload means no position was given, so the service's lastRequest
                    // position is used instead.
                    p = (p != null) ? p : ref.lastRequest;
                    
                    // The reply goes straight to the sender, not to a nextNode, with the same
                    // event type and the lookup result as payload.
                    node.postMessage(this, eventType, ref.getNearbyGeofences(p));
                }
                
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected final void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            default: {
                break;
            }
        }
    }
}
