/*
 * Replays accelerometer, gyroscope and pressure recordings from the shared data set, each on its
 * own delayed pool driven by a self-rescheduling task. onUpdate moves each cursor up to the
 * playback clock, resumes that stream's pool and queues its task at once. onFinish suspends all
 * three pools. onRelease nulls the data and tasks and releases the pools; the tasks check the
 * owner's fields on every run, so release stops them. The supports methods report a stream only
 * when its series exists and is non-empty.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;

public final class MockSensorDataService extends SensorDataService {
    /**
     * Read from the shared instance when this service is built; if it is null then, onUpdate does
     * nothing and every supports method returns false.
     */
    MockDataSet mockData = MockDataSet.instance;
    ScheduledTaskPool accelThreadPool = null;
    ScheduledTaskPool gyroThreadPool = null;
    ScheduledTaskPool pressureThreadPool = null;

    /**
     * Field initializers, including the three task fields below, run before this constructor body;
     * the tasks look up these pools only when they run, so the order does not matter.
     */
    public MockSensorDataService() {
        ConcurrencyManager concurrencyManager = ConcurrencyManager.getInstance();

        this.accelThreadPool = concurrencyManager.getDelayedPool("mockAccelThreadPool");
        this.gyroThreadPool = concurrencyManager.getDelayedPool("mockGyroThreadPool");
        this.pressureThreadPool = concurrencyManager.getDelayedPool("mockPressureThreadPool");
    }

    Runnable accelTask = new MockAccelerometerTask(this);
    Runnable gyroTask = new MockGyroscopeTask(this);
    Runnable pressureTask = new MockPressureTask(this);

    @Override
    protected void onUpdate(Map params) {
        MockDataSet mockData = this.mockData;
        ScheduledTaskPool accelThreadPool = this.accelThreadPool;
        ScheduledTaskPool gyroThreadPool = this.gyroThreadPool;
        ScheduledTaskPool pressureThreadPool = this.pressureThreadPool;
        Runnable accelTask = this.accelTask;
        Runnable gyroTask = this.gyroTask;
        Runnable pressureTask = this.pressureTask;

        // Any one null reference skips restarting all three streams.
        if (mockData != null && accelThreadPool != null && gyroThreadPool != null && pressureThreadPool != null &&
                accelTask != null && gyroTask != null && pressureTask != null) {
            long now;
            long interventionStartWindow;

            now = TimeUtil.currentTime();
            // Samples more than 20 ms behind the playback clock are skipped; at a clock of 4000, a
            // sample at 3975 is dropped and one at 3985 is kept.
            interventionStartWindow = now + mockData.timeOffset - 20;

            while ((mockData.accelIndex.get() < mockData.accelSeries.samples.size()) &&
                    (mockData.accelSeries.get(mockData.accelIndex.get()).timestamp < interventionStartWindow)) {
                // skip samples that are already behind the playback time
                mockData.advanceAccel();
            }

            accelThreadPool.resume();
            // A zero delay makes the first run broadcast the sample at the cursor straight away;
            // later runs set their own delays.
            accelThreadPool.enqueueDelayed(accelTask, 0);

            // The clock is read again for each stream, so each window reflects the time after the
            // previous stream's skip loop and queuing.
            now = TimeUtil.currentTime();
            interventionStartWindow = now + mockData.timeOffset - 20;

            while ((mockData.gyroIndex.get() < mockData.gyroSeries.samples.size()) &&
                    (mockData.gyroSeries.get(mockData.gyroIndex.get()).timestamp < interventionStartWindow)) {
                // skip samples that are already behind the playback time
                mockData.advanceGyro();
            }

            gyroThreadPool.resume();
            gyroThreadPool.enqueueDelayed(gyroTask, 0);

            now = TimeUtil.currentTime();
            interventionStartWindow = now + mockData.timeOffset - 20;

            while ((mockData.pressureIndex.get() < mockData.pressureSeries.samples.size()) &&
                    (mockData.pressureSeries.get(mockData.pressureIndex.get()).timestamp < interventionStartWindow)) {
                // skip samples that are already behind the playback time
                mockData.advancePressure();
            }

            pressureThreadPool.resume();
            pressureThreadPool.enqueueDelayed(pressureTask, 0);
        }
    }

    @Override
    protected void onFinish(Map params) {
        ScheduledTaskPool accelThreadPool = this.accelThreadPool;
        ScheduledTaskPool gyroThreadPool = this.gyroThreadPool;
        ScheduledTaskPool pressureThreadPool = this.pressureThreadPool;

        // Suspends only when all three pools are present; after release all three are null, so
        // nothing is suspended.
        if (accelThreadPool != null && gyroThreadPool != null && pressureThreadPool != null) {
            accelThreadPool.suspend();
            gyroThreadPool.suspend();
            pressureThreadPool.suspend();
        }
    }

    @Override
    protected boolean supportsAccel() {
        MockDataSet mockData = this.mockData;

        // A series that is null or has no samples counts as unsupported.
        if (mockData != null &&
                mockData.accelSeries != null &&
                (mockData.accelSeries.samples.size() > 0)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean supportsGyro() {
        MockDataSet mockData = this.mockData;

        if (mockData != null &&
                mockData.gyroSeries != null &&
                (mockData.gyroSeries.samples.size() > 0)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean supportsPressure() {
        MockDataSet mockData = this.mockData;

        if (mockData != null &&
                mockData.pressureSeries != null &&
                (mockData.pressureSeries.samples.size() > 0)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        // Queued tasks read mockData and their pool from this service on each run, and they return
        // without requeuing once either is null.
        mockData = null;
        accelTask = null;
        gyroTask = null;
        pressureTask = null;

        // Each pool is released and its field cleared separately, so a repeated release skips the
        // pools already gone.
        ScheduledTaskPool accelThreadPool = this.accelThreadPool;
        if (accelThreadPool != null) {
            accelThreadPool.release();
            this.accelThreadPool = null;
        }

        ScheduledTaskPool gyroThreadPool = this.gyroThreadPool;
        if (gyroThreadPool != null) {
            gyroThreadPool.release();
            this.gyroThreadPool = null;
        }

        ScheduledTaskPool pressureThreadPool = this.pressureThreadPool;
        if (pressureThreadPool != null) {
            pressureThreadPool.release();
            this.pressureThreadPool = null;
        }
    }
}
