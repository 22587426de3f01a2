package com.caltelix.driveup;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Owns the app's single notification slot. The static methods act on the last constructed
 * instance, mThis, and do nothing while it is null.
 */
public class CellNotification
{

	enum NotificationState
	{
		NORMAL, BLOCKED_CALLS
	};

	/**
	 * Every notification shares this ID, so each one replaces the previous.
	 */
	public static final int ID = 54286; // just some number
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;
	Context mContext;

	int mNumBlockedCalls = 0;
	/**
	 * blockedCalls rebuilds while the state is NORMAL or the count differs from mNumBlockedCalls.
	 */
	NotificationState state = NotificationState.NORMAL;

	public static final String TYPE_MESSAGE = "and.dev.cell.MESSAGE";
	public static final String TYPE_LOCAL_LOCATION_DEACTIVATED = "and.dev.cell.LOCAL_DEACTIVATED";
	public static final String TYPE_GPS_DEACTIVATED = "and.dev.cell.GPS_DEACTIVATED";
	
	
	public static final String EXTRA_TYPE = "and.dev.cell.EXTRA_TYPE";
	public static final String EXTRA_MESSAGE = "and.dev.cell.EXTRA_MESSAGE";
	public static final String EXTRA_TITLE = "and.dev.cell.EXTRA_TITLE";
	public static final String EXTRA_STATUS = "and.dev.cell.EXTRA_STATUS";
	private static final String EXTRA_TOKEN = "and.dev.cell.EXTRA_TOKEN";

	static CellNotification mThis = null;

	// identifies the notification intents created by this instance
	private final String mToken = newToken( );

	private static String newToken( )
	{
		// 130 random bits in base 32, at most 26 digits (130 / 5).
		return new BigInteger( 130, new SecureRandom( ) ).toString( 32 );
	}

