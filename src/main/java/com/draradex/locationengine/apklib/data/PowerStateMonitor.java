package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.draradex.locationengine.lib.data.BatteryDataService;

import java.util.Map;

/**
 * Monitors the power state of the device.
 * 
 */
public final class PowerStateMonitor extends BatteryDataService {

	//reference to the application context
    Context context;
	
    //reference to the battery manager
    BatteryManager batteryManager;
    
    //receiver for power connected events
	PowerReceiver connectedReceiver;
    
    //receiver for power disconnected events
	PowerReceiver disconnectedReceiver;
    
	/**
	 * Creates a new instance of this class.
	 */
	public PowerStateMonitor(Context context) {
		
		//save a reference to the application context
		this.context = context;
		
		//save a reference to the battery manager
		this.batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		
	}
	
	/**
	 * Each receiver carries a fixed connected flag. The charging state therefore comes from which
	 * action fired, not from the intent contents.
	 */
	@Override
	protected final void onUpdate(Map parameters) {

		//save a reference to the application context
		Context context = this.context;
		
		if (context != null) {
	
			this.connectedReceiver = new PowerReceiver(this, true);
			context.registerReceiver(this.connectedReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			
			this.disconnectedReceiver = new PowerReceiver(this, false);
			context.registerReceiver(this.disconnectedReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
			
		}
			
	}

	/**
	 * Clearing owner after unregistering makes any broadcast already in flight do nothing.
	 */
	@Override
	protected final void onFinish(Map parameters) {

		//save a reference to the application context
		Context context = this.context;
		
		if (context != null) {
				
			if (this.connectedReceiver != null) {
				context.unregisterReceiver(this.connectedReceiver);
				this.connectedReceiver.owner = null;
				this.connectedReceiver = null;
			}
				
			if (this.disconnectedReceiver != null) {
				context.unregisterReceiver(this.disconnectedReceiver);
				this.disconnectedReceiver.owner = null;
				this.disconnectedReceiver = null;
			}
			
		}
		
	}
	
	/**
	 * Gets the current state of the device battery.
	 */
	@Override
	protected final boolean readBatteryState() {

		boolean state = false;
		
		//save a reference to the application context
		Context context = this.context;
		
		if (context != null) {
			
			// Registering a null receiver for the sticky battery broadcast returns the last
			// battery intent without subscribing to future ones.
			Intent batteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			// A missing status gives -1, which counts as not charging. Both charging and full
			// count as powered.
			int status = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			state = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
		 
		}
			
        return state;

	}

	/**
	 * The receivers are unregistered only while the context is still set, but owner is cleared
	 * either way. The context is cleared last because unregistering needs it.
	 */
	@Override
    protected final void onRelease() {
        super.onRelease();
    	
        this.batteryManager = null;
        
        if (this.disconnectedReceiver != null) {
        	
    		Context context = this.context;
    		
    		if (context != null) {
    			context.unregisterReceiver(this.disconnectedReceiver);
    		}
    		
    		this.disconnectedReceiver.owner = null;
    		this.disconnectedReceiver = null;
        }
        
        if (this.connectedReceiver != null) {
        	
    		Context context = this.context;
    		
    		if (context != null) {
    			context.unregisterReceiver(this.connectedReceiver);
    		}
    		
    		this.connectedReceiver.owner = null;
    		this.connectedReceiver = null;
        }
        
        this.context = null;
    }

}
