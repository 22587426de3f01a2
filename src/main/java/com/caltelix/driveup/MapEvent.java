/*
 * Holds one trip event parsed from strings: a timestamp, a type code, a location and a subtype
 * code, which MapActivity uses to choose markers, titles and speeding lines.
 */
package com.caltelix.driveup;

public class MapEvent {
	
	public MapEvent(String type, String time, String lat, String lon, String specType){
		// Parsing stops at the first failure, which is logged. A bad time, type or coordinate
		// leaves loc null, which the map skips; a bad specType alone keeps loc but leaves specType
		// 0.
		try{
		timestamp = Long.parseLong(time);
		this.type = Integer.parseInt(type);
		loc = new location(Double.parseDouble(lat),Double.parseDouble(lon));
		this.specType = Integer.parseInt(specType);
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	public String toString(){
		return timestamp + " " + type + " " + (loc == null ? "null null" : loc.latitude + " " + loc.longitude) + " " + specType;
	}
	
	public long timestamp;
	public int type;
	public location loc;
	public int specType;
	
	final static int EVENT_TYPE_BRAKING = 1;
	/**
	 * Braking subtypes reuse small numbers that are also event types, but they are compared only
	 * with specType.
	 */
	final static int BRAKING_TYPE_MILD = 1;
	final static int BRAKING_TYPE_MODERATE = 2;
	final static int BRAKING_TYPE_SEVERE = 3;
	final static int EVENT_TYPE_SPEEDING = 5;
	final static int EVENT_TYPE_OUTGOING_CALL = 6;
	final static int EVENT_TYPE_INCOMING_CALL = 7;
	final static int EVENT_TYPE_RAPID_ACCELERATION = 10;
	final static int EVENT_TYPE_HARD_RIGHT_CORNERING = 9;
	final static int EVENT_TYPE_HARD_LEFT_CORNERING = 8;
	final static int EVENT_TYPE_AGGRESSIVE_MANEUVER = 11;
	final static int EVENT_TYPE_TRIP_START = 15;
}
