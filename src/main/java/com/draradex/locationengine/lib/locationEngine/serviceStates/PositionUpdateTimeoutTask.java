package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.models.data.LocationSource;
import com.draradex.locationengine.lib.models.data.Position;

/**
 * Ends a GPS or network request that has run past its timeout.
 */
final class PositionUpdateTimeoutTask implements Runnable {

	final GeofenceServiceState service;

	PositionUpdateTimeoutTask(GeofenceServiceState service) {

		this.service = service;
	}

	@Override
	public final void run() {

		int currentState = this.service.currentState;

		// only while location data updates are running
		if (currentState != 0) {

			// cancel the gps or network location updates
			this.service.cancelLocationUpdates();

			// finish the filtering with the best location received so far
			if (currentState == LocationSource.NETWORK) {

				// The count is set to the limit and null is passed, so the handler skips the new
				// fix and decides with the best one so far.
				this.service.networkFilterCount = GeofenceServiceState.NETWORK_FIX_ATTEMPTS;
				this.service.onNetworkLocation((Position) null);

			} else if (currentState == LocationSource.GPS) {

				this.service.gpsFilterCount = GeofenceServiceState.FILTER_LIMIT;
				this.service.onLocationBroadcast((Position) null);
			}

		}
	}
}
