/*
 * Broadcasts one network fix per run with its time shifted back by timeOffset and advances the
 * network cursor. It then requeues itself on the owner's pool for the next fix's playback time,
 * stopping when the list ends or the owner is released.
 */
package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

final class MockNetworkLocationTask
        implements Runnable {
    final MockNetworkLocationDataService owner;

    MockNetworkLocationTask(MockNetworkLocationDataService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            MockDataSet mockData = this.owner.mockData;
            ScheduledTaskPool threadPool = this.owner.threadPool;

            // These are null after the owner's release, so a queued run ends here without
            // requeuing.
            if (mockData == null || threadPool == null) {
                return;
            }

            if (mockData.networkIndex.get() < mockData.networkFixes.size()) {
                Position position = (Position)mockData.networkFixes.get(mockData.networkIndex.get());
                position = new Position(position);

                // Only network-provider entries are broadcast; the others are skipped but still
                // advance the cursor.
                if (position.sensorType == ProviderNames.providerCode("network")) {
                    position.timestamp -= mockData.timeOffset;

                    this.owner.broadcastNetworkLocation(position);
                }

                mockData.advanceNetwork();
            }

            if (mockData.networkIndex.get() < mockData.networkFixes.size() - 1) {
                Position nextPosition = (Position)mockData.networkFixes.get(mockData.networkIndex.get());
                // This is the playback clock; with the next fix at 6400 and the clock at 6100, the
                // task runs again in 300 ms.
                long realPlaybackTime = TimeUtil.currentTime() + mockData.timeOffset;
                threadPool.enqueueDelayed(this, nextPosition.timestamp - realPlaybackTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError("MockNetworkLocationDataService", ex);
        }
    }
}
