/*
 * Alternates a sensor core between an activity phase and a stationary phase by posting messages to
 * itself and handling them in route. The constructor creates both detectors and posts
 * ACTIVITY_START. Route passes each START message to its detector and forwards activity data to
 * the engine. On each END message it switches state and posts the other phase's START. Errors
 * while routing restart the activity phase, and release stops all routing.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.termination.ActivityTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.StationaryEndDetector;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;

import java.util.TreeSet;

public final class ActivitySensorCore extends SensorCore {

    ActivityTermination activityTermination;
    StationaryEndDetector stationaryTermination;

    //********************************************
    // public methods
    //********************************************

    public ActivitySensorCore(LocationEngineCore parent) {

        super("ActivitySensorCoreController", parent, SensorState.ACTIVITY_STATE);

        // Each detector is released and nulled in release, which is why route checks it before
        // posting.
        this.activityTermination = new ActivityTermination();
        this.stationaryTermination = new StationaryEndDetector();
        // Starts the cycle; route hands this ACTIVITY_START to the activity detector.
        postMessage(this, DetectionEvent.ACTIVITY_START, null);
    }

    @Override
    public final void release() {
        // The parent release clears state, so route ignores any message that arrives afterwards.
        super.release();
        if (this.activityTermination != null) {
            this.activityTermination.release();
            this.activityTermination = null;
        }
        if (this.stationaryTermination != null) {
            this.stationaryTermination.release();
            this.stationaryTermination = null;
        }
    }

    @Override
    protected final void route(DetectionProcessor source, DetectionEvent messageType, Object messageInfo) {

        new StringBuilder("messageType = ").append(messageType.name());

        if (this.state == null) {
            return;
        }

        try {

            switch (messageType) {
                case ACTIVITY_START: {
                   if (this.activityTermination != null) {    
                        this.activityTermination.postMessage(this, DetectionEvent.ACTIVITY_START, null);
                   }
                    break;
                }

                case ACTIVITY_DATA_UPDATE: {
                    // The payload is cast unchecked; a payload of another type throws
                    // ClassCastException, which the catch below turns into a restart of the
                    // activity phase.
                    TreeSet activityItems = (TreeSet)messageInfo;
                    // Reading the field once keeps the null check and the call on the same
                    // reference.
                    LocationEngineCore core = this.engine;
                    if (core != null) {
                        core.notifyActivityUpdate(activityItems);
                    }
                    break;
                }

                case ACTIVITY_END: {
                    // State changes before the START is posted, so the phase is already stationary
                    // when route sees that message.
                    setState(SensorState.STATIONARY_STATE);
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }

                case STATIONARY_START: {
                    DetectionProcessor dp = this.stationaryTermination;
                    if (dp != null) {
                        dp.postMessage(this, DetectionEvent.STATIONARY_START, null);
                    }
                    break;
                }

                case STATIONARY_END: {
                    // The stationary phase is over, so the core goes back to activity and the
                    // cycle repeats.
                    setState(SensorState.ACTIVITY_STATE);
                    postMessage(this, DetectionEvent.ACTIVITY_START, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();

            new StringBuilder("ERROR[").append(e.getMessage()).append("]");

            // Recovery always returns to the activity phase, whatever message failed.
            setState(SensorState.ACTIVITY_STATE);
            postMessage(this, DetectionEvent.ACTIVITY_START, null);
        }
    }
}
