/*
 * Relays passively received positions to a requester for as long as its request stays on.
 * PASSIVE_LOCATION_DETECTION with payload true registers this processor on the passive source's
 * listener queue and attaches to the sender; each onPassiveLocation then forwards the position
 * through sendToNext. A later PASSIVE_LOCATION_DETECTION with false, which route delivers to
 * handleEventStop because the processor is attached, unregisters and detaches.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationListener;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.Queue;

public final class PassiveLocationFeature extends DetectionProcessor implements PassiveLocationListener {
    // --- fields
    
    PassiveLocationDataService passiveSource;
    
    // --- constructors ------------------------------------------------------
    
    public PassiveLocationFeature() {
        passiveSource = PassiveLocationDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        
        PassiveLocationDataService ref = passiveSource;
        
        if (ref != null) {
            ref.removeListener(this);
            passiveSource = null;
        }
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case PASSIVE_LOCATION_DETECTION: {
                PassiveLocationDataService ref = passiveSource;
                
                // The payload is unboxed as a Boolean, so it must be non-null; false while
                // detached does nothing.
                if (ref != null && ((Boolean)event)) {
                    Queue ref0 = ref.listeners;
                    
                    if (ref0 != null) {
                        // Locked so the add and the head check cannot interleave with other users
                        // of the same queue. Only the listener at the head after adding triggers
                        // the source's refresh, so a second listener does not.
                        synchronized (ref0) {
                            if (IdentityCollections.addIfAbsent(ref0, this)) {
                                if (ref0.peek() == this) {
                                    ref.refresh();
                                }
                            }
                        }
                    }

                    // Attaching happens whether or not the listener was newly added or the refresh
                    // was triggered.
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
    public final void onPassiveLocation(Position p) {
        // Once detached, sendToNext drops the position because nextNode is null.
        sendToNext(p);
    }

    @Override
    protected final void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case PASSIVE_LOCATION_DETECTION: {
                PassiveLocationDataService ref = passiveSource;
                
                // A true payload arriving while attached also lands here and is ignored, so a
                // repeated start neither re-registers nor changes the requester.
                if (ref != null && !((Boolean)event)) {
                    ref.removeListener(this);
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
