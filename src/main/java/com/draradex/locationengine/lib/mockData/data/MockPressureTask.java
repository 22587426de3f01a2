/*
 * Replays barometric pressure samples on the pressure pool. Each run builds a new sample from the
 * one at the shared cursor, shifts its timestamp back by timeOffset, broadcasts it, advances the
 * cursor and requeues itself for the next sample.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.SingleSensorData;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockPressureTask
        implements Runnable {
    final MockSensorDataService owner;

    MockPressureTask(MockSensorDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool pressureThreadPool = this.owner.pressureThreadPool;

            // The owner's release nulls these fields, which ends the chain on the next run.
            if (mockData == null || pressureThreadPool == null) {
                return;
            }

            if (mockData.pressureIndex.get() < mockData.pressureSeries.samples.size()) {
                // The shift is applied to a new SingleSensorData rather than to the list entry.
                SingleSensorData sample = new SingleSensorData((SingleSensorData) mockData.pressureSeries.samples.get(mockData.pressureIndex.get()));
                sample.timestamp -= mockData.timeOffset;

                this.owner.broadcastPressure(sample);

                mockData.advancePressure();
            }

            // Reschedules while at least one sample remains at or past the cursor.
            if (mockData.pressureIndex.get() < mockData.pressureSeries.samples.size()) {
                SingleSensorData nextSensorData = mockData.pressureSeries.get(mockData.pressureIndex.get());
                long realPlaybackTime = TimeUtil.currentTime() + mockData.timeOffset;
                // The delay is the next timestamp minus the playback clock; a sample at 8050 with
                // the clock at 8000 runs again in 50 ms.
                pressureThreadPool.enqueueDelayed(this, nextSensorData.timestamp - realPlaybackTime);
            }
        } catch(Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockSensorDataService", ex);
        }
    }
}
