/*
 * A vertical LinearLayout that serves as a static debug panel. The constructor stores the instance
 * and its context in static fields, and static debug(key, s) then routes messages. Key "tts"
 * speaks s through a lazily created TextToSpeech engine, and "sound" plays a packaged resource
 * through MediaPlayer. Any other key gets one TextView per key, showing "key : s". View changes
 * are posted through CellService.service.runOnUiThread, and every debug call is ignored until a
 * DebugView has been constructed.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugView extends LinearLayout {

	static Context context;
	static DebugView debugView = null;
	/**
	 * Maps each key to its TextView, so repeated keys update one line in place.
	 */
	static Map<String,View> debugViews;
	static TextToSpeech mTts;
	/**
	 * ttsReady and pendingTts are read and changed only inside synchronized(pendingTts), so a
	 * message cannot slip between the flush in onInit and the ready flag being set.
	 */
	static boolean ttsReady = false;
	static final List<String> pendingTts = new ArrayList<String>();
	public static String vehicleText = "";
	boolean visible;
	TextView trueDriverTextView,vehicleTextView;
	 
	 public DebugView(Context c) 
     {      
          super(c);
          
          try 
        	 {
        	 context = c;
        	 
        	 debugView = this;
        	 
        	 visible = false;
        	 this.setOrientation(VERTICAL);
        	 

        	  debugViews = new HashMap<String,View>();
              
        	 }
	        catch (Exception e)
	        {
	        	ExceptionTracker.log(e);
	        }
     }
	 
	 
	 private static void doTextToSpeech(String s)
    {
        		try 
        		{
        			
        			HashMap<String, String> myHashRender = new HashMap<String, String>();
        					
        					       myHashRender.put(
        							     TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
        							     "");
        					       
        					      // The stream parameter routes speech to the music stream, so the
        					      // media volume controls it.
        					      myHashRender.put(
        							      TextToSpeech.Engine.KEY_PARAM_STREAM,
        							       String.valueOf(AudioManager.STREAM_MUSIC));

        					    // QUEUE_ADD appends to the engine's queue rather than cutting off
        					    // speech in progress.
        					    mTts.speak(s, 
        							 TextToSpeech.QUEUE_ADD,  
        							 myHashRender); 
        			
        			Log.d("nickDebug","tts : " + s);	
        		}
        		catch (Exception e)
        		{
        			ExceptionTracker.log(e);
        		}
    }
	 
	 public static void debug(String key,String s,int n)
	 {
		 try
		 {
			 debug(key,s);
		 	
			 // With n == 1 the text is also spoken as key followed directly by s. For example,
			 // debug("speed", "42", 1) shows "speed : 42" and speaks "speed42".
			 if (n == 1)
			 {
				 debug("tts", key + s);
			 }
		}
		catch (Exception e)
        {
        	ExceptionTracker.log(e);
        }
	 }
	 public static void debug(final String key,final String s)
     { 
		 try
         { 
			 //If debug view is initiated
			 if (debugView != null)
			 {
				 //CASE FOR SPEACH
			 	if (key.equals("tts"))
			 	{
			 		// The first call creates the engine and speaks s once onInit fires, whatever
			 		// the status. Messages arriving before then are held and spoken after s.
			 		if (mTts == null)
            		{
            			 TextToSpeech.OnInitListener myListener = new TextToSpeech.OnInitListener()
            		     {
            		       public void onInit(int status)
            		       {
            		         synchronized (pendingTts)
            		         {
            		           doTextToSpeech(s);
            		           for (String p : pendingTts)
            		           {
            		             doTextToSpeech(p);
            		           }
            		           pendingTts.clear();
            		           ttsReady = true;
            		         }
            		       }
            		     };
            		     mTts = new TextToSpeech(context, myListener);
            		}
            		else
            		{
            			synchronized (pendingTts)
            			{
            				if (ttsReady)
            				{
            					doTextToSpeech(s);
            				}
            				else
            				{
            					pendingTts.add(s);
            				}
            			}
            		}
                        	
        			
        		}
        		else if (key.equals("sound"))
        		{
        			debugView.playSound(s);
        		}
        		else
        		{
					 TextView tv;
					 //Check if this view is already available add it. If not create new one for it.
					 final View v = debugViews.get(key);
					 // The TextView is created and registered here, but added to the layout only
					 // on the UI thread. The captured v makes that add happen only on the first
					 // message for a key.
					 if (v == null)
					 {
						 tv = new TextView(context);
						 debugViews.put(key,tv);
					 }
					 else
					 {
						 tv = (TextView)v;
					 }
					 
			         final TextView view = tv;
						 
						 // If CellService.service is null, the resulting exception is caught and
						 // logged below, and the text is not shown.
						 CellService.service.runOnUiThread(new Runnable()
					     {
					          public void run()
					          {
					        	  try
						 		 {
									 if (v == null)
									 {
										 debugView.addView(view);
									 }
							         
							         
							         view.setText(key + " : " + s);
							         
							         view.invalidate();
							         debugView.invalidate();

						 		 }
						 		 catch (Exception e)
						 		{
						 			 ExceptionTracker.log(e); 
						 		}
					          }
					     });
				     

			       }
        	}
      } 
      catch (Exception e) 
      { 
    	  ExceptionTracker.log(e); 
    	  e.printStackTrace();
      }
	 }
	 private void playSound(final String id)
     { 

        try 
        { 
        	MediaPlayer mp = null;
        	
        	Log.d("nickDebug","playing sound in debugView");
        		try 
        		{
        			Uri uri = Uri.parse("android.resource://and.dev.cell/2131034112");
        			

        			mp = new MediaPlayer();
			mp.setDataSource(this.context,   //context
							uri); //Location of sound from the resource folder
			// The alarm stream makes playback follow the alarm volume; prepare() blocks until the
			// source is ready.
			mp.setAudioStreamType(android.media.AudioManager.STREAM_ALARM);
			mp.prepare();
			mp.start();
			//add this to stop the ringtone and release the resources from the memory
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			    @Override
			    public void onCompletion(MediaPlayer mp) {
			        mp.stop();
			        mp.reset();
			        mp.release();
			       
			    }
			});
        		}
        		catch (Exception ex)
        		{
        			ExceptionTracker.log(ex);
        			if (mp != null)
        			{
        				mp.release();
        			}
        		}
        	
        } 
        catch (Exception e) 
        { 
    	  ExceptionTracker.log(e); 
        } 
     }
	 
	 public void setTrueDriverText(final String s)
	 {
		 // The update is posted to the UI thread; any failure there is logged rather than thrown
		 // to the caller.
		 CellService.service.runOnUiThread(new Runnable()
	     {
	          public void run()
	          {
	        	 try
				 {
	        		 trueDriverTextView.setText(s);
	        		 DebugView.this.invalidate();

				 }
				 catch (Exception e)
				{
					 ExceptionTracker.log(e);
				}
	        		 
	          }});
			
	 }
	 
	 
	 public void setVehicleText(final String s)
	 {
		 CellService.service.runOnUiThread(new Runnable()
	     {
	          public void run()
	          {
	        	 try
				 {
	        		 vehicleTextView.setText(s);
	        		 DebugView.this.invalidate();

				 }
				 catch (Exception e)
				{
					 ExceptionTracker.log(e);
				}
	        		 
	          }});
			
	 }
	 public void nickDebug(String line)
		{
			Log.d("nickDebug", line); 
		}
}
