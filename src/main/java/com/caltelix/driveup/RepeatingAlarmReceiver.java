/*
 * Runs on each repeating-alarm tick and restarts CellService if its static instance is gone.
 * Otherwise it advances the loop counters, rechecks permissions, clears the emergency flag once
 * the phone is idle, and runs the policy after enough ticks. Each step has its own try block, so
 * one failure does not skip the steps after it.
 */
package com.caltelix.driveup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class RepeatingAlarmReceiver extends BroadcastReceiver
{
	   
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		System.out.println("Tick Tock");
		
		try {
				
				if (CellService.service==null)
				{
					System.out.println("******Restarting Service");
					Intent intentMain = new Intent(context, CellService.class);
	                context.startService(intentMain);
				}
				else if (CellService.service!=null)
				{
					CellService.debugLoops++;
					CellService.policyLoops++;
					
					try
					{
						CellService.service.checkPermissions(false);
					}catch( Exception ez ) {
						ExceptionTracker.log(ez);
					}
					
					try
					{
						// The flag is cleared only when no call is ringing or active.
						if (CellService.service.triggeredEmergency==1 &&  CellService.service.phone.getCallState()==TelephonyManager.CALL_STATE_IDLE ) {
							  CellService.service.triggeredEmergency=0;
						}
					}catch( Exception ez ) {
						ExceptionTracker.log(ez);
					}		

					try
					{
						// The tick threshold is updateFrequency × 60000 / alarmRate, so
						// updateFrequency 5 with alarmRate 30000 gives 10, and the policy runs
						// once policyLoops exceeds 10.
						if ((CellService.policyLoops)>(((double)CellService.updateFrequency)*(60000.0/(double)CellService.alarmRate)))
							CellService.service.DoPolicyNow();
					}catch( Exception ez ) {
						ExceptionTracker.log(ez);
					}
				
					// commLoops is reset on every tick in which the service exists.
					CellService.commLoops=0;
				}
		} 
		catch( Exception e ) {
			ExceptionTracker.log(e);
			System.out.println("Exception in repeating alarm");
		}	       
	}

}
