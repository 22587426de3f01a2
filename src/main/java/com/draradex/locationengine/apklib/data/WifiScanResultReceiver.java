/*
 * Handles the scan-results broadcast that follows a scan started by
 * WifiScanDataService.handleScan. It reads the latest scan results from the owner's WifiManager,
 * builds one Metadata record per access point, and walks the owner's scanQueue under its lock.
 * Broadcasts that arrive after the owner or its WifiManager is cleared are ignored.
 */
package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.draradex.locationengine.lib.models.data.Metadata;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

final class WifiScanResultReceiver extends BroadcastReceiver {

    WifiScanResultReceiver(WifiScanDataService owner) {
        this.owner = owner;
    }

    /**
     * Set at construction and not cleared by the owner's onRelease, so the WifiManager check below
     * is what stops late broadcasts.
     */
    WifiScanDataService owner;

    @Override
    public final void onReceive(Context context, Intent intent) {
        WifiScanDataService dataService = this.owner;
        WifiManager wifiManager = dataService != null ? dataService.wifiManager : null;

        if (dataService != null && wifiManager != null)
        {
            List<ScanResult> list = wifiManager.getScanResults();
            int count = list != null ? list.size() : 0;
            if (count > 0) {
                // Sized to the result count so the list does not grow while it is filled.
                ArrayList<Metadata> metadata = new ArrayList<Metadata>(count);

                for (int i = 0; i < count; i++) {
                    ScanResult scanResult = list.get(i);
                    Metadata m = new Metadata();

                    // Same mapping as the wake-up receiver: SSID, BSSID, level and frequency go
                    // into name, description, startCode and endCode.
                    m.name = scanResult.SSID;
                    m.description = scanResult.BSSID;
                    m.startCode = scanResult.level;
                    m.endCode = scanResult.frequency;
                    m.createdAt = TimeUtil.currentTime();
                    metadata.add(m);
                }

                Queue scanQueue = dataService.scanQueue;
                if (scanQueue != null) {
                    // Each step is guarded on its own, so a failing element is logged and the walk
                    // continues.
                    synchronized (scanQueue) {
                        Iterator it = scanQueue.iterator();
                        while (it.hasNext()) {
                            try {
                                it.next();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                ErrorLogger.logError("WifiScanDataService", ex);
                            }
                        }
                    }
                }
            }
        }
    }
}
