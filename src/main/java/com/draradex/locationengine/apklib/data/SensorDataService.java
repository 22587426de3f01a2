/*
 * Registers one SensorDataListener for the accelerometer and gyroscope and downsamples their
 * events to one broadcast per 59 ms slot. The listener reads and writes the package-private
 * per-sensor fields (next sample time, changed flag, last sample, counts). The overridden
 * broadcast methods pass data to the base class and then advance the schedule. onUpdate starts
 * recording and resets the state of each sensor it registers. onFinish unregisters and computes
 * rates, and onRelease cuts the listener's link back so later events are dropped. Pressure support
 * is checked, but no pressure listener is registered.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SingleSensorData;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;

/**
 * This is a base class extender into features such as accelerometer, gyroscope and barometer
 */
public final class SensorDataService extends com.draradex.locationengine.lib.data.SensorDataService
{
	Context context;
	SensorManager sensorManager;
	SensorDataListener sensorListener;
    /**
     * Length of one downsampling slot in ms; 59 ms gives about 17 broadcasts per second per
     * sensor.
     */
    long sampleIntervalMs;

    /**
     * Raw event counts; the Downsampled counts count broadcasts that carried a fresh sample.
     */
    int accelerometerCount;
    int accelerometerDownsampledCount;
    int gyroscopeCount;
    int gyroscopeDownsampledCount;
    int pressureCount;
    int pressureDownsampledCount;

    long startTime;

    /**
     * Wall-clock ms after which the next accelerometer broadcast is due, moved forward one
     * interval per broadcast.
     */
    long accelerometerNextSampleTime;
    /**
     * True when the latest broadcast carried the fresh sample rather than re-sending the stored
     * previous one.
     */
    boolean accelerometerChanged;
    SensorData lastAccelerometerSample;

    long gyroscopeNextSampleTime;
    boolean gyroscopeChanged;
    SensorData lastGyroscopeSample;

    long pressureNextSampleTime;
    boolean pressureChanged;
    SingleSensorData lastPressureSample;

    /**
     * Ctor
     *
     * @param context - App Context
     */
    public SensorDataService(Context context)
    {
        this.context = context;
        this.sampleIntervalMs = 59;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensorListener = new SensorDataListener(this);
    }

    /**
     * True only when a is strictly nearer to c than b is, and ties return false. For example,
     * a=995, b=1010, c=1000 gives 5 < 10, so the result is true.
     */
    static boolean isCloserInTime(final long a, final long b, final long c)
    {
        return Math.abs(a - c) < Math.abs(b - c);
    }

    /**
     * Broadcast latest accelerometer sensor data
     *
     * @param data
     */
    @Override
    public void broadcastAccel(SensorData data) {
        // The bookkeeping is in finally, so the slot advances and the flag is set even if the base
        // broadcast throws; otherwise every later event would find the slot overdue.
        try {
            super.broadcastAccel(data);
        } finally {
            accelerometerNextSampleTime += sampleIntervalMs;
            // The listener calls this before storing the new event as the last sample, so data
            // equals lastAccelerometerSample only when the previous sample was re-sent. The flag
            // is then false and the broadcast is not counted as downsampled.
            accelerometerChanged = lastAccelerometerSample == null || data !=lastAccelerometerSample;
            if (accelerometerChanged) {
                ++accelerometerDownsampledCount;
            }
        }
    }

    /**
     * Broadcast latest barometer sensor data
     *
     * @param data
     */
    @Override
    public void broadcastPressure(SingleSensorData data) {
        try {
            super.broadcastPressure(data);
        } finally {
            pressureNextSampleTime += sampleIntervalMs;
            pressureChanged = lastPressureSample == null || data != lastPressureSample;
            if (pressureChanged) {
                ++pressureDownsampledCount;
            }
        }
    }

    /**
     * Broadcast latest gyroscope sensor data
     *
     * @param data
     */
    @Override
    public void broadcastGyro(SensorData data) {
        try {
            super.broadcastGyro(data);
        } finally {
            gyroscopeNextSampleTime += sampleIntervalMs;
            gyroscopeChanged = lastGyroscopeSample == null || data != lastGyroscopeSample;
            if (gyroscopeChanged) {
                ++gyroscopeDownsampledCount;
            }
        }
    }

