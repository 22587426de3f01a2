/*
 * Converts an engine Position into an Android Location, copying coordinates, altitude, motion,
 * accuracy, time and string attributes.
 */
package com.draradex.locationengine.apklib.util;

import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.lib.models.data.Position;

import java.util.Map;

public final class LocationConverter {
	public static Location toLocation(Position position) {
	    Location location = new Location("EngineLocation");
	    // Position x becomes the latitude and y the longitude.
	    location.setLatitude(position.x);
	    location.setLongitude(position.y);
	    location.setAltitude(position.altitude);
	    // Speed, heading and accuracy are narrowed to float because the Location setters take
	    // float.
	    location.setSpeed((float)position.speed);
	    location.setBearing((float)position.heading);
	    location.setAccuracy((float)position.accuracy);
	    location.setTime(position.timestamp);
	    Map<String, String> map = position.attributes;
	    // Extras are set only when attributes exist, so a null map leaves the Location without
	    // extras.
	    if (map != null) {
	    	Bundle bundle = new Bundle();
	    	for (String k : map.keySet()) {
	    		bundle.putString(k, map.get(k));
	    	}
	        location.setExtras(bundle);
	    }
	    return location;
	}
}
