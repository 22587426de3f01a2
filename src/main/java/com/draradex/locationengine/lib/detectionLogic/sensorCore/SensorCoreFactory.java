/*
 * Declares one method that builds a SensorCore bound to a given engine.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;

public interface SensorCoreFactory {

    SensorCore createCore(LocationEngineCore locationEngineCore);
}
