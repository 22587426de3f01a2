/*
 * Runs a geofence detection cycle with three phases (monitoring, orbit and stationary) by posting
 * messages to itself and handling them in route. Breach messages become location updates: the
 * breach's position gets attributes describing the fence and is sent to the engine. Ingress and
 * egress breaches also update the engine property ingressGeofenceKeys, a serialized list of
 * geofence keys. GEOFENCE_END leads to the stationary phase and GEOFENCE_END_ORBIT to the orbit
 * phase. The end of either phase returns to GEOFENCE_STATE with a fresh GEOFENCE_START, as does
 * any error while routing.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.termination.GeofenceOrbitTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.GeofenceTermination;
import com.draradex.locationengine.lib.detectionLogic.termination.StationaryEndDetector;
import com.draradex.locationengine.lib.locationEngine.EngineProperties;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.GeofenceKey;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.PairListFormatter;
import com.draradex.locationengine.lib.util.PairListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GeofenceSensorCore extends SensorCore {

    /**
     * There is one detector per phase; release nulls each, so route checks it before posting.
     */
    GeofenceTermination geofenceTermination;
    GeofenceOrbitTermination orbitTermination;
    StationaryEndDetector stationaryTermination;

    //********************************************
    // private methods
    //********************************************

    // Keeps the stored list of entered geofences in sync with the breached geofence.
    private final void updateIngressKeys(GeofenceBreach breach) {

        // Without an engine or its properties, for example after release has cleared the engine,
        // the stored list is left unchanged.
        LocationEngineCore core = this.engine;
        EngineProperties props = null;

        if (core != null) {
            props = core.properties;
        }

        if (core == null || props == null) {
            return;
        }

        // A breach without a geofence throws here, and route's catch then restarts the monitoring
        // phase.
        Geofence fence = breach.geofence;
        GeofenceKey key = fence.getKey();
        List<GeofenceKey> ingressKeys;

        // An active fence has its key added; any other fence has its key removed.
        if (fence.active) {
            String csv = props.getProperty("ingressGeofenceKeys");
            if (csv != null) {
                ingressKeys = PairListParser.parsePairs(csv);
            }
            else {
                ingressKeys = null;
            }
            // A missing property or a null parse result starts from an empty list.
            if (ingressKeys == null) {
                ingressKeys = new ArrayList<GeofenceKey>();
            }

            int count = ingressKeys.size();

            // Example: with stored keys A,B, an active fence with key A returns here without
            // writing, while key C leads to A,B,C being written back. This method therefore never
            // adds a key that is already in the list.
            for (int i = 0; i < count; i++) {
                GeofenceKey existingKey = ingressKeys.get(i);
                if (key.equals(existingKey)) {
                    return;
                }
            }

            ingressKeys.add(key);
            csv = PairListFormatter.serialize(ingressKeys);
            props.setProperty("ingressGeofenceKeys", csv);
        }
        else {
            // On the removal path only the first key equal to the fence key is removed.
            String csv = props.getProperty("ingressGeofenceKeys");
            ingressKeys = null;
            if (csv != null) {
                ingressKeys = PairListParser.parsePairs(csv);
            }

            int count = 0;
            if (ingressKeys != null) {
                count = ingressKeys.size();
            }

            if (count > 0) {
                boolean updated = false;
                for (Iterator<GeofenceKey> it = ingressKeys.iterator(); it.hasNext(); ) {
                    GeofenceKey existingKey = it.next();
                    if (key.equals(existingKey)) {
                        updated = true;
                        it.remove();
                        break;
                    }
                }

                // The property is rewritten only when a key was removed: stored A,C with key C
                // writes back A, while key B leaves A,C untouched.
                if (updated) {
                    csv = PairListFormatter.serialize(ingressKeys);
                    props.setProperty("ingressGeofenceKeys", csv);
                }
            }
        }
    }

    /**
     * Tags the breach position with string attributes for the fence and the breach sigma values,
     * then hands that same position to the engine as a location update; context names the breach
     * kind.
     */
    private final void publishGeofenceEvent(GeofenceBreach breach, String context) {

        Geofence fence = breach.geofence;
        Position position = breach.position;
        HashMap<String, String> attributes = new HashMap(8);

        attributes.put("context", context);
        attributes.put("geofenceId", fence.id);
        attributes.put("latitude", String.valueOf(fence.latitude));
        attributes.put("longitude", String.valueOf(fence.longitude));
        attributes.put("radius", String.valueOf(fence.radius));
        attributes.put("owner", fence.owner);
        attributes.put("nSigmaIngress", Double.toString(breach.nSigmaIngress));
        attributes.put("nSigmaEgress", Double.toString(breach.nSigmaEgress));

        // This replaces any attributes map the position already carried, changing the breach's own
        // position object.
        position.attributes = attributes;

        LocationEngineCore core = this.engine;
        // After release the engine is null and the update is dropped.
        if (core != null) {
            core.notifyLocationUpdate(position);
        }
    }

    //********************************************
    // public methods
    //********************************************

    public GeofenceSensorCore(LocationEngineCore parent) {

        // The core starts in GEOFENCE_STATE, which matches the GEOFENCE_START posted below.
        super("GeofenceSensorCoreController", parent, SensorState.GEOFENCE_STATE);

        this.geofenceTermination = new GeofenceTermination();
        this.orbitTermination = new GeofenceOrbitTermination();
        this.stationaryTermination = new StationaryEndDetector();
        // Starts the cycle; route passes this message to the geofence detector.
        postMessage(this, DetectionEvent.GEOFENCE_START, null);
    }

    @Override
    public final void release() {
        // Clearing state in the parent first makes route drop later messages; each detector is
        // then released once and nulled.
        super.release();
        if (this.geofenceTermination != null) {
            this.geofenceTermination.release();
            this.geofenceTermination = null;
        }
        if (this.orbitTermination != null) {
            this.orbitTermination.release();
            this.orbitTermination = null;
        }
        if (this.stationaryTermination != null) {
            this.stationaryTermination.release();
            this.stationaryTermination = null;
        }
    }

    @Override
    protected final void route(DetectionProcessor source, DetectionEvent messageType, Object messageInfo) {

        new StringBuilder("messageType = ").append(messageType.name());

        // State is null only after release, so late messages are ignored.
        if (this.state == null) {
            return;
        }

        try {

            switch (messageType) {

                case GEOFENCE_START: {
                    if (this.geofenceTermination != null) {
                        this.geofenceTermination.postMessage(this, DetectionEvent.GEOFENCE_START, null);
                    }
                    break;
                }

                case GEOFENCE_EGRESS_LOCATION: {
                    GeofenceBreach breach = (GeofenceBreach)messageInfo;
                    // The event is published before the stored keys change, so an exception while
                    // publishing leaves the key list as it was.
                    publishGeofenceEvent(breach, "egress");
                    updateIngressKeys(breach);
                    break;
                }

                // Passive breaches are published but do not touch the stored key list.
                case GEOFENCE_PASSIVE_LOCATION: {
                    publishGeofenceEvent((GeofenceBreach)messageInfo, "passive");
                    break;
                }

                case GEOFENCE_INGRESS_LOCATION: {
                    GeofenceBreach breach = (GeofenceBreach)messageInfo;
                    publishGeofenceEvent(breach, "ingress");
                    updateIngressKeys(breach);
                    break;
                }

                case GEOFENCE_END: {
                    // State is set before the START is posted, so route already sees the new phase
                    // when that message arrives.
                    setState(SensorState.STATIONARY_STATE);
                    postMessage(this, DetectionEvent.STATIONARY_START, null);
                    break;
                }
                case GEOFENCE_END_ORBIT: {
                    // Switches to the orbit phase; its START message is passed to the orbit
                    // detector below.
                    setState(SensorState.GEOFENCE_ORBIT_STATE);
                    postMessage(this, DetectionEvent.GEOFENCE_ORBIT_START, null);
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
                    // Both the stationary phase and the orbit phase return to monitoring this way.
                    setState(SensorState.GEOFENCE_STATE);
                    postMessage(this, DetectionEvent.GEOFENCE_START, null);
                    break;
                }

                case GEOFENCE_ORBIT_START: {
                    DetectionProcessor dp = this.orbitTermination;
                    if (dp != null) {
                        dp.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_START, null);
                    }
                    break;
                }
                case GEOFENCE_ORBIT_END: {
                    setState(SensorState.GEOFENCE_STATE);
                    postMessage(this, DetectionEvent.GEOFENCE_START, null);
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

            // Any failure, including a bad payload cast, restarts the monitoring phase.
            setState(SensorState.GEOFENCE_STATE);
            postMessage(this, DetectionEvent.GEOFENCE_START, null);
        }
    }
}
