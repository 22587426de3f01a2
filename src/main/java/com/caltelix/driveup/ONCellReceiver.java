package com.caltelix.driveup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*Broadcast reciever to receive broadcast intent when the cell power is on.
 * Starts background service.
 * */
public class ONCellReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Start service
		try{
			System.out.println("**************Inside Cell Power Reveiver");
			// Skips starting when CellService.service is already set, so repeated power broadcasts
			// do not resend start commands.
			if(CellService.service==null){
				Intent startServiceIntent = new Intent(context, CellService.class);
				context.startService(startServiceIntent);
			}
		}catch(Exception ez){
			ExceptionTracker.log(ez);
		}
	}

}
