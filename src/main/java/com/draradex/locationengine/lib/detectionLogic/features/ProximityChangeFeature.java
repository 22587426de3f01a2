/*
 * Turns barometer pressure updates into change notifications for a requester.
 * CHECK_PROXIMITY_CHANGE with payload true registers as pressure listener and attaches to the
 * sender; each onPressureUpdate then posts a message with no payload through notifyNext. The same
 * event with false, routed to handleEventStop because the processor is attached, unregisters and
 * detaches.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.BarometerDataService;
import com.draradex.locationengine.lib.data.PressureListener;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;

public final class ProximityChangeFeature extends DetectionProcessor implements PressureListener {
    // --- fields ------------------------------------------------------------
    
    BarometerDataService proximitySource;
   
    // --- constructors ------------------------------------------------------
    
    public ProximityChangeFeature() {
        proximitySource = BarometerDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        
        BarometerDataService ref = proximitySource;
        
        if (ref != null) {
            ref.removePressureListener(this);
            proximitySource = null;
        }
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) { 
            case CHECK_PROXIMITY_CHANGE: {
                BarometerDataService ref = proximitySource;
                
                // The payload is unboxed as a Boolean, so it must be non-null; false while
                // detached does nothing.
                if (ref !=null && ((Boolean)event)) {
                    ref.addPressureListener(this);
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
    public final void onPressureUpdate() {
        // The message carries only the attached event, with a null payload; nothing is sent once
        // detached.
        notifyNext();
    }

    @Override
    protected final void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) { 
            case CHECK_PROXIMITY_CHANGE: {
                BarometerDataService ref = proximitySource;
                
                // A repeated true start while attached reaches this method and is ignored.
                if (ref != null && !((Boolean)event)) {
                    ref.removePressureListener(this);
                    attach(null, null);
                }
                
                break;
            }
            default: {
                break;
            }
        }
    }
}
