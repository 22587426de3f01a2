/*
 * Runs Wi-Fi scans for the base scan service through two broadcast receivers for the scan-results
 * action. handleScan registers a WifiScanResultReceiver and starts a scan, and scanCompleted
 * unregisters it. handleWakeUpScan registers a WifiScanBroadcastReceiver without starting a scan,
 * so it sees results of scans started elsewhere, and wakeUpScanCompleted unregisters it. Each
 * receiver field is set while registered and cleared on unregister, which lets onRelease
 * unregister only receivers still held.
 */
package com.draradex.locationengine.apklib.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public final class WifiScanDataService extends com.draradex.locationengine.lib.data.WifiScanDataService {
    Context context;
    WifiManager wifiManager;

    WifiScanResultReceiver scanResultReceiver;
    /**
     * Receiver for wake-up scans, kept separate from scanResultReceiver so the two can be
     * registered and removed independently.
     */
    WifiScanBroadcastReceiver scanResultsReceiver;

    public WifiScanDataService(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isActive() {
        WifiManager wifiManager = this.wifiManager;
        // Scanning is possible if Wi-Fi is on or, from API 18, if the system allows scans with
        // Wi-Fi off; && binds tighter than ||, so the version check guards only
        // isScanAlwaysAvailable.
        return wifiManager != null && (wifiManager.isWifiEnabled() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable());
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // A receiver is unregistered only while a context remains, and its field is cleared either
        // way.
        if (this.scanResultReceiver != null) {
            if (this.context != null) {
                this.context.unregisterReceiver(scanResultReceiver);
            }
            this.scanResultReceiver = null;
        }
        if (this.scanResultsReceiver != null) {
            if (this.context != null) {
                this.context.unregisterReceiver(scanResultsReceiver);
            }
            this.scanResultsReceiver = null;
        }

        this.wifiManager = null;
        this.context = null;
    }

    @Override
    protected void handleScan() {
        // Locals guard against release clearing the fields during the call.
        Context context = this.context;
        WifiManager wifiManager = this.wifiManager;

        if (context != null && wifiManager != null)
        {
            WifiScanResultReceiver scanResultReceiver = this.scanResultReceiver;
            if (scanResultReceiver == null)
            {
                // A new receiver is made when none is held. scanCompleted unregisters it and clears
                // the field.
                this.scanResultReceiver = scanResultReceiver = new WifiScanResultReceiver(this);
            }

            // Registered before startScan so the results broadcast for this scan cannot arrive
            // before the receiver is in place.
            context.registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // If no scan starts, the receiver stays registered until scanCompleted or onRelease
            // removes it.
            wifiManager.startScan();
        }
    }

    @Override
    protected void handleWakeUpScan() {
        Context context = this.context;

        if (context != null) {
            WifiScanBroadcastReceiver scanResultsReceiver = this.scanResultsReceiver;
            if (scanResultsReceiver == null)
            {
                this.scanResultsReceiver = scanResultsReceiver = new WifiScanBroadcastReceiver(this);
            }

            // No scan is started here; the receiver waits for results of scans requested by other
            // apps or the system.
            context.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    protected void scanCompleted() {
        Context context = this.context;
        WifiScanResultReceiver scanResultReceiver = this.scanResultReceiver;

        if (context != null && scanResultReceiver != null)
        {
            // The field is cleared so release does not unregister the receiver a second time.
            context.unregisterReceiver(scanResultReceiver);
            this.scanResultReceiver = null;
        }
    }

    @Override
    protected void wakeUpScanCompleted() {
        Context context = this.context;
        WifiScanBroadcastReceiver scanResultsReceiver = this.scanResultsReceiver;

        if (context != null && scanResultsReceiver != null)
        {
            // Clearing the field keeps onRelease from unregistering it again.
            context.unregisterReceiver(scanResultsReceiver);
            this.scanResultsReceiver = null;
        }
    }
}
