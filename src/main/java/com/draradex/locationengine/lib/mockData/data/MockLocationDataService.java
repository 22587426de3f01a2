/*
 * Replays recorded GPS fixes as location updates on a dedicated delayed pool. onUpdate moves the
 * gpsIndex cursor past fixes older than the coming update window, resumes the pool and queues
 * MockLocationTask with the delay to the next fix; the task then requeues itself for each fix.
 * onFinish suspends the pool. onRelease nulls the data and task and releases the pool, so queued
 * runs return early.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;

public final class MockLocationDataService extends LocationDataService {
    MockDataSet mockData = MockDataSet.instance;
    ScheduledTaskPool threadPool = ConcurrencyManager.getInstance().getDelayedPool("mockLocationThreadPool");
    Runnable task = new MockLocationTask(this);

    @Override
    protected void onUpdate(Map params) {
        MockDataSet mockData = this.mockData;
        ScheduledTaskPool threadPool = this.threadPool;
        Runnable task = this.task;

        if (mockData != null && threadPool != null && task != null) {
            long now = TimeUtil.currentTime();

            long interventionStart = now + mockData.timeOffset + SimulationConfig.updateIntervalMs;
            long interventionStartWindow = interventionStart - 100;

            // Skips fixes stamped before the playback clock plus updateIntervalMs, less 100 ms; at
            // a clock of 6000 with a 1000 ms interval, a fix at 6800 is dropped and one at 6900 is
            // kept.
            while ((mockData.gpsIndex.get() < mockData.gpsFixes.size()) &&
                    (((Position)mockData.gpsFixes.get(mockData.gpsIndex.get())).timestamp < interventionStartWindow)) {
                mockData.advanceGps();
            }

            if (mockData.gpsIndex.get() < mockData.gpsFixes.size()) {
                Position position = (Position)mockData.gpsFixes.get(mockData.gpsIndex.get());

                // Measured from the playback clock now. A fix at 7200 with clock 6000 waits 1200
                // ms.
                long delay = position.timestamp - (now + mockData.timeOffset);

                // Resumed here because onFinish leaves the pool suspended.
                threadPool.resume();
                threadPool.enqueueDelayed(task, delay);
            }
        }
    }

    /**
     * Returns true for any state without acting on it.
     */
    @Override
    public boolean handleState(int dataServiceState) {
        return true;
    }

    @Override
    protected void onFinish(Map params) {
        ScheduledTaskPool threadPool = this.threadPool;
        if (threadPool != null) {
            threadPool.suspend();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        mockData = null;
        task = null;

        ScheduledTaskPool threadPool = this.threadPool;
        if (threadPool != null) {
            threadPool.release();
            this.threadPool = null;
        }
    }
}
