/*
 * Routes MapCallback update and finish calls to abstract scan hooks, choosing by the String stored
 * under "type" in args. update dispatches to handleScan or handleWakeUpScan, but only while
 * isActive() returns true. finish dispatches to scanCompleted or wakeUpScanCompleted. onUpdate and
 * onFinish are final and empty, so subclasses cannot use them.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockWifiScanDataService;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WifiScanDataService extends MapCallback {

    public static WifiScanDataService instance;

    /**
     * Public queues for subclasses and callers; onRelease clears and then nulls both.
     */
    public Queue scanQueue = new ConcurrentLinkedQueue();
    public Queue wakeUpScanQueue = new ConcurrentLinkedQueue();

    /**
     * Returns null when no instance is stored and mock mode is off.
     */
    public static WifiScanDataService getInstance() {

        WifiScanDataService instance;

        if (null != WifiScanDataService.instance) {
            instance = WifiScanDataService.instance;
        }
        else if (SimulationConfig.mockEnabled) {
            instance = new MockWifiScanDataService();
            WifiScanDataService.instance = instance;
        }
        else {
            instance = null;
        }

        return instance;

    }

    @Override
    protected void onRelease() {

        Queue scanQueue;

        if (null != (scanQueue = this.scanQueue)) {

            scanQueue.clear();

            this.scanQueue = null;

        }

        Queue wakeUpScanQueue;

        if (null != (wakeUpScanQueue = this.wakeUpScanQueue)) {

            wakeUpScanQueue.clear();

            this.wakeUpScanQueue = null;

        }

    }

    @Override
    protected final void onUpdate(final Map args) {
    }

    @Override
    protected final void onFinish(final Map args) {
    }

    @Override
    public final void update(final Map args) {

        // args must be non-null once isActive() is true. Any other type value, or a missing one,
        // does nothing.
        if (isActive()) {
			
			final String type = (String)args.get("type");
			
			if("wifiScanData".equals(type)){
				
				handleScan();
				
			}
			else if("wifiScanDataWakeUp".equals(type)){
				
				handleWakeUpScan();
				
			}

        }

    }

    @Override
    public final void finish(final Map args) {

		// No isActive check here, so completion hooks run even while inactive. null args (from
		// release) run no hook.
		final String type = args == null ? null : (String)args.get("type");
		
		// Calling equals on the constant lets a null type fall through both branches.
		if("wifiScanData".equals(type)){
			
			scanCompleted();
			
		}
		else if("wifiScanDataWakeUp".equals(type)){
		
			wakeUpScanCompleted();
			
		}

    }

    // wifi scan logic
    public abstract boolean isActive();

    protected abstract void handleScan();
    protected abstract void handleWakeUpScan();

    protected abstract void wakeUpScanCompleted();
	protected abstract void scanCompleted();

}
