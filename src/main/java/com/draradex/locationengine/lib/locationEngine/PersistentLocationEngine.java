/*
 * LocationEngineCore built on the geofence sensor core, which also drives a GeofenceDataService.
 * Each update and finish reaches the geofence service first and the base class second, and release
 * clears the geofence service after the base release.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.util.PairListParser;

import java.util.List;
import java.util.Map;

public final class PersistentLocationEngine extends LocationEngineCore
{
	public PersistentLocationEngine(EngineProperties properties)
	{
		super(new DefaultSensorCoreFactory(), properties);
	}

	@Override
	protected final void onUpdate(Map data)
	{
		// check that we are still active
		GeofenceDataService dataProvider = this.dataStore;
		EngineProperties properties = this.properties;
		if (dataProvider != null && properties != null)
		{
			// if the process was killed, restore the pending ingress geofence keys
			final String pendingIngressGeofenceListString = properties.getProperty("ingressGeofenceKeys");
			// Pending ingress keys are restored only when the stored key list exists and
			// processKilled equals "1"; a null parse result is skipped.
			if (pendingIngressGeofenceListString != null && "1".equals(properties.getProperty("processKilled")))
			{
				final List pendingIngressGeofenceList = PairListParser.parsePairs(pendingIngressGeofenceListString);
				if (pendingIngressGeofenceList != null)
					data.put("ingressGeofenceKeys", pendingIngressGeofenceList);
			}

			dataProvider.update(data);
			super.onUpdate(data);
		}
	}

	@Override
	protected final void onFinish(Map data)
	{
		// check that we are still active
		GeofenceDataService dataProvider = this.dataStore;
		// Once onRelease clears dataStore, finishing does nothing, so the base shutdown and its
		// ShutdownListener are skipped too.
		if (dataProvider != null)
		{
			dataProvider.finish(data);
			super.onFinish(data);
		}
	}

	@Override
	protected final void onRelease()
	{
		super.onRelease();
		dataStore = null;
	}

	GeofenceDataService dataStore = GeofenceDataService.getInstance();
}
