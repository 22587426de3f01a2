package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

/**
 * Wraps communications with the passive location provider.
 * 
 */
public final class PassiveLocationSource extends PassiveLocationDataService {

	//reference to the application context
    Context context;

	//object that manages location providers
    LocationManager locationManager;
    
    //holds the delta between the gps reported time and the system reported one
    long timeOffset;
    
    //Holds a location listener for the passive provider.
    PassiveLocationListener listener;
    
	//Holds a handler for iterative passive updates.
    Handler handler;
	
    /**
     * Creates a new instance of this class.
     */
	public PassiveLocationSource(Context context) {
		
		//save a reference to the application context
		this.context = context;
		
		//save a reference to the location manager
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		//create a new instance of a location listener
		this.listener = new PassiveLocationListener(this);
		
		//create a new instane of an update handler
		this.handler = new PassiveUpdateHandler(this);
		
	}

	/**
	 * Broadcasts the specified passive location to the registered listeners.
	 */
	static void broadcastPassiveLocation(PassiveLocationSource source, Position position) {
		
		new StringBuilder("broadcasting passive location data=").append(position.x).append(",").append(position.y);
		
		// Listeners are called while holding the queue's lock. Other code that locks the same
		// queue waits until every listener has returned.
		Queue listeners = source.listeners;
		
		if (listeners != null) {
			
			synchronized (listeners) {
				
				Iterator iter = listeners.iterator();
				
				while (iter.hasNext()) {
					
					// Each listener's exception is caught separately, so one failing listener does
					// not stop delivery to the rest.
					try {
						
						com.draradex.locationengine.lib.data.PassiveLocationListener listener = (com.draradex.locationengine.lib.data.PassiveLocationListener) iter.next();
						StringBuilder text = new StringBuilder();
						text.append("broadcasting to ").append(listener.getClass().getName());
						
						listener.onPassiveLocation(position);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						ErrorLogger.logError("PassiveLocationDataService", ex);
					}
					
				}
				
			}
			
		}
		
	}

	/**
	 * The offset is reset so the first GPS fix seen after each start sets it again.
	 */
	@Override
	protected final void onUpdate(Map parameters) {
		
		//get the handler for sending updates
		Handler handler = this.handler;
		 
		if (handler != null) {
			
			//set the offset between the system reported time and the gps reported time
			this.timeOffset = Long.MIN_VALUE;
			
			//start receiving new passive samples
		    handler.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * The listener registration and any pending start are removed. The handler and listener are
	 * kept for a later start.
	 */
	@Override
	protected final void onFinish(Map parameters) {
		
		//get the location manager
		LocationManager locationManager = this.locationManager;
		
		//get the location listener
		PassiveLocationListener listener = this.listener;
		
		//drop a start message that has not been handled yet
		Handler handler = this.handler;
		
		if (handler != null) {
			handler.removeMessages(0);
		}
		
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
