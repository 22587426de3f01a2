/*
 * Collects GPS fixes for one LOCATION_DETECTION request and delivers one acceptable position, or a
 * timeout, to the requester. handleEventStart resets the running best, registers for broadcasts
 * and timeouts, and attaches to the sender; onLocationBroadcast accepts a good fix at once or
 * keeps the best of up to three others. Each finish unregisters both listeners and detaches before
 * posting, so later callbacks fail the null checks and are ignored.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.LocationDataListener;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationUpdateTimeoutListener;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;

public final class GpsLocationFeature extends DetectionProcessor implements LocationDataListener, LocationUpdateTimeoutListener {
    LocationDataService gpsSource;
    Position bestLocation;
    /**
     * Samples counted for the current request; reaching exactly 3 ends it.
     */
    int sampleCount;
    
    public GpsLocationFeature() {
        gpsSource = LocationDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        bestLocation = null;
        
        LocationDataService ref = gpsSource;
        
        if (ref != null) {
            ref.removeListener(this);
            ref.removeTimeoutListener(this);
            gpsSource = null;
        }
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case LOCATION_DETECTION: {
                LocationDataService ref = gpsSource;
                
                if (ref != null) {
                    sampleCount = 0;
                    // A sentinel with the largest accuracy and age values, so the first sample
                    // with smaller values replaces it in the comparison below.
                    bestLocation = new Position();
                    bestLocation.accuracy = Double.MAX_VALUE;
                    bestLocation.lastUpdate = Long.MAX_VALUE;
                    
                    ref.addListener(this);
                    ref.addTimeoutListener(this);
                    attach(node, eventType);
                }
                
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void onLocationBroadcast(Position p) {
        new StringBuilder("onLocationData:").append(sampleCount);
        
        Position ref1 = bestLocation;
        LocationDataService ref2 = gpsSource;
        DetectionProcessor node = nextNode;
        DetectionEvent eventType = currentEvent;
        
        if (ref1 == null || ref2 == null || node == null || eventType == null) {
            return;
        }
        
        if (p != null) {
            double pAccuracy = p.accuracy;
            long pLastUpdate = p.lastUpdate;
            
            // A fix within accuracy 150 and age 5000 is taken at once; setting the count to 3 ends
            // the request below.
            if (pAccuracy <= 150.0 && pLastUpdate <= 5000L) {
                bestLocation = p;
                sampleCount = 3;
            }
            else {
                new StringBuilder("filtered gps location:accuracy=").append(pAccuracy).append(",age=").append(pLastUpdate);
                
                // Otherwise the sample replaces the best only if it is no less accurate and
                // strictly newer. Example: (300, 2000), (200, 1000), (250, 500) make the best
                // (300, 2000), then (200, 1000), then leave it; after the third, 200 exceeds 150
                // and a timeout is posted.
                if (pAccuracy <= ref1.accuracy && pLastUpdate < ref1.lastUpdate) {
                    bestLocation = p;
                }
                
                ++sampleCount;
            }
        }
        
        // A null sample is not counted, so it cannot end the request.
        if (sampleCount == 3) {
            ref1 = bestLocation;
            
            ref2.removeListener(this);
            ref2.removeTimeoutListener(this);

            double accuracy = ref1.accuracy;
            long lastUpdate = ref1.lastUpdate;
            
            // These are the instant-accept limits again, so a best kept only from samples that
            // failed them on arrival fails here too.
            if (accuracy <= 150.0 && lastUpdate <= 5000L) {
                new StringBuilder("currentGpsLocation=").append(ref1.timestamp).append(", ")
                        .append(ProviderNames.providerName(ref1.sensorType)).append(", ").append(ref1.x)
                        .append(", ").append(ref1.y).append(", ").append(ref1.altitude).append(", ").append(ref1.speed).append(", ")
                        .append(ref1.heading).append(", ").append(ref1.accuracy).append(", ").append(ref1.lastUpdate);
                // Detaching before posting makes any later broadcast hit the null checks above.
                attach(null, null);
                postTo(node, eventType, ref1);
            }
            else {
                new StringBuilder("filtered best gps location:accuracy=").append(accuracy).append(",age=").append(lastUpdate);
                // nextNode is still set at this point, so onTimeout goes ahead and notifies the
                // requester.
                onTimeout();
            }
        }
    }

    @Override
    public final void onTimeout() {
        LocationDataService ref1 = gpsSource;
        DetectionProcessor ref2 = nextNode;
        
        // A timeout arriving after the request finished finds nextNode null and does nothing.
        if (ref1 == null || ref2 == null) {
            return;
        }
        
        ref1.removeListener(this);
        ref1.removeTimeoutListener(this);
        
        attach(null, null);
        // The requester gets LOCATION_DETECTION_TIMEOUT with no payload instead of the event it
        // asked for.
        postTo(ref2, DetectionEvent.LOCATION_DETECTION_TIMEOUT, null);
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
