/*
 * Runs on its own message dispatcher and fuses successive geofence breach positions into the
 * owner's fusedEnd estimate. Message 0 carries a Position. A fix within two combined standard
 * deviations of the estimate is merged into it by inverse-variance weighting, while a farther one
 * replaces it. Once an incoming consistent fix is 600000 ms newer than the estimate's timestamp,
 * GEOFENCE_END is posted to the owner instead. Message 1 clears the estimate, and
 * GeofenceTermination sends it on each geofence entry or exit. After release the owner is null and
 * every message is ignored.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.concurrent.MessageDispatcher;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.maputils.GeoUtils;

final class FusedPositionHandler extends MessageDispatcher {

    /**
     * Owning processor whose fusedEnd field is read and written here. It is nulled by release.
     */
    GeofenceTermination owner;

    FusedPositionHandler(final GeofenceTermination owner) {
        super("detectTerminationGeofenceHandler");

        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public final void release() {
        super.release();

        this.owner = null;
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleMessage(final int message, final Object data) {
        // capture the fields
        final GeofenceTermination ownerLocal = this.owner;
        if (ownerLocal != null) {
            switch (message) {
                case 0: // position
                {
                    // grab the position
                    final Position positionLocal = (Position) data;

                    // grab a snapshot the current fused position
                    final Position fusedEndType = ownerLocal.fusedEnd;
                    if (fusedEndType != null) {
                        final double fusedEndTypeX = fusedEndType.x;
                        final double fusedEndTypeY = fusedEndType.y;
                        final double fusedEndTypeAccuracy = fusedEndType.accuracy;
                        final double positionLocalX = positionLocal.x;
                        final double positionLocalY = positionLocal.y;
                        final double positionLocalAccuracy = positionLocal.accuracy;

                        // perform a gross filter
                        final double distance = GeoUtils.distance(fusedEndTypeX, fusedEndTypeY, positionLocalX, positionLocalY);
                        // Distance measured in combined standard deviations. Accuracies 30 and 40
                        // combine to 50, so a fix 100 m or more away scores at least 2.0 and
                        // resets the estimate.
                        final double confidence = distance / Math.sqrt((fusedEndTypeAccuracy * fusedEndTypeAccuracy) + (positionLocalAccuracy * positionLocalAccuracy));
                        if (confidence >= 2.0) {
                            // Clearing here falls through past the outer if, so the new fix
                            // becomes the fresh estimate rather than being dropped.
                            ownerLocal.fusedEnd = null; // discard
                        } else {
                            // ensure view is only fresh (or newer)
                            final long timeDelta = positionLocal.timestamp - fusedEndType.timestamp;
                            if (timeDelta >= 600000L) {
                                // signal end, 10 minutes or more old
                                ownerLocal.postMessage(ownerLocal, DetectionEvent.GEOFENCE_END, null);
                                break;
                            }

                            // compute the new accuracy
                            final double numerator = fusedEndTypeAccuracy * fusedEndTypeAccuracy * positionLocalAccuracy * positionLocalAccuracy;
                            final double denominator = (fusedEndTypeAccuracy * fusedEndTypeAccuracy) + (positionLocalAccuracy * positionLocalAccuracy);
                            // The combined accuracy sqrt(a²b²/(a²+b²)) is never larger than either
                            // input. For 30 and 40 it is sqrt(1440000/2500) = 24.
                            final double fusedAccuracy = Math.sqrt(numerator / denominator);

                            // compute the new position
                            final double fusedX =
                                    (fusedEndTypeX * ((fusedAccuracy * fusedAccuracy) / (fusedEndTypeAccuracy * fusedEndTypeAccuracy)))
                                            + (positionLocalX * ((fusedAccuracy * fusedAccuracy) / (positionLocalAccuracy * positionLocalAccuracy)));
                            final double fusedY =
                                    (fusedEndTypeY * ((fusedAccuracy * fusedAccuracy) / (fusedEndTypeAccuracy * fusedEndTypeAccuracy)))
                                            + (positionLocalY * ((fusedAccuracy * fusedAccuracy) / (positionLocalAccuracy * positionLocalAccuracy)));

                            // update fusedPosition as needed
                            fusedEndType.x = fusedX;
                            fusedEndType.y = fusedY;
                            fusedEndType.accuracy = fusedAccuracy;

                            final StringBuilder logMessage = new StringBuilder();
                            logMessage.append("fusedPosition=");
                            logMessage.append(fusedEndType);

                            break;
                        }
                    }

                    // initialize with the new position
                    ownerLocal.fusedEnd = positionLocal;
                    break;
                }
                case 1: // restart
                {
                    // Restart: the next position seeds a new estimate and opens a new ten-minute
                    // window.
                    ownerLocal.fusedEnd = null;
                    break;
                }
                default:
                    break;
            }
        }
    }
}
