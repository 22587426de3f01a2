package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Monitors power events so it can determine when the device is charging versus not charging.
 * 
 */
final class PowerReceiver extends BroadcastReceiver {

	//property that indicates whether the device is being charged
	boolean connected;
	
	//reference to the owner of this class
	PowerStateMonitor owner;
	
	/**
	 * Creates a new instance of this class.
	 */
	PowerReceiver(PowerStateMonitor owner, boolean connected) {
		// connected is fixed at construction: true for the power-connected receiver, false for the
		// disconnected one.
		this.owner = owner;
		this.connected = connected;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		
		//save a reference to the power state monitor
		PowerStateMonitor owner = this.owner;
		
		// owner is null once the monitor has stopped or been destroyed, and the broadcast is then
		// ignored.
		if (owner != null) {
			new StringBuilder("onReceive:").append(this.connected);
			owner.updateState(this.connected);
		}
		
	}
	
}
