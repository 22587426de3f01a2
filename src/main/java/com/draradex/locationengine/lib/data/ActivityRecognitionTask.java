package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.ActivityRecognizer;
import com.draradex.locationengine.lib.core.Releasable;
import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Queue;
import java.util.TreeSet;

/**
 * Pooled task. It recognizes activities from accelSamples and gyroSamples, passes any result to
 * the service's listeners, then clears both inputs and returns itself to the service's taskPool.
 */
final class ActivityRecognitionTask implements Releasable, Runnable {

    ActivityDataService service;

    SensorDataArray accelSamples;
    SensorDataArray gyroSamples;

    ActivityRecognitionTask(final ActivityDataService service) {
        this.service = service;
    }

    /**
     * After release, run does nothing, because service is null.
     */
    @Override
    public final void release() {

        service = null;

        accelSamples = null;
        gyroSamples = null;

    }

    @Override
    public final void run() {

        final ActivityDataService service = this.service;
        final ActivityRecognizer recognizer = null != service ? service.recognizer : null;
        final SensorDataArray accelSamples = this.accelSamples;

        // If the service, its recognizer or the samples are missing, nothing runs and the task is not
        // returned to the pool.
        if (null != service && null != recognizer && null != accelSamples) {

            final long t1 = TimeUtil.currentTime();

            // recognize
            TreeSet activities = recognizer.recognize(accelSamples, gyroSamples);

            // notify the activity listeners
            if (null != activities) {

                final long d2 = TimeUtil.currentTime() - t1;

                new StringBuilder().append("activity recognition done in ").append(d2).append(" ms");

                // Only non-null results reach the listeners; the task is still recycled either
                // way.
                service.notifyActivityListeners(activities);

            }

            // recycle the data
            final ActivityDataService owner = this.service;
            // Re-read from the field because release() may have nulled service during recognition;
            // in that case the task is not pooled.
            final Queue taskPool = null != owner ? owner.taskPool : null;
            if (null != taskPool) {

                // Cleared before pooling so the pool holds no sensor data; accelSamples must be set
                // again before the task reruns.
                this.accelSamples = null;
                gyroSamples = null;

                taskPool.add(this);

            }

        }

    }

}
