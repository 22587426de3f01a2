/*
 * Arms and disarms Android's one-shot significant motion trigger sensor for the base significant
 * motion service. onSignificantMotion sets triggerActive to 1 and requests the trigger with a
 * SignificantMotionTriggerListener created on first use. That listener notifies wake-up listeners
 * and re-arms while the flag is 1. onWakeUp sets the flag to 0 and cancels the request. onRelease
 * clears the fields that both sides check, so later calls do nothing.
 */
package com.draradex.locationengine.apklib.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicInteger;

public final class SignificantMotionDataService extends com.draradex.locationengine.lib.data.SignificantMotionDataService {
    Context context;
    SensorManager sensorManager;

    Sensor significantMotionSensor;
    SignificantMotionTriggerListener triggerListener;

    /**
     * 1 while the trigger should stay armed, 0 otherwise; shared with the trigger listener, which
     * reads it each time the trigger fires.
     */
    AtomicInteger triggerActive = new AtomicInteger(0);

    public SignificantMotionDataService(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.significantMotionSensor=this.sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Override
    protected boolean isSupported() {
        // Trigger sensors and significant motion exist only from API level 18 (JELLY_BEAN_MR2),
        // and the device must also report a default sensor of that type.
        return sensorManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && significantMotionSensor != null;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        this.context = null;
        this.triggerActive = null;

        if (this.triggerListener !=null) {
            this.triggerListener.owner = null;
            this.triggerListener = null;
        }

        this.significantMotionSensor = null;
        this.sensorManager = null;
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onSignificantMotion() {
        // Fields are copied to locals so a release that nulls them during the call cannot cause a
        // null dereference between the check and the use.
        AtomicInteger triggerActive = this.triggerActive;
        SensorManager sensorManager = this.sensorManager;
        Sensor significantMotionSensor = this.significantMotionSensor;
        if (triggerActive != null && sensorManager != null && significantMotionSensor != null) {
            triggerActive.set(1);
            if (this.triggerListener == null) {
                // The listener is created once and reused for every later request.
                this.triggerListener = new SignificantMotionTriggerListener(this);
            }
            sensorManager.requestTriggerSensor(this.triggerListener, significantMotionSensor);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onWakeUp() {
        AtomicInteger triggerActive = this.triggerActive;
        SensorManager sensorManager = this.sensorManager;
        SignificantMotionTriggerListener triggerListener = this.triggerListener;
        Sensor significantMotionSensor = this.significantMotionSensor;
        if (triggerActive != null && sensorManager != null && triggerListener != null && significantMotionSensor != null) {
            // The flag is cleared before cancelling, so a trigger that fires in between does not
            // re-arm.
            triggerActive.set(0);
            sensorManager.cancelTriggerSensor(triggerListener, significantMotionSensor);
        }
    }
}