	BroadcastReceiver intentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			try
			{

				String action_name = intent.getAction( );
				// The action filter alone accepts these broadcasts from any sender. Only intents
				// carrying this instance's token are acted on.
				if ( action_name == null || !mToken.equals( intent.getStringExtra( EXTRA_TOKEN ) ) )
					return;
				// Opens the call log in a new task, then clears the blocked-calls notification.
				if ( action_name.equals( "and.dev.cell.CLICKED_BLOCKED_CALLS_NOTIFICATION" ) )
				{
					Log.d( "nickDebug", "got the intent" );

					Intent intentToCallLog = new Intent( );
					intentToCallLog.setAction( "android.intent.action.VIEW" );
					intentToCallLog.setType( "vnd.android.cursor.dir/calls" );
					intentToCallLog.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					context.startActivity( intentToCallLog );

					BlockedCallNotification.show( false );
				}
				else
					if ( action_name.equals( "and.dev.cell.DISMISSED_BLOCKED_CALLS_NOTIFICATION" ) )
					{
						Log.d( "nickDebug", "got the second intent" );
						BlockedCallNotification.show( false );

					}
					else if ( action_name.equals( "and.dev.cell.DISMISSED_MESSAGE_NOTIFICATION" ) )
					{
						Log.d( "nickDebug", "got the third intent" );
						cancelNotification( );

					}
					else if ( action_name.equals( "and.dev.cell.CLICKED_MESSAGE_NOTIFICATION" ) )
					{
						Log.d( "nickDebug", "got the fourth intent" );

						// The type put in by updateNotificaiton picks which AccessibilityActivity
						// screen opens.
						String type = intent.getStringExtra( EXTRA_TYPE );

						Log.d( "nickDebug", "type: " + type + "... " + intent.getExtras() );

						if ( type.equals( TYPE_MESSAGE ) )
						{
							String title = intent.getStringExtra( EXTRA_TITLE );
							String message = intent.getStringExtra( EXTRA_MESSAGE );

							Intent alertDialog = new Intent( context,
									AccessibilityActivity.class );
							alertDialog
									.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP );

							alertDialog.putExtra( "and.dev.cell.LAUNCH_EXTRA", 8 );
							alertDialog.putExtra( EXTRA_MESSAGE, message );
							alertDialog.putExtra( EXTRA_TITLE, title );
							context.startActivity( alertDialog );

						}

						if ( type.equals( TYPE_GPS_DEACTIVATED ) )
						{
							Status status = intent.getParcelableExtra( EXTRA_STATUS );

							// The launch extra differs depending on whether a Google Status was
							// attached; only the second branch passes the Status on.
							if ( status == null )
							{

								Intent dialog = new Intent( context, AccessibilityActivity.class );
								dialog.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP );

								dialog.putExtra( "and.dev.cell.LAUNCH_EXTRA", 3 );

								context.startActivity( dialog );
							} else
							{
								GeneralInfo.log( "here" );

								Intent dialog = new Intent( context, AccessibilityActivity.class );
								dialog.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP );

								dialog.putExtra( "and.dev.cell.LAUNCH_EXTRA", 7 );

								dialog.putExtra( "and.dev.cell.EXTRA_GOOGLE_STATUS", status );

								context.startActivity( dialog );
							}
						}
						else if ( type.equals( TYPE_LOCAL_LOCATION_DEACTIVATED ) )
						{

							Intent showAlert = new Intent( context, AccessibilityActivity.class );

							showAlert.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP );

							showAlert.putExtra( "and.dev.cell.LAUNCH_EXTRA", 1 );
							showAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity( showAlert );
						}
						
						// The message notification is cancelled after every click, whatever the
						// type.
						cancelNotification( );

					};
				
			}
			catch ( Exception e )
			{
				ExceptionTracker.log( e );
			}
		}
	};

	Dialog dialog = null;

	/**
	 * Registers the action receiver on the given context and makes this instance the one the
	 * static methods use.
	 */
	public CellNotification( Context context )
	{

		try
		{
			mContext = context;
			// instantiate the class variables
			mBuilder = new NotificationCompat.Builder( mContext );
			mNotificationManager = (NotificationManager) mContext
					.getSystemService( Context.NOTIFICATION_SERVICE );

			mThis = this;
			IntentFilter filter = new IntentFilter( );
			filter.addAction( "and.dev.cell.CLICKED_BLOCKED_CALLS_NOTIFICATION" );
			filter.addAction( "and.dev.cell.DISMISSED_BLOCKED_CALLS_NOTIFICATION" );
			filter.addAction( "and.dev.cell.DISMISSED_MESSAGE_NOTIFICATION" );
			filter.addAction( "and.dev.cell.CLICKED_MESSAGE_NOTIFICATION" );
			context.registerReceiver( intentReceiver, filter );
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}
	}

	public void cancelNotification( )
	{
		try
		{
			mNotificationManager.cancel( ID );
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}
	}

	/**
	 * The count is put into the text, e.g. 1 gives "1 incoming call" and 3 gives "3 incoming
	 * calls". CellService.service must be set; otherwise the exception is only logged.
	 */
	public static void blockedCalls( int numBlockedCalls )
	{
		try
		{

			if ( mThis == null )
				return;

			else if ( mThis.state == NotificationState.NORMAL
					|| mThis.mNumBlockedCalls != numBlockedCalls )
			{
				mThis.mBuilder = new NotificationCompat.Builder( mThis.mContext )
						.setSmallIcon( R.drawable.notification_icon )
						.setTicker( numBlockedCalls + " blocked calls" )
						.setContentTitle( numBlockedCalls + " blocked calls" )
						.setContentText(
								"Caltelix blocked " + numBlockedCalls + " incoming call"
										+ ( numBlockedCalls > 1 ? "s" : "" )
										+ " while you were driving" );

				Intent resultIntent = new Intent( );
				resultIntent.setAction( "and.dev.cell.CLICKED_BLOCKED_CALLS_NOTIFICATION" );
				resultIntent.setPackage( mThis.mContext.getPackageName( ) );
				resultIntent.putExtra( EXTRA_TOKEN, mThis.mToken );
				// Both pending intents use request code 1. Their actions differ, so they stay
				// separate, and FLAG_UPDATE_CURRENT refreshes the extras, including the token.
				PendingIntent intent = PendingIntent.getBroadcast( mThis.mContext, 1, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT );
				mThis.mBuilder.setContentIntent( intent );

				Notification notification = mThis.mBuilder.build( );

				Intent deleteIntent = new Intent( );
				deleteIntent.setAction( "and.dev.cell.DISMISSED_BLOCKED_CALLS_NOTIFICATION" );
				deleteIntent.setPackage( mThis.mContext.getPackageName( ) );
				deleteIntent.putExtra( EXTRA_TOKEN, mThis.mToken );
				PendingIntent pendingIntent = PendingIntent.getBroadcast( mThis.mContext, 1,
						deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT );

				notification.deleteIntent = pendingIntent;
				// Posted through startForeground, so this notification is the service's foreground
				// notification.
				CellService.service.startForeground( ID, notification );
				mThis.state = NotificationState.BLOCKED_CALLS;
				mThis.mNumBlockedCalls = numBlockedCalls;
			}
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}
	}

	/**
	 * Posts a dismissible message notification under the shared ID and resets the state to NORMAL,
	 * so the next blockedCalls always rebuilds.
	 */
	public static void updateNotificaiton( String title, String message, int priority,
			int defaults, String type, Status google_status )
	{
		try
		{

			if ( mThis == null )
				return;
			{
				// Not ongoing, so the user can swipe it away, which fires the DISMISSED_MESSAGE
				// broadcast.
				mThis.mBuilder = new NotificationCompat.Builder( mThis.mContext )
						.setSmallIcon( R.drawable.notification_icon ).setTicker( message )
						.setContentTitle( title ).setContentText( message ).setOngoing( false )
						.setDefaults( defaults ).setPriority( priority );

				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent( mThis.mContext, CellActivity.class );

				// The stack builder object will contain an artificial back
				// stack for the
				// started Activity.
				// This ensures that navigating backward from the Activity leads
				// out of
				// your app to the Home screen.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create( mThis.mContext );
				// Adds the back stack for the Intent (but not the Intent
				// itself)
				stackBuilder.addParentStack( CellActivity.class );

				// Adds the Intent that starts the Activity to the top of the
				// stack
				stackBuilder.addNextIntent( resultIntent );

				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0,
						PendingIntent.FLAG_UPDATE_CURRENT );

				mThis.mBuilder.setContentIntent( resultPendingIntent );

				Intent clickedMessage = new Intent( );
				clickedMessage.setAction( "and.dev.cell.CLICKED_MESSAGE_NOTIFICATION" );
				clickedMessage.setPackage( mThis.mContext.getPackageName( ) );
				clickedMessage.putExtra( EXTRA_TOKEN, mThis.mToken );
				clickedMessage.putExtra( EXTRA_MESSAGE, message );
				clickedMessage.putExtra( EXTRA_TITLE, title );
				clickedMessage.putExtra( EXTRA_TYPE, type );
				
				// A null status is allowed; the click handler then takes the no-status branch.
				clickedMessage.putExtra( EXTRA_STATUS, google_status );

				
				PendingIntent intent = PendingIntent.getBroadcast( mThis.mContext, 1, clickedMessage,
						PendingIntent.FLAG_UPDATE_CURRENT );
				// The last setContentIntent call wins: a tap sends the CLICKED_MESSAGE broadcast
				// with title, message, type and status.
				mThis.mBuilder.setContentIntent( intent );

				Notification notification = mThis.mBuilder.build( );

				Intent deleteIntent = new Intent( );
				deleteIntent.setAction( "and.dev.cell.DISMISSED_MESSAGE_NOTIFICATION" );
				deleteIntent.setPackage( mThis.mContext.getPackageName( ) );
				deleteIntent.putExtra( EXTRA_TOKEN, mThis.mToken );
				PendingIntent pendingIntent = PendingIntent.getBroadcast( mThis.mContext, 1,
						deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT );

				notification.deleteIntent = pendingIntent;
				mThis.mNotificationManager.notify( ID, notification );
				mThis.state = NotificationState.NORMAL;

			}
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}

	}

	public static void enableLocalLocation( )
	{
		try
		{

			String message = "Please enable location so that DriveUp can score your trips.";
			// All three location helpers post the same text and type with priority 0 and no sound
			// or vibration. Only enableGlobalLocationGoogleApi attaches a Status.
			updateNotificaiton( "DriveUp", message, 0, 0,CellNotification.TYPE_GPS_DEACTIVATED, null );
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}

	}
	
	public static void enableGlobalLocationGoogleApi(Status status)
	{
		try
		{

			String message = "Please enable location so that DriveUp can score your trips.";
			updateNotificaiton( "DriveUp", message, 0, 0,CellNotification.TYPE_GPS_DEACTIVATED, status );
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}

	}

	public static void enableGlobalLocation( )
	{
		try
		{

			String message = "Please enable location so that DriveUp can score your trips.";
			updateNotificaiton( "DriveUp", message, 0, 0,CellNotification.TYPE_GPS_DEACTIVATED, null );
		}
		catch ( Exception e )
		{
			ExceptionTracker.log( e );
		}

	}

}