    /**
	 * Start recording accelerometer and gyroscope sensor data
	 */
	@Override
	protected void onUpdate(Map parms) {
        // Start of the period used for the rates in onFinish.
        this.startTime = TimeUtil.currentTime();
		if (accelSupported()) {
		    if (sensorManager != null & sensorListener != null) {
                Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // State is reset only when registration succeeds; the first slot ends one interval
                // after the current time.
                if (sensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI)) {
                    this.accelerometerNextSampleTime = TimeUtil.currentTime() + sampleIntervalMs;
                    this.accelerometerChanged = false;
                    this.lastAccelerometerSample = null;
                    this.accelerometerCount = 0;
                    this.accelerometerDownsampledCount = 0;
                }
            }
		}
		if (gyroSupported()) {
            if (sensorManager != null & sensorListener != null) {
                Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (sensorManager.registerListener(sensorListener, gyro, SensorManager.SENSOR_DELAY_UI)) {
                    this.gyroscopeNextSampleTime = TimeUtil.currentTime() + sampleIntervalMs;
                    this.gyroscopeChanged = false;
                    this.lastGyroscopeSample = null;
                    this.gyroscopeCount = 0;
                    this.gyroscopeDownsampledCount = 0;
                }
            }
		}
        // caches whether a pressure sensor is present; no pressure listener is registered here
        if (pressureSupported == null) {
            pressureSupported = supportsPressure();
        }
        pressureSupported.booleanValue();
	}

	/**
	 * Stop recording all sensor data
	 */
	@Override
	protected final void onFinish(Map parms) {
		if (sensorManager != null & sensorListener != null) {
			// Unregistering with only the listener removes it from every sensor it was registered
			// for, so both sensors stop together.
			sensorManager.unregisterListener(sensorListener);

            long duration = TimeUtil.currentTime() - startTime;
            // Rates are per second: for example, 600 events over 10,000 ms give 60.0. A zero
            // duration makes these values infinite or NaN.
            double durationSec = duration/1000.0;
            String AccelerometerRate = "Accelerometer Rate: " + accelerometerCount/durationSec;
            String AccelerometerDownsampledRate = "Accelerometer Downsampled Rate: " + accelerometerDownsampledCount/durationSec;
            String GyroscopeRate = "Gyroscope Rate: " + gyroscopeCount/durationSec;
            String GyroscopeDownsampledRate = "Gyroscope Downsampled Rate: " + gyroscopeDownsampledCount/durationSec;
        }
	}

	/**
	 * If device has accelerometer.
	 */
	@Override
	protected boolean supportsAccel() {
		// True only when a sensor manager exists and lists at least one accelerometer;
		// supportsGyro and supportsPressure use the same test.
		return !(sensorManager == null || sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER) == null || sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER).size() <= 0);
	}

    @Override
    protected void onRelease() {
        super.onRelease();
        this.context = null;

        if (this.sensorListener != null) {
            // Clearing the owner makes any event still delivered to the listener return without
            // touching this object.
            this.sensorListener.owner = null;
            this.sensorListener = null;
        }

        this.lastAccelerometerSample = null;
        this.lastGyroscopeSample = null;
        this.lastPressureSample = null;

        this.sensorManager = null;
    }

    /**
     * If device has gyroscope.
     */
	@Override
	protected boolean supportsGyro() {
		return !(sensorManager == null || sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE) == null || sensorManager
				.getSensorList(Sensor.TYPE_GYROSCOPE).size() <= 0);
	}

	/**
	 * if device has barometer
	 */
	@Override
	protected boolean supportsPressure() {
		return !(sensorManager == null || sensorManager.getSensorList(Sensor.TYPE_PRESSURE) == null || sensorManager
				.getSensorList(Sensor.TYPE_PRESSURE).size() <= 0);
	}
	
}
