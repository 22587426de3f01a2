/*
 * Feeds proximity sensor readings into an owning ProximitySource, which is used through its
 * BarometerDataService type, so each reading goes into the shared pressure field and the
 * pressureListeners queue. Only events from a proximity sensor are used. Listeners are told only
 * when the stored value changes after the first reading.
 */
package com.draradex.locationengine.apklib.data;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.draradex.locationengine.lib.data.BarometerDataService;
import com.draradex.locationengine.lib.data.PressureListener;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Queue;

final class ProximitySensorListener implements SensorEventListener {

    ProximitySensorListener(ProximitySource owner) {
        this.owner = owner;
    }

    /**
     * Back-reference the owner may set to null; once it is null, onSensorChanged returns at once,
     * so events that arrive late are ignored.
     */
    ProximitySource owner;

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        BarometerDataService dataService = this.owner;
        if (dataService != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY)
        {
            // Only the first event value is used; for a proximity sensor that is the distance
            // reading, and it is stored in the pressure field as it stands.
            float latest = event.values[0];
            Queue<PressureListener> pressureListeners = dataService.pressureListeners;
            if (pressureListeners != null)
            {
                boolean changed = false;

                // the first reading is only stored; listeners are notified on later changes
                if (dataService.pressure == null)
                {
                    dataService.pressure = latest;
                }
                else if (dataService.pressure != latest)
                {
                    dataService.pressure = latest;
                    changed = true;
                }

                if (changed)
                {
                    // Listeners are walked while holding the queue's lock, and each call has its
                    // own try, so a throwing listener is logged and the remaining listeners are
                    // still notified.
                    synchronized (pressureListeners)
                    {
                        Iterator<PressureListener> it = pressureListeners.iterator();
                        while (it.hasNext()) {
                            try {
                                PressureListener listener = it.next();
                                listener.onPressureUpdate();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ErrorLogger.logError("ProximityDataService", ex);
                            }
                        }
                    }
                }
            }
        }
    }
}
