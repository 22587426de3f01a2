package com.caltelix.driveup;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.sql.Date;

/**
 * A simple {@link BroadcastReceiver} for receiving C2DM messages.
 *
 */
public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Handles one push message: the "type" extra picks the action. Any exception is logged, not
	 * thrown, so a malformed push never escapes the receiver.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if ( intent != null ) {
			try {

				// Logging only: builds one "key=value" line per extra. A non-string value reads as
				// null through getString.
				String result = "";
				Bundle extras = intent.getExtras();
				if(extras!=null){
					for (String key: extras.keySet()){
						result += (key + "=" + extras.getString(key) + "\n");
					}
				}
				
				CellService.checkFlag( 1 );
				CellService.GeneralInfo( "we received something: " + result );
				
				
				String type = extras.getString( "type" );
				if ( type != null )
				{
					if ( type.equals( "message" ) ) 
					{
						String message = extras.getString( "message" );
						
						if ( message == null )
							return;
						
						// Each flag stays on unless its extra is exactly the string "false"; a
						// missing or other value keeps the default.
						boolean popup = true;
						boolean vibrate = true;
						boolean sound = true;
						
						String tmp;
						
						tmp = extras.getString( "popup" );
						if ( tmp != null && tmp.equals( "false" ) )
							popup = false;
						
						tmp = extras.getString( "vibrate" );
						if ( tmp != null && tmp.equals( "false" ) )
							vibrate = false;
						
						tmp = extras.getString( "sound" );
						if ( tmp != null && tmp.equals( "false" ) )
							sound = false;
						
						// 0 is PRIORITY_DEFAULT. The defaults bits add up: vibrate and sound both
						// on gives DEFAULT_VIBRATE | DEFAULT_SOUND = 2 | 1 = 3.
						int priority = 0;
						int defaults = 0;
						
						if ( popup )
							priority = Notification.PRIORITY_HIGH;
						
						if ( vibrate )
							defaults |= Notification.DEFAULT_VIBRATE;
						
						if ( sound )
							defaults |= Notification.DEFAULT_SOUND;
						
						CellService.GeneralInfo( "updating notification" );
					
						CellNotification.updateNotificaiton( "DriveUp", message, priority, defaults, CellNotification.TYPE_MESSAGE, null );
					}
					else if ( type.equals("do_policy") )
					{
						CellService.GeneralInfo( "doing policy because of notification" );
						
						// Pushes the loop counter past updateFrequency * 3, e.g. updateFrequency 5
						// sets it to 16. "reboot" below takes exactly this path.
						CellService.policyLoops = CellService.updateFrequency * 3 + 1;
					}
					else if ( type.equals("reboot") )
					{
						CellService.GeneralInfo( "going to reboot the phone because of notification" );
						
						CellService.policyLoops = CellService.updateFrequency * 3 + 1;
					}
					else if ( type.equals("override") )
					{
						CellService.GeneralInfo( "doing overide on notification" );
						
						CellService.doOverride();
					}
					else if ( type.equals( "bt_cache_clear" ) )
					{
						// Only the exact string "true" counts. Both branches only log.
						String ignore_timeout = extras.getString( "ignore_timeout" );
						
						if ( ignore_timeout != null && ignore_timeout.equals("true") )
						{
							CellService.GeneralInfo( "doing bt cache clear and ignoring timeout" );
							
						}
						else
						{
							CellService.GeneralInfo( "doing bt cache clear and not ignoring timeout" );
							
						}
					}
					else if ( type.equals( "where_am_i" ))
					{
						GeneralInfo.log("finding the device...");
						
						LocationManager lmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
						
						// The last GPS fix is preferred and the network fix is the fallback; both
						// may be null.
						Location lastKnownLoc = lmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if ( lastKnownLoc == null )
							lastKnownLoc = lmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						
						// The listener callbacks run on this thread's looper, not on the
						// receiver's thread.
						HandlerThread thread = new HandlerThread( "Gps thread 2", 5);
						thread.start();
						
						// java.sql.Date prints only the date part of the fix time.
						if ( lastKnownLoc != null )
							GeneralInfo.log("last known location: " + lastKnownLoc.getLatitude() + "," + lastKnownLoc.getLongitude() + "   " + new Date( lastKnownLoc.getTime() ) + "   " + lastKnownLoc.getProvider() );
						
						LocationListener gpsLocationLister = new LocationListener()
						{
							public void onLocationChanged(Location location)
							{
								GeneralInfo.log( "got location: " + location.getLatitude( ) + "," + location.getLongitude() + "  " + new Date( location.getTime() ) + "  " + location.getProvider() );
							}
							
							public void onProviderDisabled(String provider)
							{
							
							}
							
							public void onProviderEnabled(String provider)
							{
								
							}
							
							public void onStatusChanged(String provider, int status, Bundle extras)
							{
								
							}
							
						};
						
						// One single update from each provider, sharing one listener, so each
						// provider can log at most one fix.
						lmanager.requestSingleUpdate( LocationManager.NETWORK_PROVIDER, gpsLocationLister, thread.getLooper() );
						lmanager.requestSingleUpdate( LocationManager.GPS_PROVIDER, gpsLocationLister, thread.getLooper() );
					
					}
				}
				
				
			} catch ( Exception e ) { ExceptionTracker.log(e); }
		}

	}

}
