/*
 * Ends an activity-based detection stage once the device has reported only still or holding
 * activity for ten minutes. On ACTIVITY_START it seeds the timer, joins the listener queue of the
 * shared ActivityDataService and attaches to the sender. Each onActivities callback forwards the
 * set down the chain and then either refreshes lastStillTime or, after 600000 ms without movement,
 * posts ACTIVITY_END to this processor. handleEventStop reacts to that event by leaving the queue,
 * finishing the service, detaching and passing ACTIVITY_END back to the sender. release does the
 * same queue and service cleanup when the processor is torn down.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityDataService;
import com.draradex.locationengine.lib.locationEngine.serviceStates.ActivityDataListener;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.util.IdentityCollections;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Queue;
import java.util.TreeSet;

public final class ActivityTermination extends DetectionProcessor implements ActivityDataListener {
    // time of the last activity that was neither still nor holding
    long lastStillTime;
    /**
     * Shared service whose listeners queue drives onActivities. It is null after release, and
     * handleEventStart and handleEventStop then do nothing.
     */
    ActivityDataService serviceState;

    /** public constructor */
    public ActivityTermination() {
        // reuse the shared service state, creating it on first use
        final ActivityDataService serviceStateLocal;
        // The first instance creates ActivityDataService.instance and later ones reuse it while it
        // is set, so these processors register on the same listener queue.
        if (ActivityDataService.instance != null) {
            serviceStateLocal = ActivityDataService.instance;
        } else {
            serviceStateLocal = new ActivityDataService();
            ActivityDataService.instance = serviceStateLocal;
        }
        this.serviceState = serviceStateLocal;
    }

    /** {@inheritDoc} */
    @Override
    public final void release() {
        super.release();

        final ActivityDataService serviceStateLocal = this.serviceState;
        if (serviceStateLocal != null) {
            final Queue listeners = serviceStateLocal.listeners;
            if (listeners != null) {
                // Locking the queue keeps this removal from interleaving with other code that
                // synchronizes on it, such as the registration in handleEventStart.
                synchronized (listeners) {
                    IdentityCollections.removeByIdentity(listeners, (ActivityDataListener) this);
                }
            }
            serviceStateLocal.finish(null);
            this.serviceState = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleEventStart(final DetectionProcessor sender, final DetectionEvent event, final Object data) {
        switch (event) {
            case ACTIVITY_START: {
                final ActivityDataService serviceStateLocal = this.serviceState;
                if (serviceStateLocal != null) {
                    // Seeded before registering, so the first callback measures stillness from the
                    // start of the stage. A device that is still from the outset therefore ends
                    // the stage after 600000 ms.
                    this.lastStillTime = TimeUtil.currentTime();
                    final Queue listeners = serviceStateLocal.listeners;
                    if (listeners != null) {
                        synchronized (listeners) {
                            IdentityCollections.addIfAbsent(listeners, this);
                        }
                    }
                    // Refreshed only after registration, so this listener is already in the queue
                    // when the service updates.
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
            case ACTIVITY_END: {
                final ActivityDataService serviceStateLocal = this.serviceState;
                if (serviceStateLocal != null) {
                    final Queue listeners = serviceStateLocal.listeners;
                    if (listeners != null) {
                        synchronized (listeners) {
                            IdentityCollections.removeByIdentity(listeners, (ActivityDataListener) this);
                        }
                    }
                    serviceStateLocal.finish(null);
                    // Detach first, then hand ACTIVITY_END back to the sender with null data so
                    // the upstream processor learns the stage is over.
                    this.attach(null, null);
                    sender.postMessage(sender, event, null);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onActivities(final TreeSet<ActivityData> activities) {
        // Updates are ignored when there is no next node or the set is null or empty. The whole
        // set is forwarded, but only its first element in the set's own ordering decides
        // termination.
        final DetectionProcessor nextNodeLocal = this.nextNode;
        if (nextNodeLocal != null) {
            final ActivityData dataLocal = ((activities != null && activities.size() > 0) ? activities.first() : null);
            if (dataLocal != null) {
                final long currentTime = TimeUtil.currentTime();

                // notify the next node in the chain
                nextNodeLocal.postMessage(this, DetectionEvent.ACTIVITY_DATA_UPDATE, activities);

                // Example: with lastStillTime at 0, a STILL update at 600000 ms gives a difference
                // of exactly 600000, so ACTIVITY_END is posted. Any other activity at that moment
                // would instead move lastStillTime to 600000.
                if (dataLocal.activity == ActivityType.STILL ||
                    dataLocal.activity == ActivityType.HOLDING) {

                    // if still for 10 minutes or more, send stop message
                    if ((currentTime - this.lastStillTime) >= 600000L) {
                        this.postMessage(this, DetectionEvent.ACTIVITY_END, null);
                    }
                } else {
                    this.lastStillTime = currentTime;
                }
            }
        }
    }
}
