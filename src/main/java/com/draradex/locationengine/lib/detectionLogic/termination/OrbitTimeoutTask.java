/*
 * Scheduled check for GeofenceOrbitTermination that starts the next location fix. Each run takes
 * the wake lock, stops passive location, and requests a network fix when available or otherwise a
 * GPS fix. With neither available it reschedules itself 20000 ms later and releases the lock. The
 * owner is passed as sender of those requests, and its handleEventStop has the cases for the fixes
 * and timeouts that follow.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.features.PassiveLocationFeature;
import com.draradex.locationengine.lib.models.data.LocationSource;

final class OrbitTimeoutTask implements Runnable {

    /**
     * The owner's fields are read on every run rather than copied at construction, so values
     * nulled by release are seen.
     */
    final GeofenceOrbitTermination owner;

    OrbitTimeoutTask(final GeofenceOrbitTermination owner) {
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // release() nulls the owner fields. A null wake lock stops the task before it is taken.
        final WakeLockDataService wakeLockLocal = this.owner.wakeLock;
        if (wakeLockLocal != null) {
            wakeLockLocal.acquire("DetectTerminationGeofenceOrbit");

            // fetch the local variables
            final GeofenceOrbitTermination ownerLocal = this.owner;
            final PassiveLocationFeature passiveFeatureLocal = ownerLocal.passiveFeature;
            final LocationDataService locationAvailabilityLocal = ownerLocal.locationAvailability;
            final ScheduledTaskPool schedulerLocal = ownerLocal.scheduler;
            final Runnable orbitTaskLocal = ownerLocal.orbitTask;
            final WakeLockDataService ownerWakeLock = ownerLocal.wakeLock;
            final DetectionProcessor distanceFeatureLocal = ownerLocal.distanceFeature;
            final DetectionProcessor trackingFeatureLocal = ownerLocal.trackingFeature;
            // Every owner field is checked before any request is posted, so a partly released
            // owner triggers nothing.
            if (passiveFeatureLocal == null || locationAvailabilityLocal == null || schedulerLocal == null || orbitTaskLocal == null || ownerWakeLock == null
                    || distanceFeatureLocal == null || trackingFeatureLocal == null) {
                return;
            }

            // stop passive sensor, whatever it is
            passiveFeatureLocal.postMessage(ownerLocal, DetectionEvent.PASSIVE_LOCATION_DETECTION, false);

            // is network location available? is gps location available?
            // NOTE: user is in orbit
            final boolean networkLocationAvailable = locationAvailabilityLocal.handleState(LocationSource.NETWORK);
            // When both providers are reported available, network is chosen; GPS is used here only
            // when network is not.
            final boolean gpsLocationAvailable = locationAvailabilityLocal.handleState(LocationSource.GPS);

            if (!networkLocationAvailable && !gpsLocationAvailable) {
                // try again in a bit
                schedulerLocal.enqueueDelayed(orbitTaskLocal, 20000L);
                ownerWakeLock.release("DetectTerminationGeofenceOrbit");
            } else if (networkLocationAvailable) {
                // kick off the distance calculator
                distanceFeatureLocal.postMessage(ownerLocal, DetectionEvent.NETWORK_LOCATION_DETECTION, null);
            } else {
                // kick off the tracker
                trackingFeatureLocal.postMessage(ownerLocal, DetectionEvent.LOCATION_DETECTION, null);
            }
        }
    }
}
