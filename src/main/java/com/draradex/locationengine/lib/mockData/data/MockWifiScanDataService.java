package com.draradex.locationengine.lib.mockData.data;

import com.draradex.locationengine.lib.data.WifiScanDataService;

/**
 * Wi-Fi scan service with no replay. It reports itself active, so the network fixes of the mock
 * data set are used; the scan hooks do nothing.
 */
public final class MockWifiScanDataService extends WifiScanDataService {
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    protected void handleScan() {
    }

    @Override
    protected void handleWakeUpScan() {
    }

    @Override
    protected void wakeUpScanCompleted() {
    }

    @Override
    protected void scanCompleted() {
    }
}
