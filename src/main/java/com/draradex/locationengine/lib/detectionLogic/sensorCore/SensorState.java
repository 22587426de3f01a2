/*
 * Lists the phases a sensor core switches between while routing messages.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

public enum SensorState {
    ACTIVITY_STATE,
    GEOFENCE_ORBIT_STATE,
    GEOFENCE_STATE,
    STATIONARY_STATE
}
