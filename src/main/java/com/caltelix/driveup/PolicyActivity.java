/*
 * An activity that, while it is in the foreground, publishes itself in the static policyActivity
 * and asks CellService to run the policy. Other code reports the outcome through the static
 * policyDone and policyFail methods, which close the screen or retry. onPause clears the static
 * reference, so doingPolicy() is true only between resume and pause.
 */
package com.caltelix.driveup;

import android.app.Activity;

public class PolicyActivity extends Activity 
{
	static PolicyActivity policyActivity = null;
	boolean doingPolicy = false;
	int policyFail = 0;
	
	@Override
	public void onResume()
    {
		try {
			super.onResume();
				
	    	GeneralInfo.log("on resume PolicyActivity");
	    	PolicyActivity.policyActivity=this;
			
			doPolicy();
		}catch( Exception e ) {
			ExceptionTracker.log(e);
		}	       

    }
	
	@Override
	public void onPause(){
		try {
			super.onPause();
			
			GeneralInfo.log("onPause PolicyActivity");
			
			policyActivity=null;  
		}catch( Exception e ) {
			ExceptionTracker.log(e);
		}	       
	}

	public void doPolicy () {
		try {
			GeneralInfo.log("doing policy");
			if (CellService.service != null) CellService.service.DoPolicyNow();
		}catch( Exception e ) {
			ExceptionTracker.log(e);
		}	       
				
	}
	
	
	/**
	 * A static check that only tests whether an instance is currently resumed.
	 */
	public static boolean doingPolicy(){
		try {
			if (PolicyActivity.policyActivity!=null) return true;
		}catch( Exception e ) {
			ExceptionTracker.log(e);
		}	       
		
		return false;
	}
	
	public static void policyDone(){
		try {
			if (policyActivity != null) policyActivity.finish();
		}catch( Exception e ) {
			ExceptionTracker.log(e);
		}	       
	}
	
	public static void policyFail(){
		
		GeneralInfo.log("policy failed... ");
		
		if (policyActivity!=null)
		{
			policyActivity.policyFail++;
			// The counter belongs to this instance, so failures 1 to 10 each retry and the 11th
			// finishes the activity.
			if (policyActivity.policyFail>10) 
			{
				GeneralInfo.log("giving up");
				policyActivity.finish();
			}
			else
			{
				GeneralInfo.log("trying again");
				policyActivity.doPolicy();		
			}
		}
	}
}
