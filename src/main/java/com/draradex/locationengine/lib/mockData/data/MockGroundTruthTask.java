/*
 * Emits one ground-truth fix per run from the GPS fix list, then requeues itself on the owner's
 * pool for the next fix's time on the playback clock. The chain runs until the list ends or the
 * owner is released.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockGroundTruthTask
        implements Runnable {
    final MockGroundTruthDataService owner;

    MockGroundTruthTask(MockGroundTruthDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool threadPool = this.owner.threadPool;

            if (mockData == null || threadPool == null) {
                return;
            }

            if (mockData.groundTruthIndex.get() < mockData.gpsFixes.size()) {
                Position location = (Position)mockData.gpsFixes.get(mockData.groundTruthIndex.get());
                // Works on a new Position built from the fix before its timestamp is changed,
                // rather than on the list entry that the location task also reads.
                location = new Position(location);

                // Only GPS-provider fixes are broadcast, but the cursor moves past every entry
                // either way.
                if (location.sensorType == ProviderNames.providerCode("gps")) {
                    location.timestamp -= mockData.timeOffset;

                    this.owner.broadcastGroundTruth(location);
                }

                mockData.advanceGroundTruth();
            }

            // Requeues only while the cursor sits before the final entry of the list.
            if (mockData.groundTruthIndex.get() < mockData.gpsFixes.size() - 1) {
                Position nextPosition = (Position)mockData.gpsFixes.get(mockData.groundTruthIndex.get());
                long realPlaybackTime = TimeUtil.currentTime() + mockData.timeOffset;
                threadPool.enqueueDelayed(this, nextPosition.timestamp - realPlaybackTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockLocationGroundTruthDataService", ex);
        }
    }
}
