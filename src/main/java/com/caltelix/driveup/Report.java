/*
 * A plain holder of device, trip and cache state in package-private fields, with no methods. The
 * inner Data class repeats the same fields and adds barsSinceCommunication, which the outer class
 * lacks. Fields without initializers start at Java's defaults, 0 for numbers and null for strings.
 */
package com.caltelix.driveup;

public class Report
{			
	/**
	 * Data is a non-static inner class, so it can only be created from an existing Report, for
	 * example report.new Data().
	 */
	public class Data
	{
	/**
	 * None of Data's fields are initialized, so every int and long starts at 0 and every String at
	 * null.
	 */
	int freshInstall;
	long lastUpTime;
	long totalUpTime;
	String addy;
	String idletime;
	
	int connectionChoice;
	int pushRunning;
	
	String myTimeZone;
	String timestampApp;
	String imei;
	
	String timezone2;
	
	int maxSpeed;
	int triggeredDisable;
	int triggeredBluetooth;
	int triggeredPerm;
	String cacheAccel;
	String cacheBraking;
	String cacheIdle;
	String cacheCalls;
	String cacheSMS;
	String cacheResets;
	String cacheoutbound;
	String cache911;
	String cacheTrips;
	String cacheGPS;
	String detailSpeeds;
	String trueTripReport;
	String carVIN;
	String cacheVin;
	String encryptid;
	/**
	 * This counter exists only in Data, so code that copies between Data and Report must skip it.
	 */
	int barsSinceCommunication;
	String overrideCache;
	String savedVariable;
	String milleage;
	String cacheViolations;
	int scansWithNoFound;
	String movingTimes;
	String c2dm;
	String cacheUnknown;
	int blockedCalls;
	int blockCount;
	int appLoops;
	String heartHash;
	String savedHash;
	int installedNewVersion;
	int numDeviceShown;
	int numBulkDevices;
	String bbdevices;
	int oldMethod;
	int mightHCICount;
	int legacyFirstPass;
	int usedFastRelease;
	int errorFastReleaseCount;
	String fastReleases;
	int gpsOn;
	}
	
	/**
	 * These outer fields mirror Data field for field, apart from barsSinceCommunication.
	 */
	int freshInstall;
	long lastUpTime;
	long totalUpTime;
	String addy;
	String idletime;
	
	int connectionChoice;
	int pushRunning;
	
	String myTimeZone;
	String timestampApp;
	String imei;
	
	String timezone2;
	
	/**
	 * The explicit zeros here match Java's default, so these four counters start the same as
	 * Data's.
	 */
	int maxSpeed = 0;
	int triggeredDisable = 0;
	int triggeredBluetooth = 0;
	int triggeredPerm = 0;
	String cacheAccel;
	String cacheBraking;
	String cacheIdle;
	String cacheCalls;
	String cacheSMS;
	String cacheResets;
	String cacheoutbound;
	String cache911;
	String cacheTrips;
	String cacheGPS;
	String detailSpeeds;
	String trueTripReport;
	String carVIN;
	String cacheVin;
	String encryptid;
	String overrideCache;
	String savedVariable;
	String milleage;
	String cacheViolations;
	int scansWithNoFound;
	String movingTimes;
	String c2dm;
	String cacheUnknown;
	int blockedCalls;
	int blockCount;
	int appLoops;
	String heartHash;
	String savedHash;
	int installedNewVersion;
	int numDeviceShown;
	int numBulkDevices;
	String bbdevices;
	int oldMethod;
	int mightHCICount;
	int legacyFirstPass;
	int usedFastRelease;
	int errorFastReleaseCount;
	String fastReleases;
	/**
	 * Stored as an int rather than a boolean, like the other flag-style fields here.
	 */
	int gpsOn;
	
}
