/*
 * Factory used by PersistentLocationEngine. Each createCore call builds a new GeofenceSensorCore
 * bound to the requesting engine, which keeps the core and later releases it.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.detectionLogic.sensorCore.GeofenceSensorCore;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCore;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;

final class DefaultSensorCoreFactory implements SensorCoreFactory
{
	@Override
	public final SensorCore createCore(LocationEngineCore owner)
	{
		return new GeofenceSensorCore(owner);
	}
}
