package com.draradex.locationengine.apklib.data;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

/**
 * Receives locations from the passive location provider.
 * 
 */
final class PassiveLocationListener implements LocationListener {

	//reference to the owner of this instance
	PassiveLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	PassiveLocationListener(PassiveLocationSource owner) {
		// owner becomes null when the source is destroyed. Later callbacks are then ignored.
		this.owner = owner;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		
		//save a reference to the owner of this instance
		PassiveLocationSource owner = this.owner;
		
		if (owner != null && location != null) {
			
			long currentTime = TimeUtil.currentTime();
			
			// Only GPS fixes set or use the offset. Fixes from other providers keep their own
			// time.
			boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
			
			//see if the time off set has been established
			if (isGps && owner.timeOffset == Long.MIN_VALUE) {
				//get the delta between the system time and the gps time
				owner.timeOffset = currentTime - location.getTime();
			}
			
			// Example: the first GPS fix has time 5,000 at system time 5,300, giving an offset of
			// 300. A later GPS fix at 6,000 is stamped 6,300. A network fix at 6,000 stays 6,000.
			Position position = new Position();
			
			if (isGps) {
				//convert gps sample time to system reported time
				position.timestamp = location.getTime() + owner.timeOffset;
			}
			else {
				//take whatever is provided
				position.timestamp = location.getTime();
			}
			
			// lastUpdate is computed below as the system time minus the final timestamp. x holds
			// latitude and y holds longitude.
			position.sensorType = ProviderNames.providerCode(location.getProvider());
	        position.x = location.getLatitude();
	        position.y = location.getLongitude();
	        position.altitude = location.getAltitude();
	        position.speed = location.getSpeed();
	        position.heading = location.getBearing();
	        position.accuracy = location.getAccuracy();
	        //calculate the time difference between reporting and the actual time of the sample
	        position.lastUpdate = currentTime - position.timestamp;
	        
	        new StringBuilder("passive sample received = ").append(position.timestamp).append(", ")
	        		.append(ProviderNames.providerName(position.sensorType)).append(", ").append(position.x).append(", ")
	        		.append(position.y).append(", ").append(position.altitude).append(", ").append(position.speed).append(", ").append(position.heading)
	        		.append(", ").append(position.accuracy).append(", ").append(position.lastUpdate);
			
	        //broadcast new location
	        PassiveLocationSource.broadcastPassiveLocation(owner, position);
	        
		}
		
	}

	/**
	 * Provider state callbacks are ignored.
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
