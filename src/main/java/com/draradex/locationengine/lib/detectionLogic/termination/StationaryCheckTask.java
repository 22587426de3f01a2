/*
 * Scheduled callback for the detector's repeating location check: it acquires the detector's wake
 * lock and calls checkLocationSources, or does nothing once release() has nulled that wake lock.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.data.WakeLockDataService;

final class StationaryCheckTask implements Runnable {

	final StationaryEndDetector owner;
	
	StationaryCheckTask(StationaryEndDetector owner) {
		
		this.owner = owner;
	}

	@Override
	public final void run() {
		
		final WakeLockDataService wakeLock = owner.wakeLock;

		if (wakeLock == null) {
			
			return;
		}
		
		// acquire wakelock
		wakeLock.acquire(StationaryEndDetector.CONTEXT_ID);

		owner.checkLocationSources();
	}
}
