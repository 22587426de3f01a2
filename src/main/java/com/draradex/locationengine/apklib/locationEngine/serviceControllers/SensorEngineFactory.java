/*
 * Creates the sensor core for the activity controller's LocationEngineCore: each createCore call
 * returns a new ActivitySensorCore bound to the engine passed in.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import com.draradex.locationengine.lib.detectionLogic.sensorCore.ActivitySensorCore;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCore;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;

final class SensorEngineFactory implements SensorCoreFactory
{
	@Override
	public final SensorCore createCore(LocationEngineCore engine)
	{
		return new ActivitySensorCore(engine);
	}
}
