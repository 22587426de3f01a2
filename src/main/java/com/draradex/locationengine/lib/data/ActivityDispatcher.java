/*
 * Runs over an ActivityDataService's two listener queues: it first passes every queued activity
 * result listener to the service's removeActivityListener, then calls onTimeout on each update
 * listener in otherListeners. Both queues are read once, at the start.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Queue;

/**
 *
 * passes each result listener to the service and notifies update listeners of a timeout
 *
 */
final class ActivityDispatcher implements Runnable {

    final ActivityDataService service;

    ActivityDispatcher(final ActivityDataService service) {
        this.service = service;
    }

    @Override
    public final void run() {

        Queue activityListeners = service.activityListeners;
        Queue otherListeners = service.otherListeners;

        // If either queue is null, neither pass runs.
        if (null != activityListeners && null != otherListeners) {

            // Each pass holds that queue's monitor, so other code that synchronizes on the same
            // queue waits until the pass ends.
            synchronized (activityListeners) {

                for (ActivityResultListener listener : (Queue<ActivityResultListener>) activityListeners) {

                    service.removeActivityListener(listener);

                }

            }

            synchronized (otherListeners) {

                Iterator otherListenersIter = otherListeners.iterator();
                while (otherListenersIter.hasNext()) {

                    // If one update listener throws, the exception is printed and logged and the
                    // loop moves on to the next listener.
                    try {

                        ActivityUpdateListener l = (ActivityUpdateListener) otherListenersIter.next();

                        new StringBuilder("broadcasting activity update timeout=").append(l.getClass().getName());

                        l.onTimeout();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("ActivityDataService", e);
                    }

                }

            }

        }

    }

}
