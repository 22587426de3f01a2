/*
 * Runs after the delay set by scheduleGeofenceUpdate, reacquiring the wake lock that method
 * released and calling pause(), as onUpdate does.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.data.WakeLockDataService;

final class GeofencerUpdateTask implements Runnable {

	final GeofenceServiceState service;

	GeofencerUpdateTask(GeofenceServiceState service) {

		this.service = service;
	}


	@Override
	public final void run() {

		WakeLockDataService serviceLock = this.service.serviceLock;

		// onRelease nulls serviceLock, so a run after release does nothing.
		if (serviceLock != null) {

			serviceLock.acquire("LocationEngineGeofenceService");
			this.service.pause();
		}
	}

}
