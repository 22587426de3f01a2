package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.models.data.LocationSource;

import java.util.Map;

/**
 * Wraps communications with the GPS hardware.
 * 
 */
public final class GpsLocationSource extends LocationDataService {

	//reference to the application context
    Context context;

	//object that manages gps hardware
    LocationManager locationManager;
    
    //holds the delta between the gps reported time and the system reported one
    long timeOffset;
    
    //Holds a location listener for the gps hardware.
    GpsLocationListener listener;
    
	//Holds a handler for iterative gps updates.
    Handler handler;
	
    /**
     * Creates a new instance of this class.
     */
	public GpsLocationSource(Context context) {
		
		//save a reference to the application context
		this.context = context;
		
		//save a reference to the location manager
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		//create a new instance of a location listener
		this.listener = new GpsLocationListener(this);
		
		//create a new instane of an update handler
		this.handler = new GpsUpdateHandler(this);
		
	}

	/**
	 * Long.MIN_VALUE marks the offset as unset, so the first fix after each start sets it again.
	 * The request goes through the handler so it runs on the looper of the thread that built this
	 * source.
	 */
	@Override
	protected final void onUpdate(Map parameters) {
		
		//get the handler for sending updates
		Handler handler = this.handler;
		 
		if (handler != null) {
			//set the offset between the system reported time and the gps reported time
			this.timeOffset = Long.MIN_VALUE;
			//start receiving new gps samples
		    handler.sendEmptyMessage(0);
		}
		
	}

	/**
	 * Maps LocationSource constants to the platform providers. An unknown state, or a released
	 * manager, gives false.
	 */
	@Override
	public final boolean handleState(int state) {

		boolean handles = false;
		
		//save a reference to the location manager
		LocationManager locationManager = this.locationManager;
		
		if (locationManager != null) {
			
			switch (state) {
				case LocationSource.GPS:
					handles = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					break;
				case LocationSource.NETWORK:
					handles = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					break;
				case LocationSource.PASSIVE:
					handles = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
					break;
			}
			
		}
		
		return handles;
		
	}
	
	/**
	 * The listener registration and any pending start are removed. The handler and listener are
	 * kept for a later start.
	 */
	@Override
	protected final void onFinish(Map parameters) {
		
		//drop a start request that has not been handled yet
		if (this.handler != null) {
			this.handler.removeMessages(0);
		}
		
		//get the location manager
		LocationManager locationManager = this.locationManager;
		
		//get the location listener
		GpsLocationListener listener = this.listener;
		
		if (locationManager != null && listener != null) {
			locationManager.removeUpdates(listener);
		}
		
	}

	/**
	 * Removing all handler messages drops a start request that is still pending. Clearing the
	 * listener's owner makes fixes delivered afterwards do nothing.
	 */
	@Override
	protected final void onRelease() {
		super.onRelease();
		
		this.context = null;
		
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			this.handler = null;
		}
		
		if (this.listener != null) {
			this.listener.owner = null;
			this.listener = null;
		}
		
		this.locationManager = null;
		
	}
	
}
