/*
 * Drives replay of ground-truth positions from the recorded GPS fixes, using its own cursor and
 * delayed pool. onUpdate moves the cursor past fixes already too old for the playback clock,
 * resumes the pool and queues MockGroundTruthTask for the next fix; the task then chains itself
 * fix by fix. onFinish suspends the pool. onRelease drops the data and task and releases the pool,
 * which makes any queued run exit.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;

public final class MockGroundTruthDataService extends LocationGroundTruthDataService {
    /**
     * Taken from the shared instance at construction; if it is null here, onUpdate does nothing.
     */
    MockDataSet mockData = MockDataSet.instance;
    ScheduledTaskPool threadPool = ConcurrencyManager.getInstance().getDelayedPool("mockGroundTruthLocationThreadPool");
    Runnable task = new MockGroundTruthTask(this);

    @Override
    protected void onUpdate(Map params) {
        MockDataSet mockData = this.mockData;
        ScheduledTaskPool threadPool = this.threadPool;
        Runnable task = this.task;

        if (mockData != null && threadPool != null && task != null) {
            long now = TimeUtil.currentTime();

            // Fixes stamped earlier than one update interval ahead, less 100 ms, are skipped; with
            // the clock at 6000 and an interval of 1000, the cut-off is 6900.
            long interventionStart = now + mockData.timeOffset + SimulationConfig.updateIntervalMs;
            long interventionStartWindow = interventionStart - 100;

            while ((mockData.groundTruthIndex.get() < mockData.gpsFixes.size()) &&
                    (((Position)mockData.gpsFixes.get(mockData.groundTruthIndex.get())).timestamp < interventionStartWindow)) {
                mockData.advanceGroundTruth();
            }

            if (mockData.groundTruthIndex.get() < mockData.gpsFixes.size()) {
                Position position = (Position)mockData.gpsFixes.get(mockData.groundTruthIndex.get());

                // Measured from the playback clock now. A fix at 7200 with clock 6000 waits 1200
                // ms.
                long delay = position.timestamp - (now + mockData.timeOffset);

                // Resumes the pool that onFinish suspended before the first run is queued.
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
