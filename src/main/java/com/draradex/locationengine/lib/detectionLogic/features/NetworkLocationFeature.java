/*
 * Collects network fixes for one NETWORK_LOCATION_DETECTION or WIFI_LOCATION_DETECTION request and
 * delivers one acceptable position, or a timeout, to the requester. handleEventStart resets the
 * running best, registers for network locations and timeouts, and attaches to the sender with the
 * requested event. onNetworkLocation accepts a good fix at once or keeps the best of up to three
 * others, then checks it against a limit that depends on the event. Each finish unregisters both
 * listeners and detaches before posting, so later callbacks are ignored.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationListener;
import com.draradex.locationengine.lib.data.NetworkLocationTimeoutListener;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;

public final class NetworkLocationFeature extends DetectionProcessor implements NetworkLocationListener, NetworkLocationTimeoutListener {
    NetworkLocationDataService networkSource;
    Position bestLocation;
    /**
     * Samples counted for the current request; reaching exactly 3 ends it.
     */
    int sampleCount;
    
    public NetworkLocationFeature() {
        networkSource = NetworkLocationDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        bestLocation = null;
        
        NetworkLocationDataService ref = networkSource;
        
        if (ref != null) {
            ref.removeLocationListener(this);
            ref.removeTimeoutListener(this);
            networkSource = null;
        }
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case NETWORK_LOCATION_DETECTION:
            case WIFI_LOCATION_DETECTION: {
                NetworkLocationDataService ref = networkSource;
                
                if (ref != null) {
                    sampleCount = 0;
                    // A sentinel with the largest accuracy and age values, so the first sample
                    // with smaller values replaces it.
                    bestLocation = new Position();
                    bestLocation.accuracy = Double.MAX_VALUE;
                    bestLocation.lastUpdate = Long.MAX_VALUE;
                    
                    ref.addLocationListener(this);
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
    protected final void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            default: {
                break;
            }
        }
    }

    @Override
    public final void onNetworkLocation(Position p) {
        new StringBuilder("onNetworkLocationData:").append(sampleCount);
        
        Position ref1 = bestLocation;
        NetworkLocationDataService ref2 = networkSource;
        DetectionProcessor node = nextNode;
        DetectionEvent eventType = currentEvent;
        
        if (ref1 == null || ref2 == null || node == null || eventType == null) {
            return;
        }
        
        if (p != null) {
            double pAccuracy = p.accuracy;
            long pLastUpdate = p.lastUpdate;
            
            // A fix within accuracy 450 and age 20000 is taken at once; setting the count to 3
            // ends the request below.
            if (pAccuracy <= 450.0 && pLastUpdate <= 20000L) {
                bestLocation = p;
                sampleCount = 3;
            }
            else {
                new StringBuilder("filtered network location:accuracy=").append(pAccuracy).append(",age=").append(pLastUpdate);
                
                // Otherwise the sample replaces the best only if it is no less accurate and
                // strictly newer.
                if (pAccuracy <= ref1.accuracy && pLastUpdate < ref1.lastUpdate) {
                    bestLocation = p;
                }
                
                ++sampleCount;
            }
        }
        
        // A null sample is not counted, so it cannot end the request.
        if (sampleCount == 3) {
            ref1 = bestLocation;
            
            ref2.removeLocationListener(this);
            ref2.removeTimeoutListener(this);

            double accuracy = ref1.accuracy;
            long lastUpdate = ref1.lastUpdate;
            
            // The accuracy limit is 450 for WIFI_LOCATION_DETECTION and 1350 for
            // NETWORK_LOCATION_DETECTION. Example on a network request: three samples of (1000,
            // 3000) each fail the instant check; the first replaces the sentinel, the next two are
            // not strictly newer, so the best stays (1000, 3000), and since 1000 ≤ 1350 and 3000 ≤
            // 20000 it is posted. The same samples on a WIFI request end in a timeout.
            if (accuracy <= ((eventType == DetectionEvent.WIFI_LOCATION_DETECTION) ? 450.0 : 1350.0) && lastUpdate <= 20000L) {
                new StringBuilder("currentNetworkLocation=").append(ref1.timestamp).append(", ")
                        .append(ProviderNames.providerName(ref1.sensorType)).append(", ").append(ref1.x)
                        .append(", ").append(ref1.y).append(", ").append(ref1.altitude).append(", ").append(ref1.speed)
                        .append(", ").append(ref1.heading).append(", ").append(ref1.accuracy).append(", ").append(ref1.lastUpdate);
                // Detaching before posting makes any later callback hit the null checks above.
                attach(null, null);
                postTo(node, eventType, ref1);
            }
            else {
                new StringBuilder("filtered best network location:accuracy=").append(accuracy).append(",age=").append(lastUpdate);
                // nextNode is still set here, so onNetworkTimeout goes ahead and notifies the
                // requester.
                onNetworkTimeout();
            }
        }
    }

    @Override
    public final void onNetworkTimeout() {
        NetworkLocationDataService ref1 = networkSource;
        DetectionProcessor ref2 = nextNode;
        
        // A timeout after the request finished finds nextNode null and does nothing.
        if (ref1 == null || ref2 == null) {
            return;
        }
        
        ref1.removeLocationListener(this);
        ref1.removeTimeoutListener(this);
        
        attach(null, null);
        // The requester gets NETWORK_LOCATION_DETECTION_TIMEOUT with no payload, whichever of the
        // two events it asked for.
        postTo(ref2, DetectionEvent.NETWORK_LOCATION_DETECTION_TIMEOUT, null);
    }
}
