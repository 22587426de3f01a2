package com.draradex.locationengine.apklib.data;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ProviderNames;

/**
 * Receives locations from the GPS hardware.
 * 
 */
final class SimpleGpsLocationListener implements LocationListener {

	//reference to the owner of this instance
	SimpleGpsLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	SimpleGpsLocationListener(SimpleGpsLocationSource owner) {
		// owner becomes null when the source is destroyed. Later callbacks are then ignored.
		this.owner = owner;
	}
	
	@Override
	public final void onLocationChanged(Location location) {

		//save a reference to the owner of this instance
		SimpleGpsLocationSource owner = this.owner;
		
		if (owner != null && location != null) {
			
			Position position = new Position();
			// The raw provider time is kept with no offset, and lastUpdate is left unset. Fixes go
			// out as ground truth, not as ordinary locations.
			position.timestamp = location.getTime();
			position.sensorType = ProviderNames.providerCode(location.getProvider());
	        position.x = location.getLatitude();
	        position.y = location.getLongitude();
	        position.altitude = location.getAltitude();
	        position.speed = location.getSpeed();
	        position.heading = location.getBearing();
	        position.accuracy = location.getAccuracy();
	        //broadcast new location to listeners
	        owner.broadcastGroundTruth(position);
			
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
