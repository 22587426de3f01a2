package com.draradex.locationengine.lib.detectionLogic.termination;

import com.draradex.locationengine.lib.data.WakeLockDataService;

/**
 * Timer task that re-runs the location source check for its owner detector.
 */
final class StationaryCheckTask implements Runnable {

	final StationaryEndDetector owner;
	
	StationaryCheckTask(StationaryEndDetector owner) {
		
		this.owner = owner;
	}

	@Override
	public final void run() {
		
		final WakeLockDataService tracer = owner.tracer;

		if (tracer == null) {
			
			return;
		}
		
		// acquire wakelock
		tracer.acquire(StationaryEndDetector.CONTEXT_ID);

		// Acquires the wakelock before the check, since checkLocationSources only releases it when
		// no source is usable.
		owner.checkLocationSources();
	}
}
