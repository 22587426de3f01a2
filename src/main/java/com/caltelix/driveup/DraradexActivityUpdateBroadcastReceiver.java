/*
 * Reacts to activity-recognition results by taking the most probable detected activity and turning
 * its confidence into a whole-number percent. When that activity is IN_VEHICLE and no GPS trip is
 * under way, it announces the result by speech and log and asks the running CellService to start a
 * potential GPS trip. Every helper reaches CellService through its static service field and does
 * nothing, or reports NOT_IN_TRIP, while that field is null.
 */
package com.caltelix.driveup;

import android.content.Context;

import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivity;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;

public class DraradexActivityUpdateBroadcastReceiver extends DraradexActivityRecognitionReceiver
{
    @Override
    protected void onDetectedActivities(final Context context, final DraradexDetectedActivities detectedActivities)
    {
    	final DraradexDetectedActivity mostProbableActivity;
        DraradexDetectedActivityEnum detectedActivity;
        int numConfidence=-1;
        
        try {
        
	        // get most probable activity.
	        mostProbableActivity = detectedActivities.getMostProbableActivity(); 
	        detectedActivity = mostProbableActivity.getDetectedActivity();
	        double confidence = mostProbableActivity.getConfidence(); // get confidence.
	        // The confidence is scaled to a percent and the cast truncates it, so 0.876 becomes
	        // 87.6 and then 87.
	        double percent = confidence * 100;
	        numConfidence = (int)percent;
	
	        switch (detectedActivity)
	        {
	        	case IN_VEHICLE:
	        		// Later IN_VEHICLE updates are ignored once a trip has left NOT_IN_TRIP, so
	        		// one trip is not started repeatedly.
	        		if (this.getGpsTripState() == CellService.GpsTripState.NOT_IN_TRIP) {
	        			
	        			speak("in vehicle "+numConfidence);
	        			GeneralInfo("in vehicle "+numConfidence);
	        			
	        			this.startPotentialGpsTrip(numConfidence);
	        			
	        		}
	        		
	        		break;
	        		
	        	default:
	        		break;
	        }
	    }
		catch ( Exception e ) {
			// Any failure, such as a null activity, is logged and swallowed so the receiver never
			// throws.
			ExceptionTracker.log( e );	
		}    
    }
    
    public static void GeneralInfo(String log)
	{
		if (CellService.service != null) {
			CellService.GeneralInfo(log);
		}
	}
	
	public void startPotentialGpsTrip(int confidence) {
		if (CellService.service != null) {
			CellService.service.startPotentialGpsTrip(confidence);
		}
	}
	
	public CellService.GpsTripState getGpsTripState() {
		if (CellService.service != null) {
			return CellService.service.gpsTripState;
		}
		// With no service this reports NOT_IN_TRIP, so the IN_VEHICLE branch still runs but its
		// calls become no-ops.
		return CellService.GpsTripState.NOT_IN_TRIP;
	}
	
	public void speak(String note) {
		
		if (CellService.service != null) {
			CellTTS.speak(CellService.service, note);
		}
	}
    
}
