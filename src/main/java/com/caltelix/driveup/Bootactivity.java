/*
 * Runs the first-launch screen that ties this device to an account by login, new registration or
 * fleet ID, then hands off to AuditActivity. Four panels share one layout, and setCurrentScreen
 * swaps their visibility; the back key returns to the top panel. Each submit handler checks its
 * fields, shows a progress dialog and starts a RegisterLoginThread, which calls
 * ProcessAlreadyRegister off the UI thread to POST to the registration server. On a success code
 * it stores the phone number, starts CellService policy work, opens AuditActivity and saves the
 * credentials. Other codes and network errors show a dialog through the shared dialog field, which
 * holds whichever dialog is currently open.
 */
package com.caltelix.driveup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Bootactivity extends Activity {
	
	/**
	 * One of the three scroll panels or the loginButtons panel is meant to be visible at a time;
	 * setCurrentScreen keeps that by hiding the panel for state before showing the new one.
	 */
	ScrollView loginScreen, registerScreen, fleetScreen;
	RelativeLayout loginButtons;
	FrameLayout layout;
	
	
	
	EditText registerUsername, registerPassword, registerPasswordVerify, registerDeviceName, registerEmail, loginUsername, loginPassword, loginDeviceName, fleetFleetID, fleetDeviceName;
	ImageButton loginSubmitButton, registerSubmitButton;
	CheckBox loginShowPassword, registerShowPassword;

	
	boolean verifiedAudit = false;
	private boolean waitingForUserInteraction = false;
	
	/**
	 * Points at the most recently created instance; the submit handlers and the retry dialog pass
	 * it as the Context for ProgressDialog.show and AlertDialog.Builder.
	 */
	static Bootactivity activity;
	
	private static String lastPolicyFailString =""; 
	
	Handler waitForPolicyHandler = null;
	
	/**
	 * Read in onCreate only to choose which register field gets focus; it is distinct from
	 * CellService.notRegistered, which decides whether the not-registered error is shown.
	 */
	static boolean notRegistered = false;
	/**
	 * Holds the dialog currently on screen; each path that stores a dialog here first dismisses
	 * the previous one, so at most one is tracked.
	 */
	DialogInterface dialog  = null; 
	
	
	
	
	 
	
	/**
	 * Carries the values for one login, registration or fleet request; ProcessAlreadyRegister
	 * later picks the request type from which of email and fleetID are empty.
	 */
	public class RegisterLoginThread extends Thread
	{
		 private String deviceName, username,password, email,fleetID;
		 
		 public RegisterLoginThread(String deviceName, String username, String password, String email,String fleetID)
		 {
			 this.deviceName = deviceName;
			 this.username = username;
			 this.password = password;
			 this.email = email;
			 this.fleetID = fleetID;
			 
		 }
		 
		 @Override
		 public void run()
		 {
			 try{
				 // prepare gives this worker a Looper so that dialogs built from it, such as
				 // message and the retry AlertDialog, have a message queue; loop then blocks the
				 // thread and dispatches that queue after the request is handled.
				 Looper.prepare();
				 ProcessAlreadyRegister(deviceName,username,password,email,fleetID);
				 Looper.loop();
				 
				
			 }catch(Exception e){ ExceptionTracker.log(e); 
				
			 }
	
			
		 }
		 

	}
	

	

		
	/**
	 * Does nothing when s is already current, so repeated taps are harmless. For example, going
	 * from top to login hides loginButtons, shows loginScreen and sets state to login.
	 */
	private void setCurrentScreen(State s)
	{
		try{
			if(state != s)
			{
				switch(state)
				{
				case login:
					loginScreen.setVisibility(View.INVISIBLE);
					break;
				case register: 
					registerScreen.setVisibility(View.INVISIBLE); 
					break;
				case fleet: 
					fleetScreen.setVisibility(View.INVISIBLE);
					break;
				case top: 
					loginButtons.setVisibility(View.INVISIBLE);

					
					
					
				}
				
				
				switch(s)
				{
				case login:
					loginScreen.setVisibility(View.VISIBLE);
					break;
				case register: 
					registerScreen.setVisibility(View.VISIBLE); 
					break;
				case fleet: 
					fleetScreen.setVisibility(View.VISIBLE);
					break;
				case top: 
					loginButtons.setVisibility(View.VISIBLE);

					
					
					
				}
				
				// Updated last so the next call knows which panel to hide.
				state = s;
				
			}
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}
	
	enum State
	{
		login,
		register,
		fleet,
		top
	};
	
	 /**
	  * Starts at top, so the first setCurrentScreen call hides loginButtons.
	  */
	 State state = State.top;
	 
	 /**
	  * The null check lets this run whether or not a dialog is open; nulling the field stops later
	  * code from dismissing the same dialog again.
	  */
	 protected void clearDialog()
	 {
		 if (dialog != null)
			{
				dialog.dismiss();
				dialog = null; 
			} 
	 }
	 
	 @Override
		protected void onCreate(Bundle savedInstanceState) 	
		{
		
		
			super.onCreate(savedInstanceState);
			try{
			
			nickDebug("starting bootactivity");
			
			requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title
		
			
			setContentView(R.layout.activity_boot);
 
		
		 	
		 	activity = this;
		 	

		    
		    loginScreen = (ScrollView)findViewById(R.id.loginScreen);
		    registerScreen = (ScrollView)findViewById(R.id.registerScreen);
		    fleetScreen = (ScrollView)findViewById(R.id.fleetScreen);
		    
		    
		    loginButtons = (RelativeLayout)findViewById(R.id.loginButtons); 
		    layout = (FrameLayout)findViewById(R.id.loginLayout); 

		   
		    registerUsername = (EditText) findViewById(R.id.register_username);
		    registerPassword = (EditText) findViewById(R.id.register_password); 
		    registerPasswordVerify = (EditText) findViewById(R.id.register_password_verify);
		    registerDeviceName = (EditText) findViewById(R.id.register_device_name);
		    // Both device-name fields start with CellService.phoneNumber; the register field may
		    // be overwritten below by the SIM's line number.
		    registerDeviceName.setText(CellService.phoneNumber); 
		    registerEmail = (EditText) findViewById(R.id.register_email); 
		    loginUsername = (EditText) findViewById(R.id.login_username);
		    loginPassword = (EditText) findViewById(R.id.login_password); 
		    loginDeviceName = (EditText) findViewById(R.id.login_device_name); 
		    loginDeviceName.setText(CellService.phoneNumber);
		    fleetFleetID = (EditText) findViewById(R.id.fleet_id); 
		    fleetDeviceName = (EditText) findViewById(R.id.fleet_device_name);
		    
		    registerSubmitButton = (ImageButton) findViewById(R.id.registeredSubmitButton);
		    
		    
		    loginShowPassword = (CheckBox) findViewById(R.id.login_show_password_checkbox);
		    registerShowPassword = (CheckBox) findViewById(R.id.register_show_password_checkbox);
		    
		    
		    // If anything here throws, for instance a permission error from getLine1Number, the
		    // catch logs it and the CellService.notRegistered check below is skipped as well.
		    TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		    
		    String mPhoneNumber = tMgr.getLine1Number();
		    
		    
		    
		    // An unknown line number leaves the device-name field for the user to fill, so focus
		    // goes there. Otherwise the number is filled in and focus moves to username, unless
		    // the static notRegistered flag is set.
		    if(mPhoneNumber == null || mPhoneNumber.equals("")){
		    	
		    	registerDeviceName.requestFocus();
		    	
		    }else{
		    	
		    	registerDeviceName.setText(mPhoneNumber);
		    	
		    	
		    	if(!notRegistered){
		    		registerUsername.requestFocus(); 
		    		
		    	}else{
		    		registerDeviceName.requestFocus(); 
		    		
		    	}
		    	
		    }
		    
		  
			// When CellService flags the account as unregistered, the error dialog and the login
			// panel are shown at start.
			if(CellService.notRegistered)
			{
				notRegistered();
			}
					
		    
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
		}
	 
	 /**
	  * Logs under the devDebug tag only when BuildConfig.DEBUG is true.
	  */
	 private static void nickDebug(String s)
	 {
		 if(BuildConfig.DEBUG){
			 Log.d("devDebug", s);
		 }
	 }
	 
	 
	 @Override 
	 protected void onResume()
	 {
		 super.onResume();
			// Incremented here and decremented in onPause, so the shared counter includes this
			// activity only between resume and pause.
			AuditActivity.activityCount++;
	 }
	 
	 @Override 
	 protected void onPause()
	 {
			AuditActivity.activityCount--;
			super.onPause();
			
	 }
	 

		
	
		/*
		**  Method Name: message
		**  Parameters: String text - the text that appears in the dialog, String button - the text that appears over the button of the dialog, String title - the dialog title
		** 	return: none
		**  Purpose: replace any open dialog with a simple message dialog
		*/
		public void message(String text, String button, String title)
		{
			// Also called from the worker thread in ProcessAlreadyRegister, which is why that
			// thread prepares a Looper.
			try{
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null; 
				}
				dialog = new AlertDialog.Builder(this).setTitle(title)
			 			.setMessage(text)
			 			.setNeutralButton(button, new DialogInterface.OnClickListener() 
			 					{
									public void onClick(DialogInterface dialog, int which) 
									{
						                dialog.dismiss();
								}
							}).show(); 
			
			}catch(Exception e){ ExceptionTracker.log(e); 
				
			}
		}
		
	 
	 /**
	  * Checks username, device name and password in that order and reports only the first empty
	  * one; because input is trimmed, whitespace-only values count as empty.
	  */
	 public void loginSubmitClicked(View v)
	 {
		 try{
			 String username = loginUsername.getText().toString().trim();
			String password = loginPassword.getText().toString().trim();
			String deviceName = loginDeviceName.getText().toString().trim();
			
			if(username == null || username.equals(""))
			{					
				message("Please enter a valid username.","Ok","DriveUp Registration");
			}
			else if(deviceName == null || deviceName.equals(""))
			{
				message("Please enter a valid device name.","Ok","DriveUp Registration");

			}
			else if(password == null || password.equals(""))
			{
				message("Please enter a valid password.","Ok","DriveUp Registration");
			}
			else{
			
				
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null; 
				} 
				dialog = ProgressDialog.show(activity, null,"Connecting to server...");

				// With email and fleetID empty, ProcessAlreadyRegister sends a confirm=2 login
				// request.
				RegisterLoginThread thread = new RegisterLoginThread(deviceName,username,password,"","");
				
				thread.start();
				
				
			}
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	 }
	/**
	 * Uses the login checks plus email and a matching verify field. For example, password abc with
	 * verify abd stops at the mismatch message without contacting the server.
	 */
	public void registerSubmitClicked(View v)
	 {
		 try{
			 	String username = registerUsername.getText().toString().trim();
				String password = registerPassword.getText().toString().trim();
				String passwordVerify = registerPasswordVerify.getText().toString().trim();
				String deviceName = registerDeviceName.getText().toString().trim(); 
				String email = registerEmail.getText().toString().trim(); 
				
				if(username == null || username.equals(""))
				{					
					message("Please enter a valid username.","Ok","DriveUp Registration");
				}
				else if(deviceName == null || deviceName.equals(""))
				{
					message("Please enter a valid device name.","Ok","DriveUp Registration");

				}
				else if(email == null || email.equals(""))
				{
					message("Please enter a valid email address.","Ok","DriveUp Registration");

				}
				else if(password == null || password.equals(""))
				{
					message("Please enter a valid password.","Ok","DriveUp Registration");
				}
				else if(passwordVerify == null || passwordVerify.equals(""))
				{
					message("Please verify your password.","Ok","DriveUp Registration");
				}
				else{
					if(!password.equals(passwordVerify)){
						
						message("Passwords do not match.","Ok","DriveUp Registration");

						
						
					}
					
					else{
						
					if (dialog != null)
					{
						dialog.dismiss();
						dialog = null; 
					} 
					
					
						dialog = ProgressDialog.show(activity, null,"Connecting to server...");

						// A non-empty email selects confirm=3, the registration request.
						RegisterLoginThread thread = new RegisterLoginThread(deviceName,username,password,email,"");

						thread.start();
						
					
				}
			}
			}catch(Exception e){ ExceptionTracker.log(e); 
				
			}
	 }
	
	
	/**
	 * Needs only a device name and a fleet ID; username, password and email are sent empty.
	 */
	public void fleetSubmitClicked(View v)
	 {
		 try{
			 
				String deviceName = fleetDeviceName.getText().toString().trim(); 
				String fleetID = fleetFleetID.getText().toString().trim(); 
				
				if(deviceName == null || deviceName.equals(""))
				{
					message("Please enter a valid device name.","Ok","DriveUp Registration");

				}
				
				else if(fleetID == null || fleetID.equals(""))
				{
					message("Please enter a valid password.","Ok","DriveUp Registration");
				}
				
				else{
					
					
					if (dialog != null)
					{
						dialog.dismiss();
						dialog = null; 
					
						}
				
						dialog = ProgressDialog.show(activity, null,"Connecting to server...");

						// A non-empty fleetID selects the confirm=1 request, which sends only
						// phone and entityID.
						RegisterLoginThread thread = new RegisterLoginThread(deviceName,"","","",fleetID);

						thread.start();
					}
				
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	 }
	 

	/**
	 * Called after a successful server reply with the entered device name. It always clears the
	 * not-registered flag. Only when the name differs from CellService.phoneNumber does it store
	 * the name, persist it as tempPhone in the Preferencepx preferences and ask the service for an
	 * immediate policy run.
	 */
	public void updatedPhoneNumber(String phonenumber)
	{
		try{
			
			CellService.notRegistered = false;
			
			if(!CellService.phoneNumber.equals(phonenumber))
			{

				if(CellService.service != null)
					CellService.GeneralInfo("user inputted phone Number: " + phonenumber);
				CellService.phoneNumber = phonenumber;
				SharedPreferences settings = getSharedPreferences("Preferencepx", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("tempPhone", phonenumber);
				
				
				// unregisteredPhoneNumber is written only when non-empty, so an empty value never
				// overwrites a stored one.
				if(!CellService.unregisteredPhoneNumber.equals(""))
				{
					editor.putString("unregisteredPhoneNumber", CellService.unregisteredPhoneNumber);
				}
				// commit writes synchronously, so the new number is on disk before DoPolicyNow
				// runs.
				editor.commit();
				if(CellService.service != null)
					CellService.service.DoPolicyNow();
			}
			else
			{
				nickDebug("cellservice.phoneNumber: " + CellService.phoneNumber);
			}
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
		
	
	}
	
	/**
	 * Runs on a RegisterLoginThread because the HTTP calls block for up to the 60-second connect
	 * and read timeouts.
	 */
	public void ProcessAlreadyRegister(String deviceName, String username, String password, String email, String fleetID)
	{
		try {
			URL url = new URL("https://registration.fleet-service.example/vehicles8.php?");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        conn.setReadTimeout(60000);
	        conn.setConnectTimeout(60000);
	        
	        // Set body of this POST.
	        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
	        
	        // Every request carries phone, and fleetID decides the rest. For example, logging in
	        // as sam on device 5551234 sends phone, username and password plus confirm=2, each
	        // value passed through PHPSafeEncoder.encode. Registration adds email and confirm=3,
	        // while a fleet ID sends entityID and confirm=1 with no credentials.
	        String postCmd = "phone="+PHPSafeEncoder.encode(deviceName);
	        
	        if(!fleetID.equals(""))
	        {
	        	postCmd =postCmd + "&entityID="+PHPSafeEncoder.encode(fleetID);
	        	postCmd =postCmd + "&confirm=1";
	        	
	        }
	        else
	        {
	        	
	        	postCmd =postCmd + "&username="+PHPSafeEncoder.encode(username); 
	        	postCmd =postCmd + "&password="+PHPSafeEncoder.encode(password); 
	        	if(!email.equals(""))
	        	{
	        		postCmd =postCmd + "&email=" +PHPSafeEncoder.encode(email);
	        		postCmd =postCmd + "&confirm=3";
	        	}
	        	else
	        	{
		        	postCmd =postCmd + "&confirm=2";
	        	}
	        	
	        	
	        }
	        
	        // Masks the password in the debug log by replacing its encoded form, so this
	        // replacement must use the same encoder as the request body.
	        nickDebug("post string: "+postCmd.replace("&password=" + PHPSafeEncoder.encode(password), "&password=***")); 
	        
	        writer.write(postCmd);
	        writer.flush();
	        
	        // Wait for the server's response.
	        InputStream strm = conn.getInputStream();
	        
	       
	        writer.close();
	        
	        // Process Server Response.
	        StringBuffer strBuff = new StringBuffer();
	        int bytesRead;
	        byte[] bytes = new byte[1024]; 
	        // Reads in 1024-byte chunks until read returns -1 and decodes each chunk with the
	        // platform default charset.
	        do {
	            bytesRead = strm.read(bytes);
	            if (bytesRead < 0)
	                break;
	            strBuff.append(new String(bytes, 0, bytesRead));
	        } while(true);
	        
	        String response = strBuff.toString();
	        // The second '|'-separated field holds the status code.
			
	        try{
	        
	        nickDebug("reponse: " +response);
            // For example, a body of x|ok|y splits into three fields and tResponse becomes ok. A
            // body with no bar gives one field and falls through to the Invalid Server Response
            // dialog.
            String[] responseSplit = (response.split("\\|"));
            
           
            
            if(responseSplit.length > 1)
            {

            	
            	String tResponse = responseSplit[1];
            	// All five of these values count as success. Any other value gets its matching
            	// error dialog below, or the generic one if it is unrecognised.
            	if(tResponse.equals("400") || tResponse.equals("401") || tResponse.equals("402") || tResponse.equals("701") || tResponse.equals("ok")  )
            	{
            	
    				
    				// The entered device name becomes the phone number before ranBootActivity asks
    				// CellService for a policy run, and both happen before the progress dialog
    				// closes.
    				updatedPhoneNumber(deviceName);
    				ranBootActivity();
    				
    				
    				
    		        if(dialog != null)
    		        {
    		        	dialog.dismiss();
    		        	dialog = null; 
    		        }
    		        
    		        
    		        if(CellService.service != null)
    		        {
    		        	CellService.service.checkPermissions(true);
    		        	
    		        }
    		        
    		        startAuditActivity();
    		       
    		        // finish does not return early, so the preference writes below still run while
    		        // the activity is closing.
    		        finish();
    		        
    		        
    		       
    	    		try{
    	    		    // Saves all four request values, empty ones included, so whichever mode
    	    		    // succeeded leaves its inputs in cellcontrolaudit.
    	    		    SharedPreferences settings = getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
    	    		    SharedPreferences.Editor editor = settings.edit();
    	    		    editor.putString("cellcontrolauditusername", username);
    	    		    editor.putString("cellcontrolauditpassword", password);
    	    		    editor.putString("cellcontrolauditdevicename", deviceName);
    	    		    editor.putString("cellcontrolauditfleetid", fleetID);
    	    		    editor.commit();
    		    		
    	    		 
    	    		}catch(Exception e){ ExceptionTracker.log(e); 
    	    			
    	    		}
            	
    			
    				
            	}
            	else if(tResponse.equals("2")){
            		message("Your fleet registration credentials are incorrect.","Ok","DriveUp Registration");
    				
    			}
    			else if(tResponse.equals("3")){
    				message("Your registration credentials are incorrect.","Ok","DriveUp Registration");
    				
    			}
    			else if(tResponse.equals("4")){
    				message("This phone is currently registered to another user. Please contact support.","Ok","DriveUp Registration");

    				
    			}
    			else if(tResponse.equals("5")){
    				message("Username is already registered.","Ok","DriveUp Registration");

    				
    				
    				
    			}
    			else if(tResponse.equals("6")){
    				message("Incorrect Activation Code.","Ok","DriveUp Registration");

    				
    				
    			}
    			else if(tResponse.equals("7")){
    				message("Activation Code is already in use. Please contact support.","Ok","DriveUp Registration");

    				
    				
    			}
    			else if(tResponse.equals("500")){
    				message("Please contact your fleet administrator.","Ok","DriveUp Registration");

    				
    			}
            	else
            	{
            		
            		message("Check Network Connectivity","Ok","Invalid Server Response");

            		
            		
            	}
            	
            	
            }
            else
            {
            
            	message("Check Network Connectivity","Ok","Invalid Server Response");

            	
            }
           
	        }catch(Exception e){ ExceptionTracker.log(e); 
	    		
	    	}
		
            
	        
			
		} catch (IOException e) {
			// A network failure replaces the progress dialog with a Retry dialog built against the
			// static activity.
			ExceptionTracker.log(e); 
			GeneralInfo.log("IOException: " + e.getMessage() );
			 try{
				 if (dialog != null)
				{
					nickDebug("dismissing dialog");
					dialog.dismiss();
					dialog = null; 
				} 
				 dialog = new AlertDialog.Builder(activity).create();
				 ((AlertDialog) dialog).setTitle("Error connecting to server");
				 ((AlertDialog) dialog).setMessage("Check network connectivity.");	
				 ((AlertDialog) dialog).setButton("Retry",new DialogInterface.OnClickListener()
				 {
					 @Override
					 public void onClick(DialogInterface dialog, int which) 
					 { 			 
						 
						// Retry puts the original five values into a new thread, because a Thread
						// can be started only once.
						RegisterLoginThread thread = new RegisterLoginThread(deviceName,username,password,email,fleetID);
						if(dialog != null)
						{
							dialog.dismiss();
						}
						 DialogInterface progress = ProgressDialog.show(activity, null,"Connecting to server....");	
						 thread.start();
						 if(progress != null)
						 {
							 progress.dismiss();
						 }
					 }
				 });
			
			((AlertDialog) dialog).show();
			
	
		}catch(Exception i){ ExceptionTracker.log(i);
			// If the retry dialog itself cannot be shown, the tracked dialog is cleared so no
			// stale reference remains.
			clearDialog(); 
			
		}
			
  		}catch(Exception e){ ExceptionTracker.log(e); 
  			// Failures that are not IOException, for example a runtime exception while writing the
  			// body, are logged and the progress dialog is closed.
  			e.printStackTrace();
  			clearDialog(); 
			
  		}
	
	}
	
	public void processRegisteredResponse(String response, String tempPhone)
	{
		
	}
	
	
	/**
	 * Acts only while CellService.ranBootActivity is false and the service exists: it triggers a
	 * policy run and then calls the service's ranBootActivity. Otherwise it does nothing.
	 */
	public void ranBootActivity()
	{
		try{
		 if(!CellService.ranBootActivity)
		 {
		 	if(CellService.service != null)
		 	{
			 	CellService.service.DoPolicyNow();
				CellService.service.ranBootActivity();
		 	}
	
		 }
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	
	}
	
	/**
	 * installed is set before startActivity, so it is already true when AuditActivity starts; the
	 * method then has CellService re-check permissions and closes this screen.
	 */
	public void startAuditActivity()
	{
		try{
			
			{	
				Log.d("devDebug", "starting audit activity from bootactivity"); 
				
				Intent auditIntent = new Intent(this.getApplicationContext(), AuditActivity.class);
				AuditActivity.installed = true;
				GeneralInfo.log("AuditActivity.installed = true; "+AuditActivity.username);
				startActivity(auditIntent);
				nickDebug("finishing bootactivity");
				if(CellService.service != null)
				{
					CellService.service.checkPermissions(true);
				}
				finish();
			
			}
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
		
	}
	
	
	/**
	 * Shows the not-registered error and reveals the login panel directly rather than through
	 * setCurrentScreen, so state keeps its previous value.
	 */
	protected void notRegistered()
	{
		try{
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null; 
			}	
			message("Account not registered.", "Ok", "Error");

		        
		    // Looks the panel up again by its id instead of using the loginScreen field; both
		    // refer to the same view.
		    ScrollView loginScreen = (ScrollView)findViewById(R.id.loginScreen);
		    loginScreen.setVisibility(View.VISIBLE);
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		 // Back on a sub-panel returns to the top panel and consumes the key; on the top panel the
		 // default handling applies.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && (state != State.top))
		 {
			 setCurrentScreen(State.top); 
			 result = true;
			
		 }
		 else
		 {
			 result = super.onKeyDown(keyCode, event); 
		 }
		return result;
		 
	   
	 }
	
	public void onLoginButtonClicked(View v) {
		try{
			nickDebug("login button clicked");
			setCurrentScreen(State.login); 
					
			
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}
	
	public void onRegisterButtonClicked(View v) {
		try{
			setCurrentScreen(State.register);  
			
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}
	
	public void onFleetLoginButtonClicked(View v) {
		try{
			setCurrentScreen(State.fleet); 
			
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}
	
	/**
	 * Handles both show-password checkboxes: either one toggles all three password fields and then
	 * sets both boxes to match, keeping them in sync.
	 */
	public void onShowPasswordClicked(View v) {
		try{
			CheckBox showPassword = (CheckBox) v;
			
			nickDebug("this is getting called!!!");
			if (showPassword.isChecked()){


				// The cursor end is read before the transformation is swapped and restored
				// afterwards, so the caret stays where the user left it.
				int n = registerPassword.getSelectionEnd(); 
				nickDebug("n: "+n);
				registerPassword.setTransformationMethod(null);
				registerPassword.setSelection(n);
				
				int m = registerPasswordVerify.getSelectionEnd(); 
				registerPasswordVerify.setTransformationMethod(null);
				registerPasswordVerify.setSelection(m);
				
				int p =  loginPassword.getSelectionEnd();
				loginPassword.setTransformationMethod(null);
				loginPassword.setSelection(p);
				
				
				loginShowPassword.setChecked(true);
				registerShowPassword.setChecked(true);
			}
			else {
				

				int n = registerPassword.getSelectionEnd(); 
				nickDebug("n: "+n);
				// A new PasswordTransformationMethod masks the text again, undoing
				// setTransformationMethod(null) from the checked branch.
				registerPassword.setTransformationMethod(new PasswordTransformationMethod());
				registerPassword.setSelection(n);

				int m = registerPasswordVerify.getSelectionEnd(); 
				
				registerPasswordVerify.setTransformationMethod(new PasswordTransformationMethod());
				registerPasswordVerify.setSelection(m);
				
				int p =  loginPassword.getSelectionEnd(); 
				loginPassword.setTransformationMethod(new PasswordTransformationMethod());
				loginPassword.setSelection(p);

				loginShowPassword.setChecked(false);
				registerShowPassword.setChecked(false);
			}
			
			
		}catch(Exception e){ ExceptionTracker.log(e); 
			
		}
	}

}
