package com.draradex.locationengine.apklib.data;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

/**
 * Starts passive location updates when it receives a message.
 * 
 */
final class PassiveUpdateHandler extends Handler {
	
	//reference to the passive monitor
	final PassiveLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	PassiveUpdateHandler(PassiveLocationSource owner) {
		// super() binds this handler to the looper of the constructing thread, so that thread must
		// have one.
		super();
		this.owner = owner;
	}
	
	@Override
    public final void handleMessage(Message msg) {
    	
		//save a reference to the location manager
		LocationManager locationManager = this.owner.locationManager;
		
		//get the location listener
		PassiveLocationListener listener = this.owner.listener;
		
		if (locationManager != null && listener != null) {
			// The passive provider only delivers fixes that other requests cause. It never turns
			// on a provider itself.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0F, listener);
		}
    }
    
}
