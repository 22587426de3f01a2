package com.caltelix.driveup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

/**
 * Main activity. The static field activity holds the live instance so the static SendToBackground
 * can reach it; onDestroy clears it.
 */
public class CellActivity extends Activity {

	final int MY_DATA_CHECK_CODE = 83483;
	
	static final int ACTIVATION_REQUEST = 47; // identifies our request id
	
	static boolean active = false;
	static CellActivity activity;
	
    public void onStart() {
	    super.onStart();
 
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		
    		super.onCreate(savedInstanceState);
    			
        	try {
    			// The service start has its own try so a failure here still lets window setup run.
    			Intent start = new Intent( this, CellService.class);
    			startService(start);
        	}catch (Exception ez) { ExceptionTracker.log(ez); }
    		
    		// A window feature must be requested before any content view is set.
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		
    		if ( !CellService.ranBootActivity )
    			AuditActivity.startAuditActivity( this );
    		
    		try
    		{
    			
    			GeneralInfo.log("starting activity");
        		
    			// Full screen unless the policy allows pulling down the shade.
    			if ( !Policy.dontPullUpShade )
    			{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			}
        	}catch (Exception ez) { ExceptionTracker.log(ez); }
    		
    		try
    		{
    			activity = this;
    			Eula.show(this);
    		} catch (Exception ez) { ExceptionTracker.log(ez); }
    		
        } catch (Exception e) { ExceptionTracker.log(e); }
        
    }
    
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	try {
    		
    		
    		GeneralInfo.log("CellActivity.onResume");
    		
    		// True only between onResume and onPause.
    		active = true;
    		
    		if ( CellService.service != null )
    		{
    			// while blocking with the block window up, leave the activity as it is
    			if ( !( ( CellService.blockingMode != 0 ) && ( CellService.service.policy.blockWindow != 0 ) ) )
    			{
    				// Unregistered, or the boot activity has not run yet: open Bootactivity in a
    				// new task instead of the audit activity.
    				if ( CellService.notRegistered || !CellService.ranBootActivity )
    				{
    					nickDebug( "in cellActivity -- cell service not registered... launching boot activity" );
    					
					    Intent boot = new Intent( this, Bootactivity.class );
					    boot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity( boot );
    				}
    				else if ( !CellService.installing )
    				{
    					AuditActivity.startAuditActivity( this );
    				}
    				
    				// While installing, the activity stays in front.
    				if ( !CellService.installing )
    					_SendToBackground();
    			}
    		}
    		else
    		{
    			// No service yet: go to the background and start the service.
    			_SendToBackground();
    			
        		try {
	    			if ( CellService.service == null )
	    			{
						Intent start = new Intent(this, CellService.class);
						startService(start);
	    			}
        		}
        		catch ( Exception ez )
        		{
			          ExceptionTracker.log(ez);
        		}
    		}
    		
    	} catch (Exception e) { ExceptionTracker.log(e); }
    }
	
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	try {
    		GeneralInfo.log("CellActivity.onPause");
    		active = false;
    	} catch (Exception e) { ExceptionTracker.log(e); }
    }
	
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// The layout is looked up before the content view is replaced, because afterwards it can
    	// no longer be found here to free its drawables.
    	View view = findViewById(R.id.loginLayout);
    	
    	setContentView(new View(this));
    	
    	unbindDrawables(view);
    	
    	GeneralInfo.log("CellActivity.onStop");
    }
    
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	try {
    		GeneralInfo.log("ON Destroy Activity Called");
    		activity = null;
    	} catch (Exception e) { ExceptionTracker.log(e); }
    }
	
	public static void SendToBackground() 
	{
		if ( activity != null )
			activity._SendToBackground();
	}
	private void _SendToBackground() 
	{
		nickDebug( "sendToBackground called" );
		
		try {
			if ( CellService.service != null )
			{
				// While installing, the task moves back only when supportNoUninstall is 0.
				if ( !CellService.installing || Policy.supportNoUninstall == 0 )
					moveTaskToBack(true);
			}
			else
				moveTaskToBack(true);
			
			
		} catch (Exception e) { ExceptionTracker.log(e); }
		
	}
	

	private void nickDebug ( String message )
	{
		Log.d("nickDebug", message);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		

		try {
		// BACK is always consumed but only moves the task back when not blocking. HOME, CALL and
		// SEARCH are swallowed, MENU gets default handling, and other keys are not handled.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if ( CellService.blockingMode == 0 )
					_SendToBackground();
				return true;
			case KeyEvent.KEYCODE_MENU:
				return super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_HOME:
				System.out.println("*********Clicked on home");
				return true;
			case KeyEvent.KEYCODE_CALL:
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return false;
		}
		} catch ( Exception e )
		{
			ExceptionTracker.log(e);
			return false;
		}
	  
	}
	
	/**
	 * Releases views depth-first: each drawable's callback is cleared, children go first, then the
	 * group is emptied. AdapterView is skipped because it rejects removeAllViews.
	 */
	static void unbindDrawables( View view)
	{
		if ( view != null )
		{
			
			try {
			if (view.getBackground() != null)
			{
				
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(null);
				view.destroyDrawingCache();
			}
			if (view instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				
				if ( !( view instanceof AdapterView ) )
				{
					((ViewGroup) view).removeAllViews();
				}
				
			}
			} catch ( Exception ez ) { ExceptionTracker.log(ez); }
		}
	}
	
}
