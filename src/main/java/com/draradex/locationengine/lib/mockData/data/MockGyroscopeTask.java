/*
 * Replays gyroscope samples on the gyro pool. Each run broadcasts the sample at the shared cursor
 * shifted by timeOffset, advances the cursor, and requeues itself for the next sample's due time.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockGyroscopeTask
        implements Runnable {
    final MockSensorDataService owner;

    MockGyroscopeTask(MockSensorDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool gyroThreadPool = this.owner.gyroThreadPool;

            // Fields nulled by the owner's release end the chain here without rescheduling.
            if (mockData == null || gyroThreadPool == null) {
                return;
            }

            if (mockData.gyroIndex.get() < mockData.gyroSeries.samples.size()) {
                this.owner.broadcastGyro(mockData.gyroSeries.getShifted(mockData.gyroIndex.get(), mockData.timeOffset));

                mockData.advanceGyro();
            }

            // Reschedules only while the cursor is before the final sample; a sample at 5300 with
            // the playback clock at 5000 waits 300 ms.
            if (mockData.gyroIndex.get() < mockData.gyroSeries.samples.size() - 1) {
                gyroThreadPool.enqueueDelayed(this,
                        mockData.gyroSeries.get(mockData.gyroIndex.get()).timestamp - mockData.timeOffset
                        - TimeUtil.currentTime());
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockSensorDataService", ex);
        }
    }
}
