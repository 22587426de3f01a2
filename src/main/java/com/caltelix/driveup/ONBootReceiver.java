package com.caltelix.driveup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * Receiver for boot complete with broadcast intent
 *  Starts the background services when boot is complete.
 */
public class ONBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// START SERVICE
		try{
			// Unlike the other receivers, this one always calls startService. A running service
			// just receives another start command.
			Intent startServiceIntent = new Intent(context, CellService.class);
			context.startService(startServiceIntent);


		}catch(Exception e){
			ExceptionTracker.log(e);
		}

	}

}
