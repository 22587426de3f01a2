/*
 * Runs the main screen with four tabs: score dials, trip list, awards and groups. Each tab is
 * filled from HTTP POST replies that split on '|' and then on inner separators. Trip data flows
 * GetTripsThread → getTrips → ProcessVehicles → finishedLoadingData, and group and award data
 * flows getCompetition → processCompetition, both on worker threads. Both paths end in
 * setCurrentScreen, which posts to the UI thread and does nothing unless the static visible flag
 * and activity reference are set; onResume sets them, onPause clears visible and onDestroy clears
 * activity. Group dialogs reopen one another through their cancel listeners and send their actions
 * through runCompAction or runCompActionMore.
 */
package com.caltelix.driveup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static fields are shared across instances, so a recreated activity or a later startAuditActivity
 * call sees the last values written here, not fresh ones.
 */
public class AuditActivity extends Activity {
	/**
	 * Set to the resumed instance in onResume and cleared in onDestroy; static callbacks,
	 * background threads and dialogs use it to reach the live activity and skip their UI work when
	 * it is null.
	 */
	public static  AuditActivity activity = null;
	/**
	 * Only written here, by the not-registered dialog in ProcessVehicles, before it restarts the
	 * launch flow.
	 */
	public static  boolean installed = false;
	/**
	 * Filled by getUsernamePassword from the "cellcontrolaudit" preferences; getTrips and the
	 * competition requests declare locals with the same names and read the preferences themselves,
	 * so they never use these statics.
	 */
	public static String username;
	public static String password;
	public static String deviceName;
	/**
	 * Attached to the trip, award and group list views in init; each opens a map screen or a
	 * dialog for the tapped row.
	 */
	public  tripListClickListener tripListener = new tripListClickListener();
	public AwardListClickListener awardListener = new AwardListClickListener();
	public GroupListClickListener groupListener = new GroupListClickListener();
	
	/**
	 * Scroll state of the trip list, saved in onPause and restored in onResume, so returning to
	 * the activity keeps the list position.
	 */
	Parcelable listViewState = null;

	/**
	 * Replaced as a whole, never edited in place, by ProcessVehicles; tripLists binds a new
	 * adapter to whatever list this holds at that moment.
	 */
	public static ArrayList<Trips> listTrips = new ArrayList<Trips>();
	/**
	 * Replaced as a whole by processCompetition and shown by awardsList.
	 */
	List<Award> awards = new ArrayList<Award>();
	/**
	 * Set on the UI thread from the home-screen values in ProcessVehicles and read by
	 * setCurrentScreen to build the dial animations.
	 */
	int nDriveScore = 0;
	int nPhoneScore = 0;
	/**
	 * 1 switches the distance label to kilometres; any other value, or a parse failure, leaves the
	 * miles label.
	 */
	int currentUK = 0;
	/**
	 * Appended as is, without encoding, to the trips POST body in getTrips.
	 */
	public static String cachedVehicles = "";
	public static String imeiAudit = "";
	/**
	 * Raised in onResume and lowered in onPause, so it counts resumed instances.
	 */
	public static int  activityCount = 0;
	
	SwipeRefreshLayout swipeRefresh;
	SwipeRefreshLayout groupSwipeRefresh;
	SwipeRefreshLayout awardsSwipeRefresh;
	/**
	 * Holds 0 or 1 when flipped by onToggleBlockButtonClick; updateKit overwrites it with the
	 * service policy value.
	 */
	static int kitMode = 0;
	/**
	 * True between onResume and onPause; setCurrentScreen, ProcessVehicles and the static
	 * callbacks skip UI work while it is false.
	 */
	static boolean visible = false;
	/**
	 * Time of the last policy, set by policyDone(Date); onResume compares it with lastRefreshDate
	 * to decide on an automatic refresh.
	 */
	static Date lastPolicy;
	Button accessibilitySettingsButton;
	Button toggleBlockingButton;
	ImageButton tripsButton;
	LinearLayout tripListLayout;
	LinearLayout awardsListLayout;
	LinearLayout groupListLayout;
	public AnimationDrawable mDriveScoreAnim;
	public AnimationDrawable mPhoneScoreAnim;
	private boolean inTransition = false;

	/**
	 * Set after each successful trip parse; stays null until the first one, and while null
	 * onResume never triggers an automatic refresh.
	 */
	Date lastRefreshDate = null;
	/**
	 * ProcessVehicles stores the raw fifth '|' field of the trips reply here before splitting it
	 * on commas.
	 */
	String savedHomeScreenData = ""; //phone score, drive score, miles traveled etc
	
	/**
	 * Root of the inflated layout; null means init has not yet wired this layout, and onStart,
	 * onResume and init use that as their guard.
	 */
	View auditLayout = null;
	List<Competition> competitions = new ArrayList<Competition>();
	/**
	 * Tab the user last selected; setCurrentScreen reads it only once loading is LOADED.
	 */
	static enum Screen
	{
		HOME,
		TRIPS,
		AWARDS,
		COMPETE
	};
	Screen screen = Screen.HOME;
	/**
	 * LOADING shows the spinner, ERROR the retry button and LOADED the selected tab. REFRESH
	 * matches no branch in setCurrentScreen, so the current content stays on screen while the
	 * swipe spinner runs, and networkError then shows a toast instead of the error screen.
	 */
	static enum Loading
	{
		LOADING,
		LOADED,
		ERROR,
		REFRESH
	};
	Loading loading = Loading.LOADING;
	/**
	 * Group picked by GroupListClickListener; the group info, leave and invite dialogs read its id
	 * and invite code and expect it to be non-null.
	 */
	Competition currentGroup = null;
	
	
	/**
	 * Looks up a resource by its "type/name" string through getIdentifier. A name with no match
	 * gives id 0, and the getDrawable call then throws; the exception is logged and null returned,
	 * so callers must skip null frames.
	 */
	Drawable getDrawable(String uri){
		Drawable out = null;
		try{
			int imageResource = getResources().getIdentifier(uri, null, getPackageName());
			out = getResources().getDrawable(imageResource);
		}catch(Exception e){
			ExceptionTracker.log(e);
			if(CellService.service != null)
				CellService.service.GeneralInfo("exception getting drawable: "+uri);
		}
		
		return out;
			
	}

	/**
	 * Builds the dial animation for "phone" or "drive"; any other type returns null. The score is
	 * first clamped to 0..100, so 120 is drawn as 100, with frames 00010 up to 00100. Any
	 * exception also returns null, which setCurrentScreen checks before starting the animation.
	 */
	AnimationDrawable getScoreAnimation(String type, int score)
	{
		AnimationDrawable 	ad  = null;

		try {
			if(score>100)
				score = 100;
			else if (score<0)
				score = 0;
			if( type.equals("phone") || type.equals("drive") ) {
				ad = new AnimationDrawable();
				// Scores above 0 always get ten frames in even steps. Score 73 steps through
				// frames 7, 14, 21 up to 73.
				if(score > 0)
				for( int i = 1; i < 11; i++) {
					
					// %05d pads the frame number to five digits; for score 73 and i = 3, 73*3/10 =
					// 21 gives the name "drive_score_dial_00021".
					String uri = "drawable/"+type+"_score_dial_" + String.format("%05d", score * i / 10);
					Drawable temp = getDrawable(uri);
					if(temp != null){
						// Each frame lasts 50 ms, so a ten-frame dial plays for about half a
						// second.
						ad.addFrame(temp, 50);
					}
				}
				else
					for( int i = 0; i <= score; i++) {
						
						String uri = "drawable/"+type+"_score_dial_" + String.format("%05d", score * i / 10);
						Drawable temp = getDrawable(uri);
						if(temp != null){
							ad.addFrame(temp, 50);
						}
					}
			}
		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
			ad = null;
		}
		return ad;
	}	
		

