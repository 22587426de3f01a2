package com.caltelix.driveup;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Queues texts in the static speeches list and speaks them once audio focus is granted or the wait
 * times out.
 */
public class CellTTS implements TextToSpeech.OnInitListener{

	static AudioManager audioManager = null;
	
	public static ArrayList<String> speeches = new ArrayList<String>();
	
	public TextToSpeech mTts;
	boolean ttsInit = false;
	boolean waiting = false;
	Context context;
	
	static int lastUtteranceID = 0;
	
	static CellTTS cellTTS;
	
	public CellTTS( Context c )
	{
		context = c;
		cellTTS = this;
	}
	
	
	
	@Override
	public void onInit(int status) 
	{
		if ( status == TextToSpeech.SUCCESS )
		{
			try {
				ttsInit = true;
		        mTts.setLanguage(Locale.US);
		        
		        DoSpeech();
			}
	        catch ( Exception ez ) { ExceptionTracker.log(ez); }    
		}
	}
	
	/**
	 * A poll thread sleeps 1 s, asks for focus if not yet granted, then sleeps 0.5 s. It stops
	 * after about 10 s (about 7 rounds of 1.5 s), waits 1 s more, and always calls DoSpeech in
	 * finally, so speech runs even without focus.
	 */
	public synchronized void waitForFocus()
	{
		waiting = true;
		
		new Thread( new Runnable()
		{

			@Override
			public void run() 
			{
				try {
					
					long now = System.currentTimeMillis();
					
					int audioStatus = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
					while ( waiting )
					{
						Thread.sleep( 1000 );
						
						// Focus is requested again until granted.
						if ( audioStatus == AudioManager.AUDIOFOCUS_REQUEST_FAILED )
						{
							if ( audioManager == null )
								audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
							audioStatus = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
									AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK );

							if ( audioStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )
								waiting = false;
						}
							
						Thread.sleep( 500 );
						
						// stop waiting for focus after 10 seconds
						if ( ( System.currentTimeMillis() - now ) > 10000 )
						{
							waiting = false;
						}
					}
					
					Thread.sleep( 1000 );
					
				} catch ( Exception e ) { ExceptionTracker.log(e); waiting = false; }
				finally
				{
					DoSpeech();
				}
				
			} 
			
		}).start();

	}
	
	public static void speak( Context c, String text )
	{
		try {
			
			// Created on first use; every text is appended before the wait starts.
			if ( cellTTS == null )
				cellTTS = new CellTTS( c );
			
			synchronized ( speeches ) { speeches.add( text ); }
			
			cellTTS.waitForFocus();
		} catch ( Exception e ) { ExceptionTracker.log(e); }
	}
	
	public synchronized void DoSpeech()
	{
		try {
			// Before the engine is ready, this call only creates it. onInit then marks it ready
			// and calls DoSpeech again to drain the queue.
			if ( ttsInit )
			{
				synchronized ( speeches ) {
				while( speeches.size() > 0 )
				{
					String text = speeches.remove( 0 );
					
					// 500 ms of silence is queued ahead of each text.
					DoSpeechSilence();
					
					HashMap<String, String> myHashRender = new HashMap<String, String>();
					lastUtteranceID++;
					String utteranceID = "cellconUtID " + lastUtteranceID;
					myHashRender.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID );
					myHashRender.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
					
					mTts.speak( text, TextToSpeech.QUEUE_ADD, myHashRender );
				}
				}
			}
			else if ( mTts == null )
			{
				mTts = new TextToSpeech(context,this);
				mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener(){
					@Override
					public void onUtteranceCompleted(String utteranceId) 
					{
						// Focus is given up only when the finished utterance ID equals
						// "cellconUtID " + lastUtteranceID.
						String lastUtteranceIDString = "cellconUtID " + lastUtteranceID;
						if ( utteranceId.equals( lastUtteranceIDString ) )
						{
							audioManager.abandonAudioFocus( null );
						}
					}
					 
				 });
				}
		} catch ( Exception ez ) { ExceptionTracker.log(ez); }
	}
	
	public void destroy()
	{
		try {
			if ( mTts != null )
				mTts.shutdown();
		} catch ( Exception ez ) { ExceptionTracker.log(ez); }
	}
	
	public void DoSpeechSilence()
	{
		try {
			if ( mTts != null )
				mTts.playSilence( 500, TextToSpeech.QUEUE_ADD, null );
			else
			{
				// Creates the engine without speaking; onInit drains the queue later.
				mTts = new TextToSpeech(context,this);
			}
		} catch ( Exception ez ) { ExceptionTracker.log(ez); }
	}

	
}
