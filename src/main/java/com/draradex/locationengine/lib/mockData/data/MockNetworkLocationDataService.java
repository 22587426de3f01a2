/*
 * Replays recorded network fixes as network-location updates on its own delayed pool. onUpdate
 * moves networkIndex past fixes that are already too old, resumes the pool and queues
 * MockNetworkLocationTask for the next fix; after that, the task reschedules itself. onFinish
 * suspends the pool. onRelease drops the data and task and releases the pool, so pending runs
 * exit.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;

public final class MockNetworkLocationDataService extends NetworkLocationDataService {
    /**
     * Captured from the shared instance at construction; if it is null, onUpdate does nothing.
     */
    MockDataSet mockData = MockDataSet.instance;
    ScheduledTaskPool threadPool = ConcurrencyManager.getInstance().getDelayedPool("mockNetworkLocationThreadPool");
    Runnable task = new MockNetworkLocationTask(this);

    @Override
    protected void onUpdate(Map params) {
        MockDataSet mockData = this.mockData;
        ScheduledTaskPool threadPool = this.threadPool;
        Runnable task = this.task;

        if (mockData != null && threadPool != null && task != null) {
            long now = TimeUtil.currentTime();

            // This window uses sensorIntervalMs, where the GPS services use updateIntervalMs; at a
            // clock of 6000 with a 500 ms interval, fixes before 6400 are skipped, so the fix at
            // 6400 in the example below is the first one kept.
            long interventionStart = now + mockData.timeOffset + SimulationConfig.sensorIntervalMs;
            long interventionStartWindow = interventionStart - 100;

            while ((mockData.networkIndex.get() < mockData.networkFixes.size()) &&
                    (((Position)mockData.networkFixes.get(mockData.networkIndex.get())).timestamp < interventionStartWindow)) {
                mockData.advanceNetwork();
            }

            if (mockData.networkIndex.get() < mockData.networkFixes.size()) {
                Position position = (Position)mockData.networkFixes.get(mockData.networkIndex.get());

                // Measured from the playback clock now. A fix at 6400 with clock 6000 waits 400 ms.
                long delay = position.timestamp - (now + mockData.timeOffset);

                // Resumes the pool that onFinish suspended before the task is queued.
                threadPool.resume();
                threadPool.enqueueDelayed(task, delay);
            }
        }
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