	/**
	 * Each tab handler sets all four button backgrounds, so exactly one button shows its "on"
	 * image, then records the tab and redraws through setCurrentScreen.
	 */
	public void onHomeButtonClicked(View v)
	{
		try {
			((ImageButton) this.findViewById(R.id.button_home)).setBackgroundResource(R.drawable.home_button_on);
			((ImageButton) this.findViewById(R.id.button_trips)).setBackgroundResource(R.drawable.trip_button_off);
			((ImageButton) this.findViewById(R.id.button_compete)).setBackgroundResource(R.drawable.compete_off);
			((ImageButton) this.findViewById(R.id.button_awards)).setBackgroundResource(R.drawable.awards_off);
			screen = Screen.HOME;
			setCurrentScreen();			

		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Same pattern as onHomeButtonClicked; the trip adapter is rebuilt when setCurrentScreen shows
	 * the tab.
	 */
	public void onTripsButtonClicked(View v)
	{
		try {
			((ImageButton) this.findViewById(R.id.button_home)).setBackgroundResource(R.drawable.home_button_off);
			((ImageButton) this.findViewById(R.id.button_trips)).setBackgroundResource(R.drawable.trip_button_on);
			((ImageButton) this.findViewById(R.id.button_compete)).setBackgroundResource(R.drawable.compete_off);
			((ImageButton) this.findViewById(R.id.button_awards)).setBackgroundResource(R.drawable.awards_off);
			screen = Screen.TRIPS;
			setCurrentScreen();			
		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Same pattern; showing this tab also rebuilds the group adapter and may show the stored
	 * sensor message.
	 */
	public void onCompeteButtonClicked(View v)
	{
		try {			
			((ImageButton) this.findViewById(R.id.button_home)).setBackgroundResource(R.drawable.home_button_off);
			((ImageButton) this.findViewById(R.id.button_trips)).setBackgroundResource(R.drawable.trip_button_off);
			((ImageButton) this.findViewById(R.id.button_compete)).setBackgroundResource(R.drawable.compete_on);
			((ImageButton) this.findViewById(R.id.button_awards)).setBackgroundResource(R.drawable.awards_off);
			screen = Screen.COMPETE;
			setCurrentScreen();			
		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Same pattern; showing this tab rebuilds the awards adapter.
	 */
	public void onAwardsButtonClicked(View v)
	{
		try {
			((ImageButton) this.findViewById(R.id.button_home)).setBackgroundResource(R.drawable.home_button_off);
			((ImageButton) this.findViewById(R.id.button_trips)).setBackgroundResource(R.drawable.trip_button_off);
			((ImageButton) this.findViewById(R.id.button_compete)).setBackgroundResource(R.drawable.compete_off);
			((ImageButton) this.findViewById(R.id.button_awards)).setBackgroundResource(R.drawable.awards_on);
			screen = Screen.AWARDS;	
			setCurrentScreen();			

		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Setting LOADING before redrawing swaps the retry button for the spinner; a new fetch thread
	 * starts each time the button is pressed.
	 */
	public void onRetryButtonClicked(View v)
	{
		try {
			this.loading = Loading.LOADING;
			new GetTripsThread().start();
			setCurrentScreen();			
		}
		catch( Exception e ) {
			ExceptionTracker.log(e);
		}
	}
	
	
	
	/**
	 * Shows a result dialog from any thread. val -1 drops the "Error" title and is used for
	 * success messages. When the dialog is cancelled, val 4, 5 or 7 reopens the invite-code,
	 * create-group or email prompt, so a failed attempt can be retried; other values just close
	 * it.
	 */
	public void promptErrorMessage(final String string, final int val){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			if(val != -1)
			ad.setTitle("Error");
			ad.setMessage(string);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
					try{
						// cancel, unlike dismiss, fires the OnCancelListener below, so pressing OK
						// also reopens the matching prompt.
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 switch(val){
						 case 4:
							 promptForInviteCode();
							 break;
						 case 5:
							 promptCreateGroup();
							 break;
						 case 7:
							 promptForEmail();
							 break;
						 }
						
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			// Posted to the UI thread because runCompAction and runCompActionMore call this from
			// their worker threads.
			runOnUiThread(new Runnable(){
				public void run(){
					try{
						dialog = adf.show();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
				}
			});
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	/**
	 * Most recently shown dialog; each prompt overwrites it, and the sensor and award dialogs
	 * cancel through it instead of their own parameter.
	 */
	DialogInterface dialog = null;
	
	/**
	 * Shown by setCurrentScreen on the group tab. "DON'T SHOW AGAIN" stores the flag that
	 * setCurrentScreen checks, so the message stops appearing.
	 */
	public void promptSensorErrorMessage(String message){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(message);
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
					try{
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
				}
			});
			
			ad.setNeutralButton("DON'T SHOW AGAIN", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try{
						// The parameter here is arg0, so this cancels the dialog field, which
						// holds this dialog because show() assigned it.
						dialog.cancel();
						SharedPreferences pref = getSharedPreferences("dontShowSensorErrorMessage", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("dontShowSensorErrorMessage", true);
						editor.commit();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
				}
			});
			
			
			
			final Builder adf = ad;
			runOnUiThread(new Runnable(){
				public void run(){
					try{
						dialog = adf.show();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
				}
			});
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	
	/**
	 * Collects a group name and invite code and sends them as action 5. Cancelling returns to the
	 * join-or-create chooser in onAddGroupButtonClick.
	 */
	public void promptCreateGroup(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Create Group");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.audit_create_group_dialog, null, false);
			final EditText groupName = (EditText) promptsView.findViewById(R.id.createGroupNameEditText);
			final EditText inviteCode = (EditText) promptsView.findViewById(R.id.createInviteCodeEditText);
			ad.setView(promptsView);
			ad.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
				try{
					// groupID is 0 because the group does not exist yet; the name goes in the text
					// field and the chosen code in inviteCode.
					runCompActionMore(5, 0, groupName.getText().toString(), inviteCode.getText().toString());
				}catch(Exception e){
					ExceptionTracker.log(e);
				}
				}
			});
			ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which){
					try{
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
					}
				});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 onAddGroupButtonClick(null);
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Chooser for inviting by email or phone. Standard AlertDialog buttons dismiss rather than
	 * cancel, so picking Email or Phone does not fire the cancel listener. Only the button
	 * labelled Cancel, or a back press, returns to the group info dialog.
	 */
	public void promptInviteUser(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Invite User");
			ad.setMessage("Select method to invite user to group.");
			ad.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.cancel();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					
				}
			});
			ad.setNegativeButton("Email", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						promptForEmail();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					
				}
			});
			ad.setNeutralButton("Phone", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						promptForPhone();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 promptShowGroup();
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Confirms leaving currentGroup through runCompAction with action 1; cancelling returns to the
	 * group info dialog.
	 */
	public void promptForLeaveGroup(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Leave Group");
			ad.setMessage("Are you sure you want to leave the group?");
			ad.setPositiveButton("Leave Group", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						runCompAction(1, currentGroup.groupID);
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					
				}
			});
			ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.cancel();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
					
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 promptShowGroup();
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	
	/**
	 * Sends action 7 with the typed address and the group's invite code. An empty field shows an
	 * error with val 7, and cancelling that error reopens this prompt. Cancelling this prompt
	 * returns to promptInviteUser.
	 */
	public void promptForEmail(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Enter Email Addressd");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.audit_invite_dialog, null, false);
			final EditText inviteCode = (EditText) promptsView.findViewById(R.id.inviteCodeEditText);
			 // Only the input type changes between the email, phone and invite-code prompts, which
			 // share one layout.
			 inviteCode.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			ad.setView(promptsView);
			ad.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
				try{
					String emailAddress = inviteCode.getText().toString();
					if(emailAddress == null || emailAddress.equals(""))
						promptErrorMessage("Enter an email address", 7);
					else	
						runCompActionMore(7, currentGroup.groupID, inviteCode.getText().toString(), currentGroup.inviteCode);
				}catch(Exception e){
					ExceptionTracker.log(e);
				}
				}
			});
			ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which){
					try{
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
					}
				});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 promptInviteUser();
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Sends action 6 with the typed number and the group's invite code; unlike the email prompt
	 * there is no empty check, and an empty text is simply left out of the POST by
	 * runCompActionMore.
	 */
	public void promptForPhone(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Enter Phone Number");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.audit_invite_dialog, null, false);
			final EditText inviteCode = (EditText) promptsView.findViewById(R.id.inviteCodeEditText);
			 inviteCode.setInputType(InputType.TYPE_CLASS_PHONE);
			ad.setView(promptsView);
			ad.setPositiveButton("Send Invite", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
				try{
					runCompActionMore(6, currentGroup.groupID, inviteCode.getText().toString(), currentGroup.inviteCode);
				}catch(Exception e){
					ExceptionTracker.log(e);
				}
				}
			});
			ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which){
					try{
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
					}
				});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 promptInviteUser();
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Sends action 4 with the typed code as text and group id 0. The empty inviteCode argument is
	 * dropped from the POST by runCompActionMore's length check.
	 */
	public void promptForInviteCode(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Enter Invite Code");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.audit_invite_dialog, null, false);
			final EditText inviteCode = (EditText) promptsView.findViewById(R.id.inviteCodeEditText);
			ad.setView(promptsView);
			ad.setPositiveButton("Join", new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which){
				try{
					runCompActionMore(4, 0, inviteCode.getText().toString(), "");
				}catch(Exception e){
					ExceptionTracker.log(e);
				}
				}
			});
			ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which){
					try{
						dialog.cancel();
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
					}
				});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 public void onCancel(DialogInterface dialog) {
					 try{
						 onAddGroupButtonClick(null);
					 }catch(Exception e){
						 ExceptionTracker.log(e);
					 }
				    }
				});
			final Builder adf = ad;
			dialog = adf.show();
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Entry point for joining or creating a group, from the add button or from a cancelled create
	 * or invite-code prompt. The positive slot is labelled Cancel, so the three choices fit the
	 * three standard button positions.
	 */
	public void onAddGroupButtonClick(View v){
		try {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Join Group");
			ad.setMessage("Do you wish to create a new group, or use an existing invite code?");
			ad.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					try {
						dialog.cancel();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});	
			ad.setNegativeButton("Invite Code", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					try {
						promptForInviteCode();
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});	
			ad.setNeutralButton("Create", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					try {
						promptCreateGroup();		
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			});	
			final Builder adf = ad;
			dialog = adf.show();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	
	}

	/**
	 * Shows the HTML instructions from the string resource; OK opens the system accessibility
	 * settings page.
	 */
	public void onAccessibilitySettingsButtonClick(View v)
	{
				
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(Html.fromHtml(this.getString(R.string.accessibility_instructions)));
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);		            	
					    startActivity(intent);
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
	        });
	        Dialog alertDialog = builder.create();
	        alertDialog.show();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	 
	  /**
	   * Replaces the content view with an empty View before unbinding, so the old tree is
	   * detached. The tree is then walked to drop drawable callbacks. Clearing the static activity
	   * makes background threads and static callbacks skip this instance.
	   */
	  @Override
	protected void onDestroy() {
		try{
			Log.d("auditDebug", "inisde onDestroy");
			this.setContentView(new View(this));
			unbindDrawables(auditLayout);
			auditLayout = null;
			
			
			activity = null;	
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
		super.onDestroy();
		
	}

/**
 * Clearing visible first makes later setCurrentScreen and ProcessVehicles calls from worker
 * threads skip UI work while paused. The trip list scroll state is saved for onResume.
 */
protected void onPause() {
	
	GeneralInfo.log("onPause of AuditActivity");
	try {
		visible = false;		
		--activityCount;
		listViewState = ((ListView)findViewById(R.id.triplist)).onSaveInstanceState();
	} catch (Exception e) {
		ExceptionTracker.log(e);
	}
	  super.onPause();
}

	/**
	 * Walks the view tree depth-first, clearing each background's callback so the drawable no
	 * longer points at its view. AdapterView subclasses are excluded from removeAllViews because
	 * AdapterView throws UnsupportedOperationException for that call.
	 */
	private void unbindDrawables(View view) {
		
		if(view!=null){
			try{
			    if (view.getBackground() != null) {
			        view.getBackground().setCallback(null);
			        view.setBackgroundDrawable(null);
			        view.destroyDrawingCache();
			      }
			    if (view instanceof ViewGroup) {
			      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			        unbindDrawables(((ViewGroup) view).getChildAt(i));
			      }
			      if (!(view instanceof AdapterView<?>)) {
			        ((ViewGroup) view).removeAllViews();
			      }
			    }
			   }catch(Exception e){
				   ExceptionTracker.log(e);
			   }
		}	    
	  }
	
	/**
	 * Inflates the layout only while auditLayout is null; on first start onResume inflates again
	 * and runs init, since auditLayout is still null then.
	 */
	@Override
	public void onStart(){
		Log.d("auditDebug", "audit activity onstart");
	 
		super.onStart();
		if(auditLayout == null)
			setContentView(R.layout.activity_audit);
		
	}
	
	
	  /**
	   * Sets visible and activity before anything else so the setCurrentScreen call at the end is
	   * not skipped. Only the first resume, while auditLayout is null, inflates the layout and
	   * runs init.
	   */
	  @Override
	protected void onResume() {
		  
		super.onResume();
		
		try {
			visible = true;
			
			activity = this;
			
			if(auditLayout == null){
				setContentView(R.layout.activity_audit);
				
				init();
			}
			
			if(listViewState != null) 
				((ListView)findViewById(R.id.triplist)).onRestoreInstanceState(listViewState);

				
			++activityCount;		
			
			// Refreshes only when a policy arrived after the last refresh and more than 18000 ms
			// ago. Example: last refresh at t = 0 ms, policy at t = 300000, resume at t = 330000
			// gives a difference of 30000 and a refresh; a resume at t = 310000 gives 10000 and no
			// refresh.
			if(lastRefreshDate != null && lastPolicy !=null && (lastPolicy.getTime() - lastRefreshDate.getTime()) > 0)	
				if((new Date().getTime() - lastPolicy.getTime()) > 18000)
					refreshTrips();

			// Asks the service to check permissions unless the accessibility screen is the one
			// showing.
			if(!AccessibilityActivity.visible && CellService.service != null){
				CellService.service.checkPermissions(true);
			}
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH ){
				inTransition = true;
			}
			setCurrentScreen();			

		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
}

	  /**
	   * The no-title feature must be requested before any content view is set, which is why it
	   * comes first. The status bar colour is set through reflection, and only above KITKAT_WATCH,
	   * where the method exists. The service is started only while its static reference is null.
	   */
	  protected void onCreate(Bundle savedInstanceState) 
	  {
		  super.onCreate(savedInstanceState);
		  try {
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH ){
				 try{
					    Method m = Window.class.getMethod("setStatusBarColor", int.class);
				        final int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
				        Window window = getWindow();
				        window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				        m.invoke(window, this.getResources().getColor(R.color.backgroundColor));
				    }catch(Exception e){
				    	ExceptionTracker.log(e);
				    }
			}
			
			if (CellService.service == null) {
				Intent serv = new Intent(this, CellService.class);
				startService(serv);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	  }

	  /**
	   * Wires the inflated layout once: list click listeners, three swipe-refresh handlers, the
	   * first trip and competition loads, and a layout listener that enlarges the drive dial. The
	   * auditLayout guard makes later calls do nothing.
	   */
	  public void init()
	  {
		  try {
			GeneralInfo.log("init");
			if( auditLayout == null ) {
				GeneralInfo.log("audit layout null");
					auditLayout = this.findViewById(R.id.auditlayout);
					((ListView)findViewById(R.id.triplist)).setOnItemClickListener(tripListener);
					((ListView)findViewById(R.id.awardslist)).setOnItemClickListener(awardListener);
					((ListView)findViewById(R.id.grouplist)).setOnItemClickListener(groupListener);
					swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.tripSwipeRefresh);
					swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
						@Override
						public void onRefresh() {
							try {
								// REFRESH rather than LOADING keeps the current list on screen,
								// and lets networkError show a toast instead of the error screen.
								loading = Loading.REFRESH;
								new GetTripsThread().start();
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}	
					});
					
					// A pull on the group list reloads competitions; getCompetition later clears
					// both group and awards spinners on the UI thread.
					groupSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.groupSwipeRefresh);
					groupSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
						@Override
						public void onRefresh() {
							try {
								getCompetition();
								awardsSwipeRefresh.setRefreshing(false);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}	
					});
					// A pull on the awards list reloads competitions; getCompetition's completion
					// handler turns both spinners off again.
					awardsSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.awardsSwipeRefresh);
					awardsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
						@Override
						public void onRefresh(){
							try {
								getCompetition();
								groupSwipeRefresh.setRefreshing(true);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}
					});
						
					
					tripListLayout = (LinearLayout) findViewById(R.id.tripListLayout);
					awardsListLayout = (LinearLayout) findViewById(R.id.awardsListLayout);
					groupListLayout = (LinearLayout) findViewById(R.id.groupListLayout);
					// Trips and competitions load on separate threads, so either may finish first;
					// setCurrentScreen here shows the spinner because loading was just set to
					// LOADING.
					try {
						
						GeneralInfo.log("getting trips");
						loading = Loading.LOADING;
						new GetTripsThread().start();
						
						getCompetition();
						setCurrentScreen();

					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				
					try {
						final RelativeLayout driveScoreFrame = (RelativeLayout)findViewById(R.id.driveScoreFrame);
						final FrameLayout topFrame = (FrameLayout)findViewById(R.id.topFrame);
						// Enlarge the drive score dial to fill the empty space left in the top frame
						topFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						    @Override
						    public void onGlobalLayout() {
						    	try {
						    		// Spare height is the top frame minus the home layout, less a
						    		// 32 px margin. Example: 900 - 800 = 100 gives 68 extra; a
						    		// 200x180 dial becomes 268 tall, scalar 1.34, width 180*1.34 =
						    		// 241. The listener is never removed, so it runs on every
						    		// layout pass but acts only while more than 32 px remain.
						    		int nSpace = topFrame.getHeight() - ((LinearLayout)findViewById(R.id.homeScreenLayout)).getHeight();
						    		if( nSpace > 32 ) {
							    		nSpace -= 32;
							    		int nTargetHeight = driveScoreFrame.getHeight() + nSpace;
							    		float scalar = (float)nTargetHeight / (float)driveScoreFrame.getHeight();
							    		int nTargetWidth = (int) ((float)driveScoreFrame.getWidth() * scalar);
							    		Log.d("auditDebug", "scalar: " + scalar + " height: "+ driveScoreFrame.getHeight() + " width: "+ driveScoreFrame.getWidth() + " necc: " + nTargetHeight +","+ nTargetWidth);
							    		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)driveScoreFrame.getLayoutParams();
							    		lp.height = nTargetHeight;
							    		lp.width = nTargetWidth;
							    		driveScoreFrame.setLayoutParams(lp);
							    	((ImageView)findViewById(R.id.driveScore)).setScaleX(scalar);
							    	((ImageView)findViewById(R.id.driveScore)).setScaleY(1.05f * scalar);
						    		}
						    	} catch(Exception e) {
						    		ExceptionTracker.log(e);
						    	}
						    }
						});
					} catch( Exception e ) {
						ExceptionTracker.log(e);
					}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	  }

	  /**
	   * Flips kitMode between 0 and 1 and passes the new value to the service; a value other than
	   * 0 or 1 is left unchanged, and nothing happens while the service is not running.
	   */
	  public void onToggleBlockButtonClick(View v)
	  {
		  try {
			if( CellService.service != null ) {
				if( kitMode == 0 ) {
					kitMode = 1;
					CellService.service.ProcessKit(kitMode);
				}
				else if( kitMode == 1 ) {
					kitMode = 0;
					CellService.service.ProcessKit(kitMode);
				}
				updateToggleBlocking();
			}	
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	  }
	  
	  public void updateToggleBlocking()
	  {
	  }
	  
	  public void updateAccessibility()
	  {
	  }

	/**
	 * A new adapter is built on each display because ProcessVehicles replaces listTrips with a new
	 * object, which an existing adapter would not see.
	 */
	public void tripLists()
	{
		try {
			TripListAdapter tripAdapter = new TripListAdapter(getApplicationContext(), listTrips);
			ListView tripList = (ListView) findViewById(R.id.triplist);
			tripList.setDividerHeight(5);
			tripList.setAdapter(tripAdapter);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Rebuilt for the same reason as tripLists, since processCompetition replaces competitions as
	 * a whole.
	 */
	public void groupList()
	{
		try {
			GroupListAdapter groupAdapter = new GroupListAdapter(getApplicationContext(), competitions);
			ListView groupList = (ListView) findViewById(R.id.grouplist);
			groupList.setDividerHeight(5);
			groupList.setAdapter(groupAdapter);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Rebuilt for the same reason, since processCompetition replaces awards as a whole.
	 */
	public void awardsList()
	{
		try {
			AwardsListAdapter awardsAdapter = new AwardsListAdapter(getApplicationContext(), awards);
			ListView awardsList = (ListView) findViewById(R.id.awardslist);
			awardsList.setDividerHeight(5);
			awardsList.setAdapter(awardsAdapter);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void showAlertDialog()
	{
	}

	/**
	 * Builds the info dialog for currentGroup: its invite code, its competition names, and ranks
	 * only for members. Members get Leave and, when canInvite is 1, Invite. Non-members get Join,
	 * which sends action 4 with the group's own id and invite code. The dialog is skipped when no
	 * activity is live.
	 */
	public void promptShowGroup(){
		try{
			if(activity != null){
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
					ad.setTitle(currentGroup.name + " Group");
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View promptsView = inflater.inflate(R.layout.audit_show_group_info, null, false);
					TextView  inviteCodeText = (TextView) promptsView.findViewById(R.id.auditShowGroupInfoInviteCodeText);
						inviteCodeText.setText("Invite Code:" + currentGroup.inviteCode);
					
					LinearLayout competitionNames = (LinearLayout) promptsView.findViewById(R.id.auditShowGroupInfoCompetitionNames);
					LinearLayout competitionRanks = (LinearLayout) promptsView.findViewById(R.id.auditShowGroupInfoCompetitionRanks);
					
					
					List<TrueCompetition> comps = currentGroup.indCompetitions;
					
					for(TrueCompetition comp : comps){
						TextView name = new TextView(getApplicationContext());
						name.setTextSize(16);
						name.setText("- " + comp.name);
						name.setTextColor(inviteCodeText.getCurrentTextColor());
						competitionNames.addView(name);
						if(currentGroup.membership == 1){
							TextView rank = new TextView(getApplicationContext());
								rank.setTextSize(16);
								rank.setTextColor(inviteCodeText.getCurrentTextColor());
								// processCompetition uses negative ranks for unranked
								// competitions, shown here as N/A.
								if(comp.currentRank < 0)
									rank.setText("Rank: N/A");
								else
									rank.setText("Rank: " + comp.currentRank);
							competitionRanks.addView(rank);
						}
					}
					
					ad.setView(promptsView);
					
					ad.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					if(currentGroup.membership == 1){
						ad.setNegativeButton("Leave Group", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								promptForLeaveGroup();
							}
						});
						if(currentGroup.canInvite == 1){
							ad.setNeutralButton("Invite User", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									promptInviteUser();
								}
							});
						}
					}
					else {
						ad.setNeutralButton("Join Group", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runCompActionMore(4, currentGroup.groupID, currentGroup.inviteCode.toString(), "");	
							}
						});
					}

					
				final Builder adf2 = ad;
				dialog = adf2.show();
			}
			
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	
	
	/**
	 * Marks trips as loaded, redraws, then records the refresh time that onResume compares with
	 * lastPolicy. It is called from the fetch thread, and setCurrentScreen posts the redraw to the
	 * UI thread.
	 */
	void finishedLoadingData()
	{
		try {
			loading = Loading.LOADED;
			setCurrentScreen();
			lastRefreshDate = new Date();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Posts one redraw to the UI thread that picks views from loading and screen. LOADING hides
	 * every layout behind the spinner, ERROR shows the retry button, LOADED shows the selected
	 * tab, and REFRESH changes nothing. Nothing is posted unless the activity is visible and the
	 * static reference is set.
	 */
	public void setCurrentScreen()
	{
		try {
			if (visible && activity != null){
					runOnUiThread(new Runnable(){
					public void run(){
						try {
							// Only this branch hides the home screen and all three lists; ERROR
							// shows the retry button over whatever layout was visible before.
							if (loading == Loading.LOADING) {
								((RelativeLayout) findViewById(R.id.homeScreen)).setVisibility(View.INVISIBLE);
								tripListLayout.setVisibility(View.INVISIBLE);
								awardsListLayout.setVisibility(View.INVISIBLE);
								groupListLayout.setVisibility(View.INVISIBLE);
								((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.networkErrorButton)).setVisibility(View.INVISIBLE);
							} 
							else if (loading == Loading.ERROR) {
								swipeRefresh.setRefreshing(false);
								((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
								((LinearLayout) findViewById(R.id.networkErrorButton)).setVisibility(View.VISIBLE);
							} 
							else if (loading == Loading.LOADED) {
								swipeRefresh.setRefreshing(false);
								if (screen == Screen.HOME) {
									GeneralInfo.log("setting home screen");
																	
									ImageView ivPhoneScoreDial = (ImageView) findViewById(R.id.phoneScore);
									try {
										ivPhoneScoreDial.setBackgroundDrawable(getScoreAnimation("phone", nPhoneScore));
									} catch (NumberFormatException e) {
										GeneralInfo.log("phone score is not a number");
										ivPhoneScoreDial.setBackgroundDrawable(getScoreAnimation("phone", 0));
									}
									// The background may be null when getScoreAnimation failed, so
									// both dials are null-checked before the animation is started.
									AnimationDrawable phoneScoreAnim = (AnimationDrawable) ivPhoneScoreDial.getBackground();
									
									ImageView ivDriveScoreDial = (ImageView) findViewById(R.id.driveScore);
									try {
										ivDriveScoreDial.setBackgroundDrawable(getScoreAnimation("drive", nDriveScore));
									} catch (NumberFormatException e) {
										ivDriveScoreDial.setBackgroundDrawable(getScoreAnimation("drive", 0));
									}
									AnimationDrawable driveScoreAnim = (AnimationDrawable) ivDriveScoreDial.getBackground();
	
									((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.homeScreen)).setVisibility(View.VISIBLE);
									
									tripListLayout.setVisibility(View.INVISIBLE);
									awardsListLayout.setVisibility(View.INVISIBLE);
									groupListLayout.setVisibility(View.INVISIBLE);
									overridePendingTransition(0, 0); 	
									// Stopping, rewinding to frame 0 and setting one-shot makes
									// the dial replay from zero on each visit to the home tab and
									// stop on its final frame.
									if( phoneScoreAnim != null ) {
										phoneScoreAnim.stop();
										phoneScoreAnim.selectDrawable(0);
										phoneScoreAnim.setOneShot(true);
										GeneralInfo.log("starting animation");
										phoneScoreAnim.start();
									}
									if( driveScoreAnim != null ) {
										driveScoreAnim.stop();
										driveScoreAnim.selectDrawable(0);
										driveScoreAnim.setOneShot(true);
										driveScoreAnim.start();
									}
								} else if (screen == Screen.TRIPS) {
									tripLists();
									awardsListLayout.setVisibility(View.INVISIBLE);
									groupListLayout.setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.homeScreen)).setVisibility(View.INVISIBLE);
									tripListLayout.setVisibility(View.VISIBLE);
								} 
								else if (screen == Screen.COMPETE) {
									groupList();
									awardsListLayout.setVisibility(View.INVISIBLE);
									groupListLayout.setVisibility(View.VISIBLE);
									tripListLayout.setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.homeScreen)).setVisibility(View.INVISIBLE);
				
									// The flag and the message sit in two preference files that
									// share the key name. The message is offered on each visit to
									// this tab until the flag is set.
									SharedPreferences pref2 = getSharedPreferences("dontShowSensorErrorMessage", Context.MODE_PRIVATE);
									boolean useDontShowSensorErrorMessage = pref2.getBoolean("dontShowSensorErrorMessage", false);
									
									SharedPreferences pref = getSharedPreferences("sensorErrorMessage", Context.MODE_PRIVATE);
									String sensorMessage = pref.getString("dontShowSensorErrorMessage", "");
									
									if(!sensorMessage.equals("") && !useDontShowSensorErrorMessage){
										promptSensorErrorMessage(sensorMessage);
									}
									
								} else if (screen == Screen.AWARDS) {
									awardsList();
									tripListLayout.setVisibility(View.INVISIBLE);
									awardsListLayout.setVisibility(View.VISIBLE);
									groupListLayout.setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.loadingScreen)).setVisibility(View.INVISIBLE);
									((RelativeLayout) findViewById(R.id.homeScreen)).setVisibility(View.INVISIBLE);
								}
							}
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}
				});
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Runs on GetTripsThread. It posts device name, credentials, fleet id, IMEI and cached
	 * vehicles, then passes the whole reply to ProcessVehicles. IOExceptions are rethrown so the
	 * thread can call networkError; other exceptions are only logged and leave the loading state
	 * as it was.
	 */
	public void getTrips() throws IOException
	{
		try {
			System.out.println("GETTING TRIPS NOW");
			URL url = new URL("https://phones.example/vehicles8.php?");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			// With compression on, the request asks for an octet stream and the reply is read
			// through InflaterInputStream, which expects zlib-deflated data.
			if( Policy.allowCompressionZ == 1 )
				conn.setRequestProperty("Accept", "application/octet-stream");
			String username = "";
			String password = "";
			String deviceName = "";
			String fleetID = "";
			try {
				System.out.println("Getting The Username and password");
				SharedPreferences pref = getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
				username = pref.getString("cellcontrolauditusername", username);
				password = pref.getString("cellcontrolauditpassword", password);
				deviceName = pref.getString("cellcontrolauditdevicename", deviceName);
				fleetID = pref.getString("cellcontrolauditfleetid", fleetID);
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			String post_string = "phone=";
			String name = "";
			// An empty stored device name falls back to the service's phone number for the phone
			// field.
			if (deviceName.equals("")) {
				name = CellService.phoneNumber;
			} else {
				name = deviceName;
			}
			post_string += PHPSafeEncoder.encode(name);
			post_string += "&username=" + PHPSafeEncoder.encode(username);
			post_string += "&password=" + PHPSafeEncoder.encode(password);
			post_string += "&entityID=" + PHPSafeEncoder.encode(fleetID);
			post_string += "&imei=" + imeiAudit;
			post_string += "&cachedVehicles=" + cachedVehicles;
			wr.write(post_string);
			wr.flush();
			InputStream is;
			int chunkSize = 1024;
			if( Policy.allowCompressionZ == 1 ) 
				is = new java.util.zip.InflaterInputStream(conn.getInputStream());
			else
				is = conn.getInputStream();
			wr.close();
			StringBuffer response = new StringBuffer();
			byte[] byteArray = new byte[chunkSize];
			int n = 0;
			try {
				// Reads 1024-byte chunks until read returns -1 and appends each one as text.
				while((n = is.read(byteArray)) != -1) {
					response.append(new String(byteArray,0,n));
				}
			} finally {
				// Runs even when reading fails, so the stream and connection are released before
				// the IOException reaches GetTripsThread.
				is.close();
				conn.disconnect();
			}
			String responseString = response.toString();
			ProcessVehicles(responseString,0);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			ExceptionTracker.log(e);
			e.printStackTrace();
		}
	}

	/**
	 * A null listener is allowed for the button; pressing it just dismisses the dialog.
	 */
	public void message(String string, String button, String title) {
		try {
			new AlertDialog.Builder(this).setTitle(title).setMessage(string).setNeutralButton(button, null).show();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	String cachedCompetitionString = "";
	/**
	 * Parses the trips reply when visible. Field 4 holds comma-separated home values, and field 5
	 * holds trips separated by '^' with comma-separated values. A reply with six or fewer fields,
	 * such as "a|b|c", leaves an empty trip list and still marks loading finished. A bad number in
	 * a location or score aborts the parse in the outer catch, so listTrips is kept and loading
	 * stays unfinished.
	 */
	void ProcessVehicles(String responseString,int shouldDelete){
		try {
			if(visible){
				
				// "|notregistered|" anywhere in the reply flags the account. Pressing OK clears
				// the flags and calls startAuditActivity, which with ranBootActivity false opens
				// Bootactivity and finishes this activity. Parsing still continues afterwards.
				if(responseString.contains("|notregistered|")){
					Bootactivity.notRegistered = true;
					if (activity != null && visible)
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									new AlertDialog.Builder(activity).setTitle("Not Registered")
										.setMessage("Account is not registered")
										.setNeutralButton("OK", new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int which) {
													installed = false;
													CellService.ranBootActivity = false;
													AuditActivity.startAuditActivity(activity);
												}
											})
											.show();
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}
							}
						});
				}
				
			
				ArrayList<Trips> tempListTrips = new ArrayList<Trips>();
				ArrayList<location> tempLocations = new ArrayList<location>();
				
				String[] fields = responseString.split("\\|");
				if( fields.length > 5 ) {
					String phoneScore = "";
					String drivingScore = "";
					String milesDriven = "";
					String allTripLocations = "";
					String tripStart = "";
					String tripEnd = "";
					String shortDate = "";
					String tripStartDate = "";
					String ecoScore = "";
					String talkTime = "";
					String phoneTime = "";
					int driverIcon = -1;
					String validated = "0";
					String tripID = "";
					String events = "";
					String iDriverAcceleration = "0";
					String iDriverAggressivness = "0";
					String iDriverBrake = "0";
					String iDriverCornering = "0";
					String iDriverSpeeding = "0";
					String iPhoneApp = "0";
					String iPhoneTalk = "0";
					String showUK = "0";
					int allowEdit = 0;
					
					String homeScreenData = fields[4];
					savedHomeScreenData = homeScreenData;
					final String[] fields2 = homeScreenData.split("\\,");
					// At least 8 home values are needed: miles, phone score, drive score, days,
					// hours, minutes, points and the unit flag; empty values show as 0. This
					// runnable is posted before finishedLoadingData posts its redraw, so the
					// scores are set by the time the dials are built.
					if( fields2.length > 7 ) {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									((TextView)findViewById(R.id.milesDriven)).setText(fields2[0].equals("") ? "0" : fields2[0]);
									nPhoneScore = Integer.parseInt(fields2[1].equals("") ? "0" : fields2[1]);
									((TextView)findViewById(R.id.phoneScoreNum)).setText(Integer.toString(nPhoneScore));
									nDriveScore = Integer.parseInt(fields2[2].equals("") ? "0" : fields2[2]);
									((TextView)findViewById(R.id.driveScoreNum)).setText(Integer.toString(nDriveScore));
									((TextView)findViewById(R.id.daysSpent)).setText(fields2[3].equals("") ? "0" : fields2[3]);
									((TextView)findViewById(R.id.hoursSpent)).setText(fields2[4].equals("") ? "0" : fields2[4]);
									((TextView)findViewById(R.id.minutesSpent)).setText(fields2[5].equals("") ? "0" : fields2[5]);
									((TextView)findViewById(R.id.pointsEarned)).setText(fields2[6].equals("") ? "0" : fields2[6]);
									try {
										// A missing or non-numeric unit flag falls back to 0 and
										// leaves the miles label.
										currentUK = Integer.parseInt(fields2[7]);
									} catch (Exception e) {
										currentUK = 0;
										ExceptionTracker.log(e);
									}
									if( currentUK == 1 )
										((TextView)findViewById(R.id.milesDrivenLabel)).setText("KM DRIVEN");
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}
							}
						});
					}
					
					
					String tripData = fields[5]; 		// holds all trip data, need to parse into each individual trip
					// Per trip, value 0 is not read. Values 1 to 5 are drive score, phone score,
					// start, end and miles, value 6 holds locations, and values 7 to 11 hold eco
					// score, talk time, phone time, start date and driver code. Values 12 to 22
					// are optional extras. Trips with six or fewer values are skipped.
					String[] fields3 = tripData.split("\\^");
					for (int i = 0; i < fields3.length; i++) {
						String singleTripData = fields3[i]; 		// will hold each individual trip data
						String[] fields4 = singleTripData.split("\\,");
						if( fields4.length > 5 ) {
							drivingScore 	= fields4[1];
							phoneScore 		= fields4[2];
							tripStart 		= fields4[3];
							tripEnd 		= fields4[4];
							milesDriven 	= fields4[5];
							allTripLocations = "";
							// Every per-trip value is reset here, so a short record never inherits
							// values from the trip before it.
							tempLocations	= new ArrayList<location>();
							tripStartDate 	= "";
							ecoScore 		= "";
							talkTime 		= "";
							phoneTime 		= "";
							driverIcon 		= -1;
							validated 		= "0";
							tripID 			= "";
							events 			= "";
							iDriverAcceleration = "0";
							iDriverAggressivness  = "0";
							iDriverBrake = "0";
							iDriverCornering = "0";
							iDriverSpeeding = "0";
							iPhoneApp = "0";
							iPhoneTalk = "0";
							showUK = "0";
							allowEdit = 0;
							int trueDriver = 0;
							
							// Values 7 to 11 are read only when there are more than 11 values, so
							// an 8-value record keeps all of them at their defaults.
							if( fields4.length > 11 ) {
								ecoScore = fields4[7];
								talkTime = fields4[8];
								phoneTime = fields4[9];
								tripStartDate = fields4[10];
								try {
									// A non-numeric driver code leaves trueDriver at 0, meaning no
									// icon and an empty label.
									trueDriver = Integer.parseInt(fields4[11]);
									Log.d("auditDebug", " trueDriver: " + trueDriver);
								} catch (NumberFormatException e) {
									
								}
								// Any positive code picks the driver icon and any negative code
								// the passenger icon. Code 0 leaves driverIcon at -1, which the trip
								// adapter takes as "hide the icon".
								if(trueDriver > 0)
									driverIcon = R.drawable.driver;
								else if (trueDriver < 0)
									driverIcon = R.drawable.passenger;
								try {
									if( fields4.length > 12 ) {
										tripID 	= fields4[12];
									}
									if( fields4.length > 13 )  {
										events  = fields4[13];
									}
									if( fields4.length > 14 )
										validated = fields4[14];
									if( fields4.length > 15 )
										iDriverAcceleration = fields4[15];
									if( fields4.length > 16 )
										iDriverAggressivness  = fields4[16];
									if( fields4.length > 17 )
										iDriverBrake = fields4[17];
									if( fields4.length > 18 )
										iDriverCornering = fields4[18];
									if( fields4.length > 19 )
										iDriverSpeeding = fields4[19];
									if( fields4.length > 20 )
										iPhoneApp = fields4[20];
									if( fields4.length > 21 )
										iPhoneTalk = fields4[21];
									if( fields4.length > 22 )
										showUK = fields4[22];
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}
							}
							
							if( fields4.length > 6 ) {
								allTripLocations = fields4[6];
								// Locations are separated by '*'. Each is split on '#' and needs
								// at least three parts, with longitude before latitude. The
								// constructor takes them in reverse: "-97.1#32.7#x" becomes
								// location(32.7, -97.1).
								String fields5[] = allTripLocations.split("\\*");
								for (int k = 0; k < fields5.length; k++) {
									String eachLocation = fields5[k];
									String fields6[] = eachLocation.split("\\#");
									if( fields6.length > 2 ) {
										String sLong = fields6[0];
										String sLat = fields6[1];
										location temp = new location(Double.valueOf(sLat), Double.valueOf(sLong));
										tempLocations.add(temp);
									}
								}
							}
							
							List<MapEvent> MyEventList = new ArrayList<MapEvent>();
							// Events are parsed only when the string is longer than 5 characters.
							// They are separated by '@', and each needs five '('-separated parts
							// to become a MapEvent.
							if(events.length() > 5){
								String myEvents[] = events.split("\\@");
								for(String event: myEvents){
									String fields7[] = event.split("\\(");
									if( fields7.length > 4 ) {
										MapEvent myMapEvent = new MapEvent(fields7[0], fields7[1], fields7[2], fields7[3], fields7[4]);
										MyEventList.add(myMapEvent);
									}
								}
							}
								
							shortDate = tripStart + "-" + tripEnd;
							// A trip is kept only when start and end each split into at least two
							// whitespace-separated parts, such as a date and a time; "08:15" alone
							// drops the trip.
							String fields7[] = tripStart.split("\\s+");
							String fields8[] = tripEnd.split("\\s+");
							if( fields7.length > 1 && fields8.length > 1 ) {
								Trips temp = new Trips();
								temp.tripName = tripStartDate;
								temp.tripTime = shortDate;
								temp.locationList = tempLocations;
								temp.miles = milesDriven;
								temp.phoneScore = phoneScore;
								temp.drivingScore = drivingScore;
								temp.talkTime = talkTime;
								temp.phoneTime = phoneTime;
								temp.ecoScore = ecoScore;
								temp.driverIcon = driverIcon;
								temp.events = MyEventList;
								// Parsed as double and then truncated, so "3.9" becomes 3;
								// non-numeric text throws and aborts the whole parse.
								temp.iDriverAcceleration = (int) Double.parseDouble(iDriverAcceleration);
								temp.iDriverAggressiveness  = (int) Double.parseDouble(iDriverAggressivness);
								temp.iDriverBrake = (int) Double.parseDouble(iDriverBrake);
								temp.iDriverCornering = (int) Double.parseDouble(iDriverCornering);
								temp.iDriverSpeeding = (int) Double.parseDouble(iDriverSpeeding);
								temp.iPhoneApp = (int) Double.parseDouble(iPhoneApp);
								temp.iPhoneTalk = (int) Double.parseDouble(iPhoneTalk);
								temp.showUK = Integer.parseInt(showUK);
								temp.allowEdit = allowEdit;
								if( !tripID.equals("") )
									temp.tripID = Integer.parseInt(tripID);
								// Driver codes 1 to 3 give "(D)" with showDriver 1, codes -1 to -3
								// give "(P)" with showDriver -1, and 0 gives an empty label. Any
								// other code leaves the Trips defaults.
								if( trueDriver == 0 ) {
									temp.driverLabel = "";
								} 
								if( trueDriver == 1 ) { 
									temp.driverLabel = "(D)";
									temp.showDriver = 1;
								}
								if( trueDriver == 2 ) { 
									temp.driverLabel = "(D)";
									temp.showDriver = 1;
								} 
								if( trueDriver == 3 ) { 
									temp.driverLabel = "(D)";
									temp.showDriver = 1;
								}


								if( trueDriver == -1 ) {
									temp.driverLabel = "(P)";
									temp.showDriver = -1;
								}
								if( trueDriver == -2 ) { 
									temp.driverLabel = "(P)";
									temp.showDriver = -1;
								} 
								if( trueDriver == -3 ) { 
									temp.driverLabel = "(P)";
									temp.showDriver = -1;
								}
								
								temp.doDriver = 0;
								Log.d("auditDebug", "Policy.showDriverPass:  "+Policy.showDriverPass);
								// With showDriverPass 1 and validated -1 or 1, the label becomes
								// "*" and is appended to the name, for example "Monday *". Editing
								// is allowed for any mode of at least 1 except 3. When the mode is
								// below 1, showDriver is forced to 0 whatever the driver code set.
								if( Policy.showDriverPass >= 1 ) {
									try {
										int nValidated = Integer.parseInt(validated);
										if( (nValidated == -1 || nValidated == 1) && Policy.showDriverPass == 1) {
											temp.driverLabel = "*";
											temp.tripName = temp.tripName + " " + temp.driverLabel;
										}
									} catch (NumberFormatException e) {
										
									} catch (Exception e) {
										ExceptionTracker.log(e);
									}
									if( Policy.showDriverPass >= 1 && Policy.showDriverPass != 3 ) {
										temp.allowEdit = 1;
									} else {
										temp.allowEdit = 0;
									}
									temp.doDriver = 1;
								}
								else
									temp.showDriver = 0;
								tempListTrips.add(temp);
							}
						}
					}
				}
				// The list is swapped in one assignment, even when empty, so the adapter never
				// sees a half-built list.
				listTrips = tempListTrips;
				
				finishedLoadingData();
				
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Runs on the UI thread. During a swipe refresh it shows a toast, stops the spinner and
	 * returns to LOADED, so the old content stays. During the first load or a retry it switches to
	 * the error screen with the retry button.
	 */
	public void networkError() {
		try {
			if (loading == Loading.REFRESH) {
				Toast toast = Toast.makeText(this, "Unable to communicate via network", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				swipeRefresh.setRefreshing(false);
				loading = Loading.LOADED;
			} else {
				this.loading = Loading.ERROR;
				setCurrentScreen();
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Reloads the static credentials first. Until the service reports that the boot flow has run,
	 * it opens Bootactivity and finishes any live instance; otherwise it opens this activity.
	 * NEW_TASK is set because the context may not be an Activity.
	 */
	static void startAuditActivity(Context context) {
		try {
			getUsernamePassword(context);
			if( CellService.ranBootActivity == false ) {
				if( CellService.service != null )
					CellService.service.GeneralInfo("AuditInstalled == false, launching bootActivity");
				Intent i = new Intent(context, Bootactivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				if (AuditActivity.activity != null)
					activity.finish();
			} else {
				Intent i = new Intent(context, AuditActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);		
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * The current static values are the defaults, so a missing preference key keeps whatever was
	 * loaded before.
	 */
	public static void getUsernamePassword(Context context) {
		try {
				System.out.println("Getting The Username and password");
				SharedPreferences pref = context.getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
				username = pref.getString("cellcontrolauditusername", username);
				password = pref.getString("cellcontrolauditpassword", password);
				deviceName = pref.getString("cellcontrolauditdevicename", deviceName);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Passes the tapped row index as the "position" extra; listTrips keeps the same order as the
	 * rows.
	 */
	public class tripListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			try {
				Intent i = new Intent(getApplicationContext(), MapActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("position", position);
				if(activity != null)
					activity.startActivity(i);
		
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	}
	
	/**
	 * Shows the tapped award's summary and description. OK cancels through the dialog field and
	 * then clears it.
	 */
	public class AwardListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			try {
				if(activity != null){
					AlertDialog.Builder adfc = new AlertDialog.Builder(activity);
					Award award = (Award) arg0.getItemAtPosition(position);
					adfc.setTitle(award.summary);
					adfc.setMessage(award.desc);
						adfc.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialogInterface, int i) {
					            dialog.cancel();	
					            dialog = null;	  
					        }
					    });
					final Builder adf = adfc;
					dialog = adf.show();
				}
				
				
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	}
	
	/**
	 * getItemAtPosition goes through GroupListAdapter.getItem, so the selected Competition comes
	 * from the list bound most recently.
	 */
	public class GroupListClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			try {
				currentGroup = (Competition) arg0.getItemAtPosition(position);
				promptShowGroup();
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	}
	
	
	/**
	 * Holders are stored as row tags, so recycled rows skip the child lookups.
	 */
	static class TripViewHolder
	{
		TextView date;
		TextView time;
		TextView drive;
		TextView phone;
		ImageView driver;
	}
	static class AwardViewHolder
	{
		TextView text;
		TextView points;
		ImageView icon;
	}
	static class GroupViewHolder
	{
		TextView groupNmae;
		TextView rank;
	}

	/**
	 * IOExceptions, including timeouts from getTrips, are reported through networkError on the UI
	 * thread, and only while a visible activity is live.
	 */
	public class GetTripsThread extends Thread 
	{
		@Override
		public void run() {
			try {
				AuditActivity.this.getTrips();
			} catch (IOException e) {
				AuditActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (AuditActivity.activity != null && visible)
								AuditActivity.activity.networkError();
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}
				});
			} catch (Exception e) {
				ExceptionTracker.log(e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds the list passed in, not a copy, so it shows listTrips as it was when the adapter was
	 * built.
	 */
	public class TripListAdapter extends BaseAdapter
	{
		Context context;
		private List<Trips> tripList;
		
		public TripListAdapter(Context context, List<Trips> tripList)
		{
			this.context = context;
			this.tripList = tripList;
		}

		@Override
		public int getCount() {
			return tripList.size();
		}

		@Override
		public Object getItem(int position) {
			return tripList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through its holder. The driver icon shows only when driver display
		 * is on and the trip has an icon other than -1. After a logged exception null is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				TripViewHolder holder = null;
				if (convertView == null) {
					LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflator.inflate(R.layout.audit_trip_list_adapter_view, parent, false);
					holder = new TripViewHolder();
					holder.date = (TextView) convertView.findViewById(R.id.tripListDate);
					holder.time = (TextView) convertView.findViewById(R.id.tripListTime);
					holder.phone = (TextView) convertView.findViewById(R.id.tripListPhoneScore);
					holder.drive = (TextView) convertView.findViewById(R.id.tripListDriveScore);
					holder.driver = (ImageView) convertView.findViewById(R.id.tripListDriverIcon);
					convertView.setTag(holder);
				} else {
					holder = (TripViewHolder) convertView.getTag();
				}
	
				Trips trip = tripList.get(position);
				holder.date.setText(trip.getTripName());
				holder.time.setText(trip.getTripTime());
				holder.phone.setText(trip.getPhoneScore());
				holder.drive.setText(trip.getDrivingScore());
				Log.d("auditDebug","trip.getDriverIcon: " + trip.getDriverIcon());
				if(Policy.showDriverPass >= 1 && trip.getDriverIcon() != -1){
					holder.driver.setVisibility(View.VISIBLE);
					holder.driver.setImageDrawable(getResources().getDrawable(trip.getDriverIcon()));
				} else {
					holder.driver.setVisibility(View.INVISIBLE);
				}
				return convertView;
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
			return null;
		}
	}
	
	/**
	 * Binds the award list passed in, not a copy.
	 */
	public class AwardsListAdapter extends BaseAdapter
	{
		Context context;
		private List<Award> awardList;
		
		public AwardsListAdapter(Context context, List<Award> awardList)
		{
			this.context = context;
			this.awardList = awardList;
		}

		@Override
		public int getCount() {
			return awardList.size();
		}

		@Override
		public Object getItem(int position) {
			return awardList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				AwardViewHolder holder = null;
				if (convertView == null) {
					LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflator.inflate(R.layout.audt_award_list_adapter_view, parent, false);
					holder = new AwardViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.awardListIcon);
					holder.text = (TextView) convertView.findViewById(R.id.awardListText);
					holder.points = (TextView) convertView.findViewById(R.id.awardListPointsText);
					convertView.setTag(holder);
				} else {
					holder = (AwardViewHolder) convertView.getTag();
				}
				// Turns the image path into a resource name: "awards/gold-star.png" becomes
				// "awards_gold_star". An empty name uses the default header icon, and a name with
				// no match makes getIdentifier return 0.
				Award currentAward = awardList.get(position);
				String awardName = currentAward.showImage;
				awardName = awardName.replace("/", "_");
				awardName = awardName.replace("-", "_");
				int extensionIndex = awardName.indexOf(".");
				if(extensionIndex >= 0)
					awardName = awardName.substring(0, extensionIndex);
				if(awardName.equals(""))
					holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.awards_header_icon));
				else{
					int resourceID = getResources().getIdentifier(awardName, "drawable", getPackageName());
					holder.icon.setImageResource(resourceID);
				}
				
				// Awards with trueType 1 get the lighter grey background and all others the darker
				// one.
				if(currentAward.trueType == 1)
					convertView.setBackgroundColor(Color.parseColor("#E5E5E5"));
				else
					convertView.setBackgroundColor(Color.parseColor("#CCCCCC"));
				
				holder.text.setText(currentAward.summary);
				holder.points.setText(currentAward.points + " pts");
				return convertView;
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
			return null;
		}
	}
	
	/**
	 * Binds the competition list passed in, not a copy.
	 */
	public class GroupListAdapter extends BaseAdapter
	{
		Context context;
		private List<Competition> groupList;
		
		public GroupListAdapter(Context context, List<Competition> groupList)
		{
			this.context = context;
			this.groupList = groupList;
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			return groupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				GroupViewHolder holder = null;
				if (convertView == null) {
					LayoutInflater layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflator.inflate(R.layout.audit_group_list_adapter_view, parent, false);
					holder = new GroupViewHolder();
					holder.groupNmae = (TextView) convertView.findViewById(R.id.groupName);
					holder.rank = (TextView) convertView.findViewById(R.id.groupRank);
					convertView.setTag(holder);
				} else {
					holder = (GroupViewHolder) convertView.getTag();
				}
				Competition group = groupList.get(position);
				holder.groupNmae.setText(group.name);
				// Membership 1 shows the rank or N/A, 2 shows a green "Invited", and 3 shows a
				// blue "Available".
				if(group.membership == 1){
					if(group.currentRank < 0){
						holder.rank.setText("Rank: N/A");
					}
					else{
						holder.rank.setText("Rank: " + group.currentRank);
					}
				}
				else if (group.membership == 2){
					holder.rank.setText("Invited");
					holder.rank.setTextColor(getResources().getColor(R.color.driveUpGreen));
				}
				else if (group.membership == 3){
					
					holder.rank.setText("Available");
					holder.rank.setTextColor(getResources().getColor(R.color.driveUpBlue));
				}
				return convertView;
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
			return null;
		}
	}
	

	/**
	 * Built from one '~'-separated award record in processCompetition; toString is only used to
	 * build log text.
	 */
	private class Award
	{
		String name;
		String awardDate;
		String groupName;
		String desc;
		String summary;
		String showImage;
		int awardType;
		int groupID;
		int points;
		int trueType;
		public String toString(){
			String out = "";
			try{
				out +="Award:\n";
				out +="name:"+name +" awardDate:"+awardDate+" groupName:"+groupName+" desc:"+desc+" summary:"+summary+" showImage:"+showImage;
				out +="awardType:"+awardType+" groupID:"+groupID+" points:"+points+" trueType:"+trueType;
			}catch(Exception e){
				ExceptionTracker.log(e);
			}
			return out;
		}
	}

	/**
	 * Built from one comma-separated group record. currentRank is derived from its competitions
	 * and stays -1 when it has none.
	 */
	private class Competition{
		long groupID;
		String name;
		String inviteCode;
		String joinDate;
		String createDate;
		int canInvite;
		int membership;
		int ownerID;
		int currentRank;
		List<TrueCompetition> indCompetitions = new ArrayList<TrueCompetition>();
		public String toString(){
			String out = "";
			try{
				out += "Competition: "+"\n";
				out +="name:"+name +" inviteCode:"+inviteCode+" joinDate:"+joinDate+" createDate:"+createDate+"\n";
				out +="groupID:"+groupID+" canInvite:"+canInvite+" membership:"+membership+" ownerID:"+ownerID+" currentRank:"+currentRank+"\n";
				for(TrueCompetition tc : indCompetitions)
					out += tc;
				out +="\n";
			}catch(Exception e){
				ExceptionTracker.log(e);
			}
			return out;
		}
	}
	
	/**
	 * Built from one '^'-separated competition record inside a group.
	 */
	private class TrueCompetition{
		int compID;
		int compType;
		String name;
		String summary;
		int currentRank;
		int possibleRank;
		public String toString(){
			String out = "";
			try{
				out +="True Competition:\n";
				out += "name: "+name+" summary:"+summary;
				out +="compID:"+compID+" compType:"+compType+" currentRank:"+currentRank + " possibleRank:"+possibleRank; 
			}catch(Exception e){
				ExceptionTracker.log(e);
			}
			return out;
		}
	}

	/**
	 * Copies the service's kit mode. If the service is not running, the resulting exception is
	 * logged and kitMode stays as it was.
	 */
	public static void updateKit() 
	{
		try {
			kitMode = CellService.service.policy.kitMode;
			if( activity != null && visible )
				activity.updateToggleBlocking();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Shows the message as a centred toast, only while a visible activity is live.
	 */
	public static void policyDone(final String message) 
	{
		try {
			if( activity != null && visible ) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}
				});
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * Records the policy time that onResume compares with lastRefreshDate.
	 */
	public static void policyDone(Date date) 
	{
		try {
			lastPolicy = date;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Must run on the UI thread because it touches the swipe view; REFRESH keeps the content
	 * visible while the fetch runs.
	 */
	public void refreshTrips()
	{
		try {
			swipeRefresh.setRefreshing(true);
			loading = Loading.REFRESH;
			new GetTripsThread().start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void onHelpButtonClicked(View v)
	{
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://account.example/download/help/index.php?type=3"));
	    	startActivity(browserIntent);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Set by showProgress(true) on the UI thread and cancelled by showProgress(false).
	 */
	DialogInterface progressDialog = null;
	
	/**
	 * Both show and hide are posted to the UI thread in call order, so a hide always runs after
	 * the show posted before it. A hide with no earlier show fails on the null field and is only
	 * logged.
	 */
	private synchronized void showProgress( boolean bShow ) {
		if( bShow ) {
			runOnUiThread(new Runnable(){
			public void run(){
				try {
						progressDialog = ProgressDialog.show(activity, null, "Connecting to server...");
				} catch(Exception e){
						ExceptionTracker.log(e);
				}
				}
		    });	
		} else {
			runOnUiThread(new Runnable(){
			public void run(){
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					ExceptionTracker.log(e);
				}
				}
		    });	
		}
	}
	
	
	/**
	 * Posts a competition action (here only 1, leave) for a group from a worker thread. A '1' in
	 * the second '|' field counts as success. The competition list is reloaded either way. A reply
	 * without a '|' throws on fields[1] and shows an "Error:" message.
	 */
	public void runCompAction(final int val, final long groupID){
		try {
			new Thread() {
				public void run() {
					try {
						showProgress(true);
						URL url = new URL("https://phones.example/competitionaction.php");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setReadTimeout(60000);
						conn.setConnectTimeout(60000);
						if( Policy.allowCompressionZ == 1 )
							conn.setRequestProperty("Accept", "application/octet-stream");
						String username = "";
						String password = "";
						String deviceName = "";
						try {
							System.out.println("Getting The Username and password");
							SharedPreferences pref = getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
							username = pref.getString("cellcontrolauditusername", username);
							password = pref.getString("cellcontrolauditpassword", password);
							deviceName = pref.getString("cellcontrolauditdevicename", deviceName);
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
						OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
						String post_string = "";
						post_string += "&phone_unq=" + Policy.phoneUniqueId;
						post_string += "&fval=" + val;
						post_string += "&fgroupID=" +  groupID;
						GeneralInfo.log("post string: "+post_string);
						wr.write(post_string);
						wr.flush();
						InputStream is;
						int chunkSize = 1024;
						is = conn.getInputStream();
						wr.close();
						StringBuffer response = new StringBuffer();
						byte[] byteArray = new byte[chunkSize];
						int n = 0;
						while((n = is.read(byteArray)) != -1) {
							response.append(new String(byteArray,0,n));
						}
						String responseString = response.toString();
						String[] fields = responseString.split("\\|");
						for(String field :fields){
						}
						showProgress(false);
						// On failure val is passed on, but 1 has no case in promptErrorMessage's
						// cancel switch, so no prompt reopens.
						if(fields[1].equals("1"))
							promptErrorMessage("Success", -1);
						else promptErrorMessage("Error", val);
						getCompetition();
						
					} catch (IOException e) {
						showProgress(false);
						promptErrorMessage("Network Error", val);
						ExceptionTracker.log(e);
					} catch (Exception e) {
						showProgress(false);
						promptErrorMessage("Error:" +e, val);
						ExceptionTracker.log(e);
					}
				}
			}.start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	
	/**
	 * Posts credentials, entity, phone id, action and group, adding text and inviteCode only when
	 * non-empty. The second '|' field is a numeric result code. -2, -5 and -6 show messages only
	 * for the action that can cause them, and 1 shows success and reloads groups. Other codes only
	 * close the progress dialog.
	 */
	public void runCompActionMore(final int val, final long groupID, final String text, final String inviteCode){
		try {
			new Thread() {
				public void run() {
					try {
						showProgress(true);
						URL url = new URL("https://phones.example/competitionaction.php");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setReadTimeout(60000);
						conn.setConnectTimeout(60000);
						if( Policy.allowCompressionZ == 1 )
							conn.setRequestProperty("Accept", "application/octet-stream");
						String username = "";
						String password = "";
						String deviceName = "";
						try {
							System.out.println("Getting The Username and password");
							SharedPreferences pref = getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
							username = pref.getString("cellcontrolauditusername", username);
							password = pref.getString("cellcontrolauditpassword", password);
							deviceName = pref.getString("cellcontrolauditdevicename", deviceName);
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
						OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
						String post_string = "";
							post_string += "&username=" + PHPSafeEncoder.encode(username);
							post_string += "&password=" + PHPSafeEncoder.encode(password);
							post_string += "&entityID=" + PHPSafeEncoder.encode(Policy.myEntity + "");
							post_string += "&phone_unq=" + PHPSafeEncoder.encode(Policy.phoneUniqueId + "");
						post_string += "&fval=" + PHPSafeEncoder.encode(val + "");
							post_string += "&fgroupID=" +PHPSafeEncoder.encode(groupID + "");;
							if(text != null && text.length() > 0)
								post_string += "&text=" +PHPSafeEncoder.encode(text);
							if(inviteCode != null && inviteCode.length() > 0)
								post_string += "&inviteCode=" +PHPSafeEncoder.encode(inviteCode);
						wr.write(post_string);
						wr.flush();
						InputStream is;
						int chunkSize = 1024;
						is = conn.getInputStream();
						wr.close();
						StringBuffer response = new StringBuffer();
						byte[] byteArray = new byte[chunkSize];
						int n = 0;
						while((n = is.read(byteArray)) != -1) {
							response.append(new String(byteArray,0,n));
						}
						String responseString = response.toString();
						String[] fields = responseString.split("\\|");
						for(String field :fields){
						}
						
						// A non-numeric or missing code throws and shows an "Error:" message with
						// val, so for actions 4, 5 and 7 dismissing it reopens the input prompt.
						int responseVal = Integer.parseInt(fields[1]);
						
						showProgress(false);
						switch(responseVal){
							case -2:
								if(val == 4)
								promptErrorMessage("Incorrect code", val);
								else {
									GeneralInfo.log("responseVal:"+responseVal+" val:"+val);
								}
								break;
							case -5: //group name already used
								if(val == 5)
								promptErrorMessage("Group name is already used.", val);
								else {
									GeneralInfo.log("responseVal:"+responseVal+" val:"+val);
								}
								break;
							case -6: //Invite Code is already used
								if(val == 5)
								promptErrorMessage("Invite code is already used.", val);
								else {
									GeneralInfo.log("responseVal:"+responseVal+" val:"+val);
								}
								break;
							
							case 1: //success
								promptErrorMessage("Success", -1);
								getCompetition();
						}
						
					} catch (IOException e) {
						showProgress(false);
						promptErrorMessage("Network Error", val);
						ExceptionTracker.log(e);
					} catch (Exception e) {
						showProgress(false);
						promptErrorMessage("Error:" +e, val);
						ExceptionTracker.log(e);
					}
				}
			}.start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	
	
	
	/**
	 * Fetches groups and awards on a new thread, posting only the phone id, and parses on that
	 * thread. Both swipe spinners are turned off on the UI thread whether the request succeeds or
	 * fails.
	 */
	public void getCompetition(){
		try{
				new Thread(){
					public void run(){
						try{
							GeneralInfo.log("called get competition");
							System.out.println("GETTING TRIPS NOW");
							URL url = new URL("https://phones.example/competition.php");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);
							conn.setRequestMethod("POST");
							conn.setReadTimeout(60000);
							conn.setConnectTimeout(60000);
							if( Policy.allowCompressionZ == 1 )
								conn.setRequestProperty("Accept", "application/octet-stream");
							String username = "";
							String password = "";
							String deviceName = "";
							try {
								System.out.println("Getting The Username and password");
								SharedPreferences pref = getSharedPreferences("cellcontrolaudit", Context.MODE_PRIVATE);
								username = pref.getString("cellcontrolauditusername", username);
								password = pref.getString("cellcontrolauditpassword", password);
								deviceName = pref.getString("cellcontrolauditdevicename", deviceName);
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
							OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
							String post_string = "";
							post_string += "&phone_unq=" + Policy.phoneUniqueId;
							GeneralInfo.log("post string: "+post_string);
							wr.write(post_string);
							wr.flush();
							InputStream is;
							int chunkSize = 1024;
							// Compression mirrors getTrips: with the flag set, the reply is
							// inflated as zlib data.
							if( Policy.allowCompressionZ == 1 ) 
								is = new java.util.zip.InflaterInputStream(conn.getInputStream());
							else
								is = conn.getInputStream();
							wr.close();
							StringBuffer response = new StringBuffer();
							byte[] byteArray = new byte[chunkSize];
							int n = 0;
							try {
								while((n = is.read(byteArray)) != -1) {
									response.append(new String(byteArray,0,n));
								}
							} finally {
								is.close();
								conn.disconnect();
							}
							String responseString = response.toString();
							processCompetition(responseString);
							runOnUiThread(new Runnable(){
								public void run(){
									try{
										awardsSwipeRefresh.setRefreshing(false);
										groupSwipeRefresh.setRefreshing(false);
									}catch(Exception e){
										ExceptionTracker.log(e);
									}
								}
							});
						}catch(Exception e){
							ExceptionTracker.log(e);
							runOnUiThread(new Runnable(){
								public void run(){
									try{
										awardsSwipeRefresh.setRefreshing(false);
										groupSwipeRefresh.setRefreshing(false);
									}catch(Exception e){
										ExceptionTracker.log(e);
									}
								}
							});
						}
					}
				}.start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs more than four '|' fields. Field 1 holds groups separated by '*', each with at least 8
	 * comma values and an optional ninth of '$'-separated competitions, each of six or more '^'
	 * values. Field 2 holds awards separated by '*', each of ten or more '~' values. Both lists
	 * are replaced, and the visible tab is redrawn if it shows them.
	 */
	public void processCompetition(String competitionString){
		try{
			
			String[] fields = competitionString.split("\\|");
			for(String field:fields){
			}
			if(fields.length > 4){
				// Cached only when the reply has the expected shape; shorter replies leave groups,
				// awards and the cache untouched.
				cachedCompetitionString = competitionString;
				String groupString = fields[1];
				String awardsString = fields[2];
				
				String[] groupsForRank = groupString.split("\\*");
				if(groupsForRank.length > 0){
					String[] groupVals;
					List<Competition> tempCompetitions = new ArrayList<Competition>();
					String[] compVals;
					for(String group : groupsForRank){
						groupVals = group.split(",");
						if(groupVals.length > 7){
							Competition myComp = new Competition();
								myComp.name = groupVals[0];
								myComp.inviteCode = groupVals[1];
								myComp.groupID = Integer.parseInt(groupVals[2]);
								myComp.canInvite = Integer.parseInt(groupVals[3]);
								myComp.joinDate = groupVals[4];
								myComp.createDate = groupVals[5];
								myComp.membership = Integer.parseInt(groupVals[6]);
								myComp.ownerID = Integer.parseInt(groupVals[7]);
								myComp.currentRank = -1;
								if(groupVals.length > 8){
									
									 compVals = groupVals[8].split("\\$");
									for(String val : compVals){
										String[] compVals2 = val.split("\\^");
										if(compVals2.length > 5){
											TrueCompetition myTComp = new TrueCompetition();
												myTComp.compID = Integer.parseInt(compVals2[0]);
												myTComp.compType = Integer.parseInt(compVals2[1]);
												myTComp.name = compVals2[2];
												myTComp.summary = compVals2[3];
												myTComp.currentRank = Integer.parseInt(compVals2[4]);
												myTComp.possibleRank = Integer.parseInt(compVals2[5]);
	
												// A group's rank starts at -1, and each
												// competition's rank replaces it if lower, or
												// whenever it is still -1. Ranks 5 then 3 give 3.
												// Ranks -1 then 4 give 4. Ranks 2 then -1 give -1,
												// shown as N/A.
												if(myTComp.currentRank < myComp.currentRank)
														myComp.currentRank = myTComp.currentRank;
												if(myComp.currentRank == -1)
													myComp.currentRank = myTComp.currentRank;
												
											myComp.indCompetitions.add(myTComp);
										}
									}
								}
							tempCompetitions.add(myComp);
						}
					}
					competitions = tempCompetitions;
					for(Competition comp : competitions){
					}
					
				}
				List<Award> tempAwards = new ArrayList<Award>();
				String[] awardsVals;
				String[] aVals2;
				awardsVals = awardsString.split("\\*");
				
				// Awards are parsed only when the string splits into more than one '*' piece; a
				// single record without '*' leaves an empty list and the total label unchanged.
				if(awardsVals.length > 1){
					int totalPoints = 0;
					for(String aVals2Temp : awardsVals){
						aVals2 = aVals2Temp.split("~");
						if(aVals2.length > 9){
							Award myAward = new Award();
								myAward.name = aVals2[0];
								myAward.awardType = Integer.parseInt(aVals2[1]);
								myAward.awardDate = aVals2[2];
								try{
									// A non-numeric group id leaves groupID at 0, so awards
									// without a group still parse.
									myAward.groupID = Integer.parseInt(aVals2[3]);
								}catch(NumberFormatException nfe){
									
								}
								myAward.groupName = aVals2[4];
								myAward.desc = aVals2[5];
								myAward.summary = aVals2[6];
								myAward.showImage = aVals2[7];
								myAward.points = Integer.parseInt(aVals2[8]);
								myAward.trueType = Integer.parseInt(aVals2[9]);
								// Only awards with a non-zero trueType count toward the total; for
								// points 10 (trueType 1) and 5 (trueType 0) the label reads "10
								// pts".
								if(myAward.trueType != 0)
									totalPoints += myAward.points;
							tempAwards.add(myAward);
							
						}
					}
					final int pointsTotal = totalPoints;
					this.runOnUiThread(new Runnable(){
						public void run(){
					try{
							
							((TextView)(findViewById(R.id.total_points))).setText(pointsTotal+" pts");
					}catch(Exception e){
						ExceptionTracker.log(e);
					}
						}
					});
				
				}
				awards = tempAwards;
				// setCurrentScreen rebuilds the adapters only for the tab in view; other tabs pick
				// up the new lists the next time they are shown.
				if(screen == Screen.COMPETE || screen == Screen.AWARDS)
					this.setCurrentScreen();
				for(Award award : awards){
				}
			}
							
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
}
