/*
 * Receives significant motion trigger events for a SignificantMotionDataService and passes them on
 * to the service's wake-up listeners. Each value it needs is read from the owner into a local, and
 * the event is ignored if any of them is null, as happens after the owner is released. After
 * notifying, it requests the trigger again while the owner's triggerActive flag is 1, because each
 * request fires only once.
 */
package com.draradex.locationengine.apklib.data;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.draradex.locationengine.lib.data.SignificantMotionWakeUpListener;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
final class SignificantMotionTriggerListener extends TriggerEventListener {

    SignificantMotionTriggerListener(SignificantMotionDataService owner) {
        this.owner = owner;
    }

    /**
     * Cleared by the owner's onRelease.
     */
    SignificantMotionDataService owner;

    @Override
    public final void onTrigger(TriggerEvent event) {
        SignificantMotionDataService dataService = this.owner;
        AtomicInteger triggerActive = dataService != null ? dataService.triggerActive : null;
        SensorManager sensorManager = dataService != null ? dataService.sensorManager : null;
        SignificantMotionTriggerListener triggerListener = dataService != null ? dataService.triggerListener : null;
        Sensor significantMotionSensor = dataService != null ? dataService.significantMotionSensor : null;

        if (dataService != null && triggerActive != null && sensorManager != null && triggerListener != null && significantMotionSensor != null) {
            // Only a first value of 1 is handled; the significant motion sensor reports 1 when it
            // fires.
            if (event.values[0] == 1) {
                Queue<SignificantMotionWakeUpListener> wakeUpListeners = dataService.wakeUpListeners;
                if (wakeUpListeners != null) {
                    // Listeners are called under the queue's lock, each in its own try, so a
                    // failure is logged and the other listeners still run.
                    synchronized (wakeUpListeners) {
                        Iterator<SignificantMotionWakeUpListener> it = wakeUpListeners.iterator();
                        while (it.hasNext()) {
                            try {
                                SignificantMotionWakeUpListener wakeUpListener = it.next();
                                wakeUpListener.onWakeUp();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ErrorLogger.logError("SignificantMotionDataService", ex);
                            }
                        }
                    }
                }

                // trigger sensors are one-shot, so re-arm while still active
                if (triggerActive.get() == 1) {
                    sensorManager.requestTriggerSensor(triggerListener, significantMotionSensor);
                }
            }
        }
    }
}
