package com.draradex.locationengine.apklib.data;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

/**
 * Receives locations from the GPS hardware.
 * 
 */
final class GpsLocationListener implements LocationListener {

	//reference to the owner of this instance
	GpsLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	GpsLocationListener(GpsLocationSource owner) {
		// owner becomes null when the source is destroyed. Later callbacks are then ignored.
		this.owner = owner;
	}
	
	@Override
	public final void onLocationChanged(Location location) {

		//save a reference to the owner of this instance
		GpsLocationSource owner = this.owner;
		
		if (owner != null && location != null) {
			
			// currentTime is read once so the offset and lastUpdate use the same instant. Example:
			// system time 1,000,500 and fix time 1,000,000 give an offset of 500. Every later fix
			// time is then shifted by 500.
			long currentTime = TimeUtil.currentTime();
			
			//see if the time off set has been established
			if (owner.timeOffset == Long.MIN_VALUE) {
				//get the delta between the system time and the gps time
				owner.timeOffset = currentTime - location.getTime();
			}
			
			// lastUpdate is the system time minus the shifted timestamp. For the fix that set the
			// offset, this is 0.
			Position position = new Position();
			
			//convert gps sample time to system reported time
			position.timestamp = location.getTime() + owner.timeOffset;
			
			// x holds latitude and y holds longitude.
			position.sensorType = ProviderNames.providerCode(location.getProvider());
	        position.x = location.getLatitude();
	        position.y = location.getLongitude();
	        position.altitude = location.getAltitude();
	        position.speed = location.getSpeed();
	        position.heading = location.getBearing();
	        position.accuracy = location.getAccuracy();
	        //calculate the time difference between reporting and the actual time of the sample
	        position.lastUpdate = currentTime - position.timestamp;
	        
	        new StringBuilder("gps sample received = ").append(position.timestamp).append(", ")
	        		.append(ProviderNames.providerName(position.sensorType)).append(", ").append(position.x).append(", ")
	        		.append(position.y).append(", ").append(position.altitude).append(", ").append(position.speed).append(", ").append(position.heading)
	        		.append(", ").append(position.accuracy).append(", ").append(position.lastUpdate);
	        //broadcast new location to listeners
	        owner.broadcastLocation(position);
			
		}
		
	}

	/**
	 * Provider callbacks are ignored. Availability is checked through handleState instead.
	 */
	@Override
	public final void onProviderDisabled(String provider) {
		
    }
    
    @Override
	public final void onProviderEnabled(String provider) {
		
    }
    
    @Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		
    }
	
}
