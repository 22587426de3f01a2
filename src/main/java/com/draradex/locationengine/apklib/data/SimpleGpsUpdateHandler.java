package com.draradex.locationengine.apklib.data;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

/**
 * Starts gps updates when it receives a message.
 * 
 */
final class SimpleGpsUpdateHandler extends Handler {

	//reference to the gps monitor
	final SimpleGpsLocationSource owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	SimpleGpsUpdateHandler(SimpleGpsLocationSource owner) {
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
		SimpleGpsLocationListener listener = this.owner.listener;
		
		if (locationManager != null && listener != null) {
			// A minimum time of 0 ms and a minimum distance of 0 m request every GPS fix. If
			// destroy() has already run, nothing is requested.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, listener);
		}
    }
    
}
