/*
 * Turns raw accelerometer, gyroscope and pressure events into timestamped samples and downsamples
 * them for the owning SensorDataService. Each event time is first mapped onto wall-clock
 * milliseconds and then compared with the service's next sample time for that sensor. Once that
 * time has passed, one sample is broadcast, either the new one or the previous one, as the rules
 * below choose. The service's broadcast methods advance the next sample time and set the changed
 * flag that the next decision reads, so the last-sample field has to be updated after
 * broadcasting, as it is here.
 */
package com.draradex.locationengine.apklib.data;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SingleSensorData;

import java.util.concurrent.TimeUnit;

final class SensorDataListener implements SensorEventListener {

    SensorDataListener(SensorDataService owner) {
        this.owner = owner;
    }

    /**
     * Set to null by SensorDataService.onRelease, after which events are ignored.
     */
    SensorDataService owner;

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        SensorDataService dataService = this.owner;
        try {
            if (dataService != null) {
                Sensor sensor = event.sensor;
                float[] values = event.values;
                long timestamp =  event.timestamp;
                // This assumes the timestamp is on the System.nanoTime clock: the event's age
                // (timestamp minus nanoTime, in ms) is added to the current wall time. For
                // example, an event 5,000,000 ns old, read at wall time 1,000,000 ms, gets 999,995
                // ms.
                long fixedSensorTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timestamp - System.nanoTime(), TimeUnit.NANOSECONDS);
                // 31,536,000,000 ms is 365 days; when the offset is that large the timestamp is
                // instead read directly as nanoseconds since the epoch.
                if (Math.abs(System.currentTimeMillis() - fixedSensorTime) > 31536000000L) {
                    // sensor data time is more than a year off from system time so assume it references something else
                    fixedSensorTime = TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.NANOSECONDS);
                }
                // A result still more than 20 seconds from now is replaced by the current time, so
                // every sample time lies within 20 s of the wall clock at delivery.
                if (Math.abs(System.currentTimeMillis() - fixedSensorTime) > 20000L) {
                    fixedSensorTime = System.currentTimeMillis(); // fall-back to system time
                }
                switch (sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Accelerometer
                        SensorData accelSample = dataService.lastAccelerometerSample;
                        // values holds x, y and z in slots 0 to 2.
                        SensorData accel = new SensorData(fixedSensorTime, values[0], values[1], values[2]);
                        // The first event after registration has no previous sample and is
                        // broadcast at once.
                        if (accelSample != null) {
                            // Nothing is broadcast until the event time passes the next slot;
                            // earlier events only replace the stored sample, which gives about one
                            // output per sampleIntervalMs.
                            if (fixedSensorTime>dataService.accelerometerNextSampleTime) {
                                // The flag is false when the last broadcast re-sent the previous
                                // sample, and then the sample nearest the slot wins. For example,
                                // with slot 1000, previous at 995 and new at 1010, 5 < 10, so the
                                // previous one is sent. When the flag is true the new sample is
                                // sent directly.
                                if (!dataService.accelerometerChanged) {
                                    if (SensorDataService.isCloserInTime(accelSample.timestamp, fixedSensorTime, dataService.accelerometerNextSampleTime)) {
                                        dataService.broadcastAccel(accelSample);
                                    } else {
                                        dataService.broadcastAccel(accel);
                                    }
                                } else {
                                    dataService.broadcastAccel(accel);
                                }
                            }
                        } else {
                            dataService.broadcastAccel(accel);
                        }
                        // Stored after broadcasting, because broadcastAccel compares its argument
                        // with this field to set the changed flag.
                        dataService.lastAccelerometerSample = accel;
                        // Counts every raw event, for the rate computed in onFinish.
                        ++dataService.accelerometerCount;

                        break;

                    // Same slot rules as the accelerometer, using the gyroscope's own fields.
                    case Sensor.TYPE_GYROSCOPE:
                        // Gyroscope
                        SensorData gyroSample = dataService.lastGyroscopeSample;
                        SensorData gyro = new SensorData(fixedSensorTime, values[0], values[1], values[2]);
                        if (gyroSample != null) {
                            if (fixedSensorTime>dataService.gyroscopeNextSampleTime) {
                                if (!dataService.gyroscopeChanged) {
                                    if (SensorDataService.isCloserInTime(gyroSample.timestamp, fixedSensorTime, dataService.gyroscopeNextSampleTime)) {
                                        dataService.broadcastGyro(gyroSample);
                                    } else {
                                        dataService.broadcastGyro(gyro);
                                    }
                                } else {
                                    dataService.broadcastGyro(gyro);
                                }
                            }
                        } else {
                            dataService.broadcastGyro(gyro);
                        }
                        dataService.lastGyroscopeSample = gyro;
                        ++dataService.gyroscopeCount;

                        break;

                    // Same slot rules again, with a single value taken from values[0].
                    case Sensor.TYPE_PRESSURE:
                        SingleSensorData pressureSample = dataService.lastPressureSample;
                        SingleSensorData pressure = new SingleSensorData(fixedSensorTime, values[0]);
                        if (pressureSample != null) {
                            if (fixedSensorTime>dataService.pressureNextSampleTime) {
                                if (!dataService.pressureChanged) {
                                    if (SensorDataService.isCloserInTime(pressureSample.timestamp, fixedSensorTime, dataService.pressureNextSampleTime)) {
                                        dataService.broadcastPressure(pressureSample);
                                    } else {
                                        dataService.broadcastPressure(pressure);
                                    }
                                } else {
                                    dataService.broadcastPressure(pressure);
                                }
                            }
                        } else {
                            dataService.broadcastPressure(pressure);
                        }
                        dataService.lastPressureSample = pressure;
                        ++dataService.pressureCount;

                        break;
                }
            }
        } catch (Exception ex) {
            // An exception while handling one event is printed and that event is dropped; later
            // events are still handled.
            ex.printStackTrace();
            String message = "ERROR[" + ex.getMessage() + "]";
        }
    }
}
