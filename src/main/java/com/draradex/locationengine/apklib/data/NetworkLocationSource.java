package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.draradex.locationengine.lib.data.NetworkLocationDataService;

import java.util.Map;

/**
 * Wraps communications with the network location provider.
 * 
 */
public final class NetworkLocationSource extends NetworkLocationDataService {

	//reference to the application context
    Context context;

	//object that manages location providers
    LocationManager locationManager;
    
    //Holds a location listener for the network provider.
    NetworkLocationListener listener;
    
	//Holds a handler for iterative network updates.
    Handler handler;
	
    /**
     * Creates a new instance of this class.
     */
	public NetworkLocationSource(Context context) {
		
		//save a reference to the application context
		this.context = context;
		
		//save a reference to the location manager
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		//create a new instance of a location listener
		this.listener = new NetworkLocationListener(this);
		
		//create a new instane of an update handler
		this.handler = new NetworkUpdateHandler(this);
		
	}

	/**
	 * Unlike the GPS source, no time offset is reset here. The request goes through the handler so
	 * it runs on the looper of the constructing thread.
	 */
	@Override
	protected final void onUpdate(Map parameters) {
		
		//get the handler for sending updates
		Handler handler = this.handler;
		 
		if (handler != null) {
			//start receiving new network samples
		    handler.sendEmptyMessage(0);
		}
		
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
		NetworkLocationListener listener = this.listener;
		
		if (locationManager != null && listener != null) {
			locationManager.removeUpdates(listener);
		}
		
	}

	/**
	 * Removing all handler messages drops a pending start. Clearing the listener's owner makes
	 * later fixes do nothing.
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
