/*
 * Ends a geofence stage in two ways: when breach positions stay consistent for ten minutes, or
 * when the head of the minimum-breach queue is missing or is an egress more than 1609.34 m away.
 * On GEOFENCE_START it registers on four listener queues of the shared GeofenceServiceState and
 * attaches to the sender. Entry and exit callbacks reset the FusedPositionHandler and forward
 * ingress or egress events to the next node. Breach callbacks pass changed positions to that
 * handler, which fuses them into fusedEnd and posts GEOFENCE_END once they have agreed for 600000
 * ms. Either end event unregisters this object, finishes the service, detaches and forwards the
 * event to the sender.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceServiceState;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceEntryListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceExitListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.GeofenceBreachListener;
import com.draradex.locationengine.lib.locationEngine.serviceStates.QueueConsumer;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.Queue;

public final class GeofenceTermination extends DetectionProcessor implements GeofenceEntryListener, GeofenceExitListener,
        GeofenceBreachListener, QueueConsumer {

    /**
     * Last breach position handed to the handler, used only to drop exact repeats. It is cleared
     * at start and on release.
     */
    Position fusedStart;
    /**
     * Fused estimate that FusedPositionHandler reads and writes on its own dispatcher. It is
     * cleared here at start and on release.
     */
    Position fusedEnd;
    FusedPositionHandler handler;
    GeofenceServiceState serviceState;

    /** public constructor */
    public GeofenceTermination() {
        // Created once per processor, and it holds a back-reference to this object.
        this.handler = new FusedPositionHandler(this);
        // reuse the shared service state, creating it on first use
        final GeofenceServiceState serviceStateLocal;
        // The first instance creates GeofenceServiceState.instance and later ones reuse it while
        // it is set, so they share the same listener queues.
        if (GeofenceServiceState.instance != null) {
            serviceStateLocal = GeofenceServiceState.instance;
        } else {
            serviceStateLocal = new GeofenceServiceState();
            GeofenceServiceState.instance = serviceStateLocal;
        }
        this.serviceState = serviceStateLocal;
    }

    /** {@inheritDoc} */
    @Override
    public final void release() {
        super.release();

        final FusedPositionHandler handlerLocal = this.handler;
        if (handlerLocal != null) {
            // Releasing the handler nulls its owner, so position messages still queued no longer
            // touch this object.
            handlerLocal.release();
            this.handler = null;
        }

        final GeofenceServiceState serviceStateLocal = this.serviceState;
        if (serviceStateLocal != null) {
            serviceStateLocal.finish(null);
            this.serviceState = null;
        }

        this.fusedStart = null;
        this.fusedEnd = null;
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleEventStart(final DetectionProcessor sender, final DetectionEvent event, final Object data) {
        switch (event) {
            case GEOFENCE_START: {
                final GeofenceServiceState serviceStateLocal = this.serviceState;
                if (serviceStateLocal != null) {
                    // Both positions are cleared so that fixes from a previous stage cannot count
                    // toward the new ten-minute window.
                    this.fusedStart = null;
                    this.fusedEnd = null;
                    final Queue entryListeners = serviceStateLocal.entryListeners;
                    if (entryListeners != null) {
                        synchronized (entryListeners) {
                            // Each queue is locked while this object is added to it, and the cast
                            // selects which listener role it is registered under.
                            IdentityCollections.addIfAbsent(entryListeners, (GeofenceEntryListener) this);
                        }
                    }
                    final Queue exitListeners = serviceStateLocal.exitListeners;
                    if (exitListeners != null) {
                        synchronized (exitListeners) {
                            IdentityCollections.addIfAbsent(exitListeners, (GeofenceExitListener) this);
                        }
                    }
                    final Queue breachListeners = serviceStateLocal.breachListeners;
                    if (breachListeners != null) {
                        synchronized (breachListeners) {
                            IdentityCollections.addIfAbsent(breachListeners, (GeofenceBreachListener) this);
                        }
                    }
                    final Queue minBreachListeners = serviceStateLocal.minBreachListeners;
                    if (minBreachListeners != null) {
                        synchronized (minBreachListeners) {
                            IdentityCollections.addIfAbsent(minBreachListeners, (QueueConsumer) this);
                        }
                    }
                    // Refreshed only after all four registrations, so this object is already in
                    // every queue when the service updates.
                    serviceStateLocal.refresh();
                    this.attach(sender, event);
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
            // A ten-minute fused stop and a distant queue head end the stage through the same
            // cleanup.
            case GEOFENCE_END:
            case GEOFENCE_END_ORBIT:
            {
                final GeofenceServiceState serviceStateLocal = this.serviceState;
                if (serviceStateLocal != null) {
                    final Queue entryListeners = serviceStateLocal.entryListeners;
                    if (entryListeners != null) {
                        synchronized (entryListeners) {
                            IdentityCollections.removeByIdentity(entryListeners, (GeofenceEntryListener) this);
                        }
                    }
                    final Queue exitListeners = serviceStateLocal.exitListeners;
                    if (exitListeners != null) {
                        synchronized (exitListeners) {
                            IdentityCollections.removeByIdentity(exitListeners, (GeofenceExitListener) this);
                        }
                    }
                    final Queue breachListeners = serviceStateLocal.breachListeners;
                    if (breachListeners != null) {
                        synchronized (breachListeners) {
                            IdentityCollections.removeByIdentity(breachListeners, (GeofenceBreachListener) this);
                        }
                    }
                    final Queue minBreachListeners = serviceStateLocal.minBreachListeners;
                    if (minBreachListeners != null) {
                        synchronized (minBreachListeners) {
                            IdentityCollections.removeByIdentity(minBreachListeners, (QueueConsumer) this);
                        }
                    }
                    serviceStateLocal.finish(null);
                    this.attach(null, null);
                    // The end event goes back to the sender after detaching, with null data.
                    sender.postMessage(sender, event, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onGeofenceExit(final GeofenceBreach breach) {
        // capture the fields
        final FusedPositionHandler handlerLocal = this.handler;
        final DetectionProcessor nextNodeLocal = this.nextNode;
        if (handlerLocal != null && nextNodeLocal != null) {
            // Crossing a boundary clears the fused estimate, so the ten-minute window restarts
            // from the next breach position.
            handlerLocal.sendMessage(1, null); // reset ASAP
            // notify detection chain
            nextNodeLocal.postMessage(this, DetectionEvent.GEOFENCE_EGRESS_LOCATION, breach);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onGeofenceEntry(final GeofenceBreach breach) {
        // capture the fields
        final FusedPositionHandler handlerLocal = this.handler;
        final DetectionProcessor nextNodeLocal = this.nextNode;
        if (handlerLocal != null && nextNodeLocal != null) {
            // Same reset as on exit; only the forwarded event differs.
            handlerLocal.sendMessage(1, null); // reset ASAP
            // notify detection chain
            nextNodeLocal.postMessage(this, DetectionEvent.GEOFENCE_INGRESS_LOCATION, breach);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onGeofenceBreach(final GeofenceBreach breach) {
        final FusedPositionHandler handlerLocal = this.handler;
        final DetectionProcessor nextNodeLocal = this.nextNode;
        if (handlerLocal != null && nextNodeLocal != null) {
            final Position position = breach.position;

            // only send if the position has changed
            if (this.fusedStart == null
                    || position.sensorType != this.fusedStart.sensorType
                    || position.x != this.fusedStart.x
                    || position.y != this.fusedStart.y
                    || position.accuracy != this.fusedStart.accuracy) {

                // update the field
                this.fusedStart = position;
                // send it to the handler
                handlerLocal.sendMessage(0, position); // 0==position
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void processQueue(final Queue<GeofenceBreach> min) {
        // peek leaves the queue unchanged, and only its head is examined.
        final GeofenceBreach polylineData = min.peek();

        // if there is no breach, or egress is more than a mile away, then send an end message
        if (polylineData == null || (polylineData.egress && polylineData.distance > 1609.34)) {
            // Example: an egress head at 2000 m posts GEOFENCE_END_ORBIT, and so does an empty
            // queue. An egress at 1000 m, or any non-egress head, does nothing.
            this.postMessage(this, DetectionEvent.GEOFENCE_END_ORBIT, null);
        }
    }
}
