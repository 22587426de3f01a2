package com.caltelix.driveup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 *  A broadcast receiver for outgoing calls, that starts the background service if it is not running.
 */

public class NewOutgoingReceiver extends BroadcastReceiver {

	/**
	 * Starts CellService on any broadcast it receives, but only when CellService.service is null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			System.out.println("**************Call");
			if(CellService.service==null){
				Intent detects = new Intent(context,CellService.class);
				context.startService(detects);
			}

		}catch (Exception e) {
			try{
				ExceptionTracker.log(e);
			}catch(Exception ez){
				ExceptionTracker.log(ez);
			}
		}
	}

}
