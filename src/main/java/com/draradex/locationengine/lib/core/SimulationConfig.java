/*
 * Static simulation settings: three named preset geofences and public mutable fields for the mock
 * simulator. The array reference is final, but its elements and every other field here can still
 * be changed by any caller.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.models.data.Geofence;

/**
 * configuration parameters for simulation
 */
public final class SimulationConfig {
	// preset geofence locations
	public static final Geofence[] PRESET_GEOFENCES = new Geofence[]{
			new Geofence("HOME", 33.171938, -117.262199, 50),
			new Geofence("OFFICE", 33.023185, -117.283370, 100),
			new Geofence("PARENTS", 33.868645, -118.112617, 50)
	};
	// mock simulation settings
	public static boolean mockEnabled = false;                   // enable/disable mock simulator
	public static long updateIntervalMs = 3000;
	public static long sensorIntervalMs = 3000;
	public static String mockDataPath = "/mockSensorData/choreographed/tester002_LG_Nexus_5_Black.json";
	public static long startTime = 0;
	public static double minAccuracy = 10.0;
}
