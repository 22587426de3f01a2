/*
 * When a connectivity broadcast arrives while CellService.needToDoPolicy is set, checks the active
 * network. If it is connected, it sets CellService.policyLoops from updateFrequency and alarmRate
 * so the policy runs on the next alarm loop. Any exception is passed to ExceptionTracker.
 */
package com.caltelix.driveup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    try
	    {
	    	if (CellService.needToDoPolicy)
	    	{
	    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		        if (activeNetInfo != null)
		        {  
		        	if (activeNetInfo.isConnected() && CellService.needToDoPolicy)
		        	{
		        		if (CellService.service != null)
		        			CellService.GeneralInfo("Network is connecting... do policy now");
		        		
		        		// Force the policy to run on the next alarm loop
		                CellService.policyLoops = (int) (CellService.updateFrequency*(60000/(double)CellService.alarmRate));
		        	}
		        }
	    	}
	    }
	    catch (Exception e)
		 {
		  ExceptionTracker.log(e);
		 }
	}

	
}
