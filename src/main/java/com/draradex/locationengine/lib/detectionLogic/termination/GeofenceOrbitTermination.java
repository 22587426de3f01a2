/*
 * Decides when a device circling inside geofences has entered one or come within a mile of an
 * exit, and ends the orbit stage at that point. Between checks it waits for roughly the time the
 * nearest exit would take to reach. GEOFENCE_ORBIT_START asks the proximity feature for an initial
 * reply. Each GEOFENCE_PROXIMITY reply either posts GEOFENCE_ORBIT_END or schedules
 * OrbitTimeoutTask after a travel-time delay and turns passive location on. That task and the
 * timeout cases fetch a network or GPS fix, which is fed back into the proximity feature, so the
 * cycle repeats until the end event. That event stops passive location, suspends the scheduler and
 * forwards itself to the sender. The wake lock is taken where work starts and released where the
 * cycle waits on the scheduler or ends.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.features.GeofenceProximityFeature;
import com.draradex.locationengine.lib.detectionLogic.features.GpsLocationFeature;
import com.draradex.locationengine.lib.detectionLogic.features.NetworkLocationFeature;
import com.draradex.locationengine.lib.detectionLogic.features.PassiveLocationFeature;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceServiceState;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.LocationSource;
import com.draradex.locationengine.lib.models.data.Position;

import java.util.List;

public final class GeofenceOrbitTermination extends DetectionProcessor {

    /**
     * Last fix from an active network or GPS request, which passive updates are compared against.
     * It is cleared at start and on release.
     */
    Position lastPosition;
    GeofenceProximityFeature proximityFeature;
    GpsLocationFeature trackingFeature;
    NetworkLocationFeature distanceFeature;
    PassiveLocationFeature passiveFeature;
    LocationDataService locationAvailability;
    /**
     * Delayed pool that runs orbitTask. It is resumed at start, suspended at orbit end and
     * released with the processor.
     */
    ScheduledTaskPool scheduler;
    /**
     * A single OrbitTimeoutTask, reused for every scheduled check.
     */
    Runnable orbitTask;
    WakeLockDataService wakeLock;

    /** public constructor */
    public GeofenceOrbitTermination() {
        // The features are created per processor, while the location and wake-lock services are
        // shared instances obtained once here.
        this.scheduler = ConcurrencyManager.getInstance().getDelayedPool("geofenceOrbitEndDetectThreadPool");
        this.orbitTask = new OrbitTimeoutTask(this);

        this.proximityFeature = new GeofenceProximityFeature();
        this.trackingFeature = new GpsLocationFeature();
        this.distanceFeature = new NetworkLocationFeature();
        this.passiveFeature = new PassiveLocationFeature();
        this.locationAvailability = LocationDataService.getInstance();

        this.wakeLock = WakeLockDataService.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    public final void release() {
        // Features and the scheduler are released, while the shared services are only dropped.
        // Nulling each field makes the handlers and OrbitTimeoutTask stop early on later calls.
        super.release();

        final GeofenceProximityFeature proximityFeatureLocal = this.proximityFeature;
        if (proximityFeatureLocal != null) {
            proximityFeatureLocal.release();
            this.proximityFeature = null;
        }

        this.locationAvailability = null;

        final GpsLocationFeature trackingFeatureLocal = this.trackingFeature;
        if (trackingFeatureLocal != null) {
            trackingFeatureLocal.release();
            this.trackingFeature = null;
        }

        this.lastPosition = null;

        final NetworkLocationFeature distanceFeatureLocal = this.distanceFeature;
        if (distanceFeatureLocal != null) {
            distanceFeatureLocal.release();
            this.distanceFeature = null;
        }

        final PassiveLocationFeature passiveFeatureLocal = this.passiveFeature;
        if (passiveFeatureLocal != null) {
            passiveFeatureLocal.release();
            this.passiveFeature = null;
        }

        this.orbitTask = null;

        final ScheduledTaskPool schedulerLocal = this.scheduler;
        if (schedulerLocal != null) {
            schedulerLocal.release();
            this.scheduler = null;
        }

        this.wakeLock = null;
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleEventStart(final DetectionProcessor sender, final DetectionEvent event, final Object data) {
        switch (event) {
            case GEOFENCE_ORBIT_START: {
                // grab the fields
                final WakeLockDataService wakeLockLocal = this.wakeLock;
                final ScheduledTaskPool schedulerLocal = this.scheduler;
                final DetectionProcessor proximityFeatureLocal = this.proximityFeature;

                // only proceed if all are non-null
                if (wakeLockLocal != null && schedulerLocal != null && proximityFeatureLocal != null) {
                    // start over
                    this.lastPosition = null;

                    // hold the wake lock
                    wakeLockLocal.acquire("DetectTerminationGeofenceOrbit");

                    // fire it up
                    this.attach(sender, event);
                    schedulerLocal.resume();
                    // A null position asks for the first reply. The GEOFENCE_PROXIMITY case, which
                    // handles replies, releases the wake lock taken above.
                    proximityFeatureLocal.postMessage(this, DetectionEvent.GEOFENCE_PROXIMITY, null); // request for initial message
                }
                break;
            }
            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleEventStop(final DetectionProcessor sender, final DetectionEvent event, final Object data) {
        switch (event) {
            case PASSIVE_LOCATION_DETECTION: { // can interrupt
                // do we have all the elements we need?
                final DetectionProcessor proximityFeatureLocal = this.proximityFeature;
                if (proximityFeatureLocal == null) {
                    break;
                }

                // perf - ignore when equal to the last position
                final Position position = (Position) data;
                final Position lastPositionLocal = this.lastPosition;
                // This is an exact match against the last active fix. Passive fixes are never
                // stored in lastPosition, so repeated passive fixes that differ from it still
                // pass.
                if (lastPositionLocal != null &&// maybe first time
                        position.sensorType == lastPositionLocal.sensorType &&
                        position.x == lastPositionLocal.x &&
                        position.y == lastPositionLocal.y &&
                        position.accuracy == lastPositionLocal.accuracy) {
                    break; // same
                }

                // Filter based on accuracy and recency
                final double accuracy = position.accuracy;
                final long recency = position.lastUpdate;
                // Only fixes with accuracy at most 1350 and lastUpdate at most 20000 trigger a
                // proximity check. Others are dropped before any wake lock is taken.
                if (accuracy <= 1350.0 && recency <= 20000L) {
                    // hold the wake lock for this cycle; the proximity reply releases it
                    final WakeLockDataService wakeLockLocal = this.wakeLock;
                    if (wakeLockLocal != null) {
                        wakeLockLocal.acquire("DetectTerminationGeofenceOrbit");
                    }
                    // compute the proximity
                    proximityFeatureLocal.postMessage(this, DetectionEvent.GEOFENCE_PROXIMITY, position);
                }
                break;
            }
            case NETWORK_LOCATION_DETECTION_TIMEOUT: {
                // do we have all the elements we need?
                final LocationDataService locationAvailabilityLocal = this.locationAvailability;
                final DetectionProcessor trackingFeatureLocal = this.trackingFeature;
                final ScheduledTaskPool schedulerLocal = this.scheduler;
                final Runnable orbitTaskLocal = this.orbitTask;
                final WakeLockDataService wakeLockLocal = this.wakeLock;
                if (locationAvailabilityLocal == null || trackingFeatureLocal == null || schedulerLocal == null || orbitTaskLocal == null || wakeLockLocal == null) {
                    break;
                }

                // is gps available? if so, switch to gps
                final boolean gpsAvailable = locationAvailabilityLocal.handleState(LocationSource.GPS);
                if (gpsAvailable) {
                    trackingFeatureLocal.postMessage(this, DetectionEvent.LOCATION_DETECTION, null);
                } else {
                    schedulerLocal.enqueueDelayed(orbitTaskLocal, 20000L);
                    wakeLockLocal.release("DetectTerminationGeofenceOrbit");
                }
                break;
            }
            // GPS also timed out, so no fix is available this round, and the next attempt comes
            // from the orbit task.
            case LOCATION_DETECTION_TIMEOUT: {
                final ScheduledTaskPool schedulerLocal = this.scheduler;
                final Runnable orbitTaskLocal = this.orbitTask;
                final WakeLockDataService wakeLockLocal = this.wakeLock;
                if (schedulerLocal != null && orbitTaskLocal != null && wakeLockLocal != null) {
                    // try again in a bit
                    schedulerLocal.enqueueDelayed(orbitTaskLocal, 20000L);
                    wakeLockLocal.release("DetectTerminationGeofenceOrbit");
                }
                break;
            }
            case LOCATION_DETECTION:
            case NETWORK_LOCATION_DETECTION: {
                final DetectionProcessor proximityFeatureLocal = this.proximityFeature;
                if (proximityFeatureLocal != null) {
                    // compute the proximity
                    final Position lastPositionTemp = (Position) data;
                    // Stored before the proximity check so that the passive case can skip an
                    // identical later fix.
                    this.lastPosition = lastPositionTemp;
                    proximityFeatureLocal.postMessage(this, DetectionEvent.GEOFENCE_PROXIMITY, lastPositionTemp); // can be null
                }
                break;
            }
            case GEOFENCE_PROXIMITY: {
                // grab the fields
                @SuppressWarnings("unchecked")
                final List<GeofenceBreach> breaches = (List<GeofenceBreach>) data;
                final ScheduledTaskPool schedulerLocal = this.scheduler;
                final Runnable orbitTaskLocal = this.orbitTask;
                final PassiveLocationFeature passiveFeatureLocal = this.passiveFeature;
                final WakeLockDataService wakeLockLocal = this.wakeLock;
                if (schedulerLocal == null || orbitTaskLocal == null || passiveFeatureLocal == null || wakeLockLocal == null) {
                    break;
                }

                // The default delay of 3600000 ms (one hour) applies when the reply lists no
                // breaches, including a null list.
                long delta = 3600000L;
                final int size = (breaches != null ? breaches.size() : 0);
                if (size > 0) {
                    double minDistance = Double.MAX_VALUE;

                    // find the closest distance to an exit/egress
                    for (int index = 0; index < size; index++) {
                        final GeofenceBreach proximity = breaches.get(index);
                        // Any non-egress breach, or an egress within 1609.34 m (one mile), ends
                        // the orbit at once. The return skips scheduling, the passive start and
                        // the wake-lock release below; the GEOFENCE_ORBIT_END case releases the
                        // lock instead.
                        if (!proximity.egress) {
                            this.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_END, null);
                            return; // out
                        } else if (proximity.distance <= 1609.34) {
                            this.postMessage(this, DetectionEvent.GEOFENCE_ORBIT_END, null);
                            return; // out
                        } else {
                            if (proximity.distance < minDistance) {
                                minDistance = proximity.distance;
                            }
                        }
                    }

                    // compute the next distance (least amount of time until exit is triggered)
                    minDistance -= 1609.34;
                    // travel time in milliseconds at the maximum driving speed
                    final double timeDeltaForEgress =
                            (minDistance / GeofenceServiceState.MAX_DRIVING_SPEED_MPS) * (1000.0);
                    // longValue truncates toward zero, and the cap keeps long distances from
                    // pushing the next check past one hour.
                    delta = Math.min(Double.valueOf(timeDeltaForEgress).longValue(), 3600000L);
                }

                // submit the next timeout, by time (i.e. speed)
                schedulerLocal.submitDelayed(orbitTaskLocal, delta);
                // kick off passive location
                passiveFeatureLocal.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, true);
                // release the wakelock
                wakeLockLocal.release("DetectTerminationGeofenceOrbit");
                break;
            }
            case GEOFENCE_ORBIT_END: {
                // grab the fields
                final PassiveLocationFeature passiveFeatureLocal = this.passiveFeature;
                final ScheduledTaskPool schedulerLocal = this.scheduler;
                final WakeLockDataService wakeLockLocal = this.wakeLock;
                if (passiveFeatureLocal == null || schedulerLocal == null || wakeLockLocal == null) {
                    break;
                }

                // Passive location is turned off before the scheduler is suspended. The wake lock
                // is released only after the sender has been told, so the device stays awake
                // through the hand-off.
                passiveFeatureLocal.postMessage(this, DetectionEvent.PASSIVE_LOCATION_DETECTION, false); // signal termination
                schedulerLocal.suspend(); // no other events will be received

                this.attach(null, null); // detach the handlers
                // data is forwarded unchanged and is null when the event was posted by the
                // proximity case.
                sender.postMessage(sender, event, data); // event was received in base
                // release the wakelock last
                wakeLockLocal.release("DetectTerminationGeofenceOrbit");
                break;
            }
            default:
                break;
        }
    }
}
