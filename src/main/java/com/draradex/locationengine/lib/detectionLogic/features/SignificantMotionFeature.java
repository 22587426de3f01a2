/*
 * Serves two significant-motion requests: CHECK_SIGNIFICANT_MOTION, which streams motion results
 * to the requester until stopped or timed out, and CHECK_SIGNIFICANT_MOTION_WAKEUP, which forwards
 * wake-up signals. Starts carry payload true and attach to the sender; stops carry false and,
 * because route sends messages for an attached processor to handleEventStop, reach the matching
 * case there. Only one attachment exists at a time, so while either request is active a start for
 * the other arrives in handleEventStop and is ignored.
 */
package com.draradex.locationengine.lib.detectionLogic.features;

import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.SignificantMotionListener;
import com.draradex.locationengine.lib.data.SignificantMotionTimeoutListener;
import com.draradex.locationengine.lib.data.SignificantMotionWakeUpListener;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.HashMap;
import java.util.Queue;

public final class SignificantMotionFeature extends DetectionProcessor implements SignificantMotionListener, SignificantMotionTimeoutListener, SignificantMotionWakeUpListener {
    // --- fields ------------------------------------------------------------
    
    SignificantMotionDataService motionSource;
    
    /**
     * Latest results stored by onMotion; both are reset when a motion check starts.
     */
    boolean motionDetected;
    double motionScore;
    
    // --- constructors ------------------------------------------------------
    
    public SignificantMotionFeature() {
        motionSource = SignificantMotionDataService.getInstance();
    }
    
    // --- methods (public) --------------------------------------------------
    
    @Override
    public final void release() {
        super.release();
        
        SignificantMotionDataService ref = motionSource;
        
        if (ref != null) {
            ref.removeMotionListener(this);
            ref.removeWakeUpListener(this);
            ref.removeTimeoutListener(this);
            motionSource = null;
        }
    }

    @Override
    protected final void handleEventStart(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case CHECK_SIGNIFICANT_MOTION: {
                SignificantMotionDataService ref = motionSource;
                
                // The payload is unboxed as a Boolean, so it must be non-null.
                if (ref != null && ((Boolean)event)) {
                    motionDetected = false;
                    motionScore = 0;
                    
                    ref.addMotionListener(this);
                    ref.addTimeoutListener(this);
                    
                    attach(node, eventType);
                }

                break;
            }
            case CHECK_SIGNIFICANT_MOTION_WAKEUP: {
                SignificantMotionDataService ref = motionSource;
                
                if (ref != null && ((Boolean)event)) {
                    // The listener is added only if absent, and the source is asked for a wake-up
                    // update only when this processor is then at the head of the queue; the lock
                    // on the queue keeps the add and the head check together.
                    Queue ref0 = ref.wakeUpListeners;
                    
                    if (ref0 != null) {
                        synchronized (ref0) {
                            if (IdentityCollections.addIfAbsent(ref0, this)) {
                                if (ref0.peek() == this) {
                                    HashMap<String, String> state = new HashMap<>(1);
                                    state.put("type", "significantMotionWakeUp");
                                    ref.update(state);
                                }
                            }
                        }
                    }
                    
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
    public final void onMotion(SensorDataArray data, boolean motionDetected) {
        FeatureExtractor extractor = new FeatureExtractor(data);
        // Feature 6 of the extracted features is kept as the motion score.
        double motionScore = extractor.getFeature(6);
        
        this.motionDetected = motionDetected;
        this.motionScore = motionScore;
        
        // The flag is boxed and sent to the attached requester; nothing is sent once detached.
        sendToNext(this.motionDetected);
    }

    @Override
    protected final void handleEventStop(DetectionProcessor node, DetectionEvent eventType, Object event) {
        switch (eventType) {
            case CHECK_SIGNIFICANT_MOTION: {
                SignificantMotionDataService ref = motionSource;
                
                if (ref != null && !((Boolean)event)) {
                    ref.removeMotionListener(this);
                    ref.removeTimeoutListener(this);
                    
                    attach(null, null);
                }
                
                break;
            }
            case CHECK_SIGNIFICANT_MOTION_WAKEUP: {
                SignificantMotionDataService ref = motionSource;
                
                if (ref != null && !((Boolean)event)) {
                    ref.removeWakeUpListener(this);
                    attach(null, null);
                }
                
                break;
            }
            // Reached from onMotionTimeout: since the processor is attached, route hands the
            // self-posted timeout here with nextNode as node. It unregisters, detaches and
            // forwards SIGNIFICANT_MOTION_TIMEOUT to the requester.
            case SIGNIFICANT_MOTION_TIMEOUT: {
                SignificantMotionDataService ref = motionSource;
                
                if (ref != null) {
                    ref.removeMotionListener(this);
                    ref.removeTimeoutListener(this);
                    
                    attach(null, null);
                    // The requester is named as its own sender, so a detached requester sees
                    // itself as node in handleEventStart.
                    node.postMessage(node, eventType, null);
                }
                
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onWakeUp() {
        // A wake-up reaches the requester as a null payload on the attached event.
        notifyNext();
    }

    @Override
    public final void onMotionTimeout() {
        // Posting to itself moves the teardown onto this processor's pool thread; if the processor
        // is no longer attached, route sends the timeout to handleEventStart, which ignores it.
        postMessage(this, DetectionEvent.SIGNIFICANT_MOTION_TIMEOUT, null);
    }
}
