/*
 * Broadcasts one GPS fix per run, shifted from playback time back to real time. It then requeues
 * itself on the owner's pool for the next fix, until the list runs out or the owner is released.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockLocationTask
        implements Runnable {
    final MockLocationDataService owner;

    MockLocationTask(MockLocationDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool threadPool = this.owner.threadPool;

            // Release on the owner nulls these, and that is how a queued run stops the chain.
            if (mockData == null || threadPool == null) {
                return;
            }

            if (mockData.gpsIndex.get() < mockData.gpsFixes.size()) {
                Position position = (Position)mockData.gpsFixes.get(mockData.gpsIndex.get());
                // The shift is applied to a new Position, so the list entry, which the
                // ground-truth task also reads, keeps its recorded time.
                position = new Position(position);

                // Entries from other providers are not broadcast, but each still takes one cursor
                // step.
                if (position.sensorType == ProviderNames.providerCode("gps")) {
                    position.timestamp -= mockData.timeOffset;

                    this.owner.broadcastLocation(position);
                }

                mockData.advanceGps();
            }

            if (mockData.gpsIndex.get() < mockData.gpsFixes.size() - 1) {
                Position nextPosition = (Position)mockData.gpsFixes.get(mockData.gpsIndex.get());
                long realPlaybackTime = TimeUtil.currentTime() + mockData.timeOffset;
                threadPool.enqueueDelayed(this, nextPosition.timestamp - realPlaybackTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockLocationDataService", ex);
        }
    }
}
