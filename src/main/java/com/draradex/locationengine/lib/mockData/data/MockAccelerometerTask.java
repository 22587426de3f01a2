/*
 * Replays accelerometer samples one at a time. Each run broadcasts the sample at the shared cursor
 * with its time shifted back by timeOffset, advances the cursor, and requeues itself on the accel
 * pool for the next sample's due time.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockAccelerometerTask
        implements Runnable {
    final MockSensorDataService owner;

    MockAccelerometerTask(MockSensorDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool accelThreadPool = this.owner.accelThreadPool;

            // The owner's release nulls these fields, so a pending run stops the replay here
            // instead of rescheduling.
            if (mockData == null || accelThreadPool == null) {
                return;
            }

            if (mockData.accelIndex.get() < mockData.accelSeries.samples.size()) {
                this.owner.broadcastAccel(mockData.accelSeries.getShifted(mockData.accelIndex.get(), mockData.timeOffset));

                mockData.advanceAccel();
            }

            if (mockData.accelIndex.get() < mockData.accelSeries.samples.size() - 1) {
                // The delay is the next sample's timestamp minus the playback clock; a sample at
                // 5300 with the clock at 5000 runs again 300 ms later.
                accelThreadPool.enqueueDelayed(this,
                        mockData.accelSeries.get(mockData.accelIndex.get()).timestamp - mockData.timeOffset
                        - TimeUtil.currentTime());
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockSensorDataService", ex);
        }
    }
}
