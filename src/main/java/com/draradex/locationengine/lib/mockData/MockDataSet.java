/*
 * Holds one recorded session of accelerometer, gyroscope, pressure, GPS and network samples, with
 * one cursor per stream. The mock data services and their tasks read and advance these cursors as
 * they replay the session against the live clock shifted by timeOffset.
 */
package com.draradex.locationengine.lib.mockData;

import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.models.data.SingleSensorDataArray;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class MockDataSet {
    /**
     * Each mock service reads this once, when it is constructed. It must be set before those
     * services are created, or they keep null and never replay.
     */
    public static MockDataSet instance;

    public SensorDataArray accelSeries = null;
    public SensorDataArray gyroSeries = null;
    public SingleSensorDataArray pressureSeries = null;
    public List gpsFixes = null;
    public List networkFixes = null;
    public long baseTime = 0;
    /**
     * The playback clock is TimeUtil.currentTime() plus this value, and broadcast samples have it
     * subtracted back out.
     */
    public long timeOffset = 0;
    public long playbackStart = 0;

    /**
     * The cursors start null and must be assigned before any advance call or task run;
     * groundTruthIndex and gpsIndex walk gpsFixes independently of each other.
     */
    public AtomicInteger accelIndex;
    public AtomicInteger gyroIndex;
    public AtomicInteger pressureIndex;
    public AtomicInteger gpsIndex;
    public AtomicInteger networkIndex;
    public AtomicInteger groundTruthIndex;

    public final void advanceAccel() {
        accelIndex.incrementAndGet();
    }

    public final void advanceGyro() {
        gyroIndex.incrementAndGet();
    }

    public final void advancePressure() {
        pressureIndex.incrementAndGet();
    }

    public final void advanceGps() {
        gpsIndex.incrementAndGet();
    }

    public final void advanceNetwork() {
        networkIndex.incrementAndGet();
    }

    public final void advanceGroundTruth() {
        groundTruthIndex.incrementAndGet();
    }
}
