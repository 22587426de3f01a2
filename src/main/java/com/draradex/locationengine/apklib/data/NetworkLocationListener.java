package com.draradex.locationengine.apklib.data;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

/**
 * Receives locations from the network location provider.
 * 
 */
final class NetworkLocationListener implements LocationListener {

	//reference to the owner of this instance
	NetworkLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	NetworkLocationListener(NetworkLocationSource owner) {
		// owner becomes null when the source is destroyed. Later callbacks are then ignored.
		this.owner = owner;
	}
	
	@Override
	public final void onLocationChanged(Location location) {
		
		//save a reference to the owner of this instance
		NetworkLocationSource owner = this.owner;
		
		if (owner != null && location != null) {
			Position position = new Position();
			// The provider time is used as is, with no offset. lastUpdate therefore includes any
			// clock difference. Example: system time 10,000 and fix time 9,200 give 800.
			position.timestamp = location.getTime();
			position.sensorType = ProviderNames.providerCode(location.getProvider());
	        position.x = location.getLatitude();
	        position.y = location.getLongitude();
	        position.altitude = location.getAltitude();
	        position.speed = location.getSpeed();
	        position.heading = location.getBearing();
	        position.accuracy = location.getAccuracy();
	        //calculate the time difference since the location was obtained
	        position.lastUpdate = TimeUtil.currentTime() - position.timestamp;
	        new StringBuilder("network sample received = ").append(position.timestamp).append(", ")
	        		.append(ProviderNames.providerName(position.sensorType)).append(", ").append(position.x).append(", ")
	        		.append(position.y).append(", ").append(position.altitude).append(", ").append(position.speed).append(", ").append(position.heading)
	        		.append(", ").append(position.accuracy).append(", ").append(position.lastUpdate);
	        //broadcast new location to listeners
	        owner.broadcastNetworkLocation(position);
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
