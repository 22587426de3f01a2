package com.caltelix.driveup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;

/**
 * The app's long-running core. It holds the policy and the upload stores, sends the heartbeat,
 * records trips and ticks RepeatingAlarmReceiver every alarmRate ms. Nothing stops it; the
 * receivers restart it while service is null.
 */
public class CellService extends Service
{
	static CellService service = null;

	static boolean ranBootActivity = false;
	static boolean notRegistered = false;
	static boolean installing = false;
	static boolean needToDoPolicy = false;
	static boolean optedOutAccessibility = false;
	static boolean hasTrueDirection = false;

	static int blockingMode = 0;
	static int updateFrequency = 5;
	// Three ticks a minute, as the retry literals in Policy and C2DMReceiver count them.
	static int alarmRate = 20000;
	static int policyLoops = 0;
	static int debugLoops = 0;
	static int commLoops = 0;
	static int passed42Check = 0;

	static String phoneNumber = "";
	static String unregisteredPhoneNumber = "";

	static double trueDirection = 0;
	static double lastCollectGPS = 0;

	enum GpsTripState { NOT_IN_TRIP, IN_TRIP }

	// The heartbeat goes to the phones host, beside the trips and competition calls.
	static final String POLICY_URL = "https://phones.example/policy.php";
	// A trip ends when no fix has shown movement for this long.
	static final long TRIP_STOP_TIME = 5*60*1000;

	Policy policy;
	DataStore bulkData;
	DataStore bulkGps;
	DataStore dataStoreBulkPhone;
	int tempConnected = 0;
	String imei = "";
	double globalSavedSpeed = 0;
	int allowGPSBlockMode = 0;
	int triggeredEmergency = 0;
	TelephonyManager phone;
	int kitblockPhone = 0;
	int kitblockWindow = 0;
	Handler gracePeriodHandler = null;
	GpsTripState gpsTripState = GpsTripState.NOT_IN_TRIP;
	int triggerMode = 3;
	long lastMovingTime = 0;
	// Phone use in a trip: the last call state and when the call was answered or the phone unlocked.
	int lastCallState = TelephonyManager.CALL_STATE_IDLE;
	long offhookTime = 0;
	long unlockedTime = 0;

	CellNotification cellNotification;
	BlockedCallNotification blockedCallNotification;
	CellSensorListener sensorListener;
	DebugView debugView;
	private final Object policyLock = new Object();

	@Override
	public void onCreate()
	{
		super.onCreate();
		try {
			// Policy parses the saved policy in its constructor and calls back into the service,
			// so service and phoneNumber come first.
			service = this;
			GeneralInfo.init(this);
			ExceptionTracker.init(this);

			SharedPreferences prefs = getSharedPreferences("Preferencepx", Context.MODE_PRIVATE);
			ranBootActivity = prefs.getBoolean("ranBootActivity", false);
			unregisteredPhoneNumber = prefs.getString("unregisteredPhoneNumber", "");
			phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = prefs.getString("tempPhone", "");
			if(phoneNumber.equals(""))
			{
				try {
					String line1 = phone.getLine1Number();
					if(line1 != null)
						phoneNumber = line1;
				} catch (Exception e) { ExceptionTracker.log(e); }
			}

			phone.listen(tripPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			IntentFilter screen = new IntentFilter(Intent.ACTION_USER_PRESENT);
			screen.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(tripScreenReceiver, screen);

			bulkData = new DataStore(this, "bulkData");
			dataStoreBulkPhone = new DataStore(this, "bulkPhone");
			policy = new Policy(this);

			cellNotification = new CellNotification(this);
			blockedCallNotification = new BlockedCallNotification(this);
			sensorListener = new CellSensorListener(this);
			// The debug rows and speech exist only while the policy asks for more than the
			// default debug level.
			if(policy.debugGPS >= 2)
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).addView(debugView = new DebugView(this), new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT));

			// A trip cut off by the process dying is closed so it goes up with the next heartbeat.
			TripReport.restoreTrip();

			AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			PendingIntent tick = PendingIntent.getBroadcast(this, 0, new Intent(this, RepeatingAlarmReceiver.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmRate, alarmRate, tick);

			// Drive detection: the SDK's activity broadcasts go to DraradexActivityUpdateBroadcastReceiver.
			try {
				DraradexLocationProviderApi.getInstance(this).requestActivityUpdates(DraradexActivityUpdateBroadcastReceiver.class);
			} catch (Exception e) { ExceptionTracker.log(e); }

			GeneralInfo("service created");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start is the same plain intent; the setup is done once in onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		service = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static void GeneralInfo(String s)
	{
		GeneralInfo.log(s);
	}

	public void CriticalInfo(String s)
	{
		GeneralInfo.log("[Critical] " + s);
	}

	public static void checkFlag(int flag)
	{
		GeneralInfo.log("checkFlag " + flag);
	}

	/**
	 * An override push ends blocking at once.
	 */
	public static void doOverride()
	{
		if(service != null)
			service.DoStopBlockWindow();
	}

	public void DoStopBlockWindow()
	{
		GeneralInfo("stop block window");
		blockingMode = 0;
	}

	/**
	 * Asks the user to turn location on when a provider the trips need is off.
	 */
	public void checkPermissions(boolean fromUser)
	{
		try {
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				CellNotification.enableGlobalLocation();
			else if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				CellNotification.enableLocalLocation();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void setTriggerMode(int mode)
	{
		triggerMode = mode;
	}

	public void runOnUiThread(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void ProcessKit(int mode)
	{
		GeneralInfo("kit mode " + mode);
		policy.kitMode = mode;
	}

	public void ranBootActivity()
	{
		ranBootActivity = true;
		getSharedPreferences("Preferencepx", Context.MODE_PRIVATE).edit().putBoolean("ranBootActivity", true).commit();
	}

	/**
	 * The heartbeat says this phone is not registered: Bootactivity asks for the account again.
	 */
	public void promptUserForPhoneNumber()
	{
		notRegistered = true;
		Intent boot = new Intent(this, Bootactivity.class);
		boot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(boot);
	}

	/**
	 * Runs the heartbeat on its own thread: posts the phone's identity and the stored uploads and
	 * hands the reply to the policy. Without a network the run waits for ConnectionChangeReceiver.
	 */
	public void DoPolicyNow()
	{
		policyLoops = 0;
		new Thread(new Runnable() {
			public void run() {
				synchronized(policyLock) {
					sendHeartBeat();
				}
			}
		}).start();
	}

	void sendHeartBeat()
	{
		try {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			if(net == null || !net.isConnected())
			{
				GeneralInfo("no network, policy pending");
				needToDoPolicy = true;
				PolicyActivity.policyFail();
				return;
			}

			HttpURLConnection conn = (HttpURLConnection)new URL(POLICY_URL).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			boolean compressed = Policy.allowCompressionZ == 1;
			if(compressed)
				conn.setRequestProperty("Accept", "application/octet-stream");

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write("phone=" + PHPSafeEncoder.encode(phoneNumber) + "&phone_unq=" + Policy.phoneUniqueId
					+ "&imei=" + PHPSafeEncoder.encode(imei == null ? "" : imei) + "&generalInfo=");
			GeneralInfo.writeToOutputStreamWriter(wr);
			wr.write("&bulkData=");
			bulkData.writeToOutputStreamWriter(wr);
			wr.write("&bulkGps=");
			if(bulkGps != null)
				bulkGps.writeToOutputStreamWriter(wr);
			wr.write("&bulkPhone=");
			dataStoreBulkPhone.writeToOutputStreamWriter(wr);
			wr.write("&exceptions=" + PHPSafeEncoder.encode(ExceptionTracker.getExceptionReport())
					+ "&trips=" + PHPSafeEncoder.encode(TripReport.getReport()));
			wr.flush();
			wr.close();

			InputStream is = conn.getInputStream();
			if(compressed)
				is = new java.util.zip.InflaterInputStream(is);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder reply = new StringBuilder();
			String line;
			while((line = rd.readLine()) != null)
				reply.append(line);
			rd.close();

			needToDoPolicy = false;
			if(policy.ProcessHeartBeat(reply.toString()))
				PolicyActivity.policyDone();
			else
				PolicyActivity.policyFail();
		} catch (Exception e) {
			ExceptionTracker.log(e);
			needToDoPolicy = true;
			PolicyActivity.policyFail();
		}
	}

	/**
	 * The activity recognizer saw a vehicle: record GPS and sensor data and keep a trip report
	 * until the phone stops moving.
	 */
	public void startPotentialGpsTrip(int confidence)
	{
		try {
			GeneralInfo("potential gps trip, confidence " + confidence);
			gpsTripState = GpsTripState.IN_TRIP;
			new TripReport(triggerMode, "");
			lastMovingTime = SystemClock.elapsedRealtime();
			TripReport.setLastMoving(System.currentTimeMillis());
			sensorListener.beginGPSDataCollection();
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, tripLocationListener, Looper.getMainLooper());
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	void endGpsTrip()
	{
		GeneralInfo("gps trip ended");
		try {
			((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(tripLocationListener);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		sensorListener.deactivate();
		endUnlocked();
		TripReport.endTrip();
		gpsTripState = GpsTripState.NOT_IN_TRIP;
	}

	final LocationListener tripLocationListener = new LocationListener() {
		public void onLocationChanged(Location l)
		{
			try {
				// mph, as CellSensorListener's thresholds expect.
				globalSavedSpeed = l.getSpeed()*2.23694;
				lastCollectGPS = l.getTime()/1000.0;
				sensorListener.updatePreviousLocation(l.getLatitude(), l.getLongitude(), l.getSpeed(), l.getAccuracy(), l.getBearing(), l.getTime());
				if(globalSavedSpeed > 5)
				{
					lastMovingTime = SystemClock.elapsedRealtime();
					TripReport.setLastMoving(System.currentTimeMillis());
				}
				else if(SystemClock.elapsedRealtime() - lastMovingTime > TRIP_STOP_TIME)
					endGpsTrip();
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	/** Counts calls and talk time of a trip; TripReport keeps times in tenths of a second. */
	final PhoneStateListener tripPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if(gpsTripState == GpsTripState.IN_TRIP)
			{
				if(state == TelephonyManager.CALL_STATE_RINGING)
				{
					TripReport.incrementTotCallsIncoming(1);
					logPhoneUse("incoming", 0);
				}
				else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					offhookTime = SystemClock.elapsedRealtime();
					if(lastCallState != TelephonyManager.CALL_STATE_RINGING)
					{
						TripReport.incrementTotCallsOutgoing(1);
						logPhoneUse("outgoing", 0);
					}
				}
				else if(offhookTime != 0)
				{
					int tenths = (int)((SystemClock.elapsedRealtime() - offhookTime)/100);
					TripReport.incrementTotTalkTime(tenths);
					logPhoneUse("talk", tenths/10);
				}
			}
			if(state == TelephonyManager.CALL_STATE_IDLE)
				offhookTime = 0;
			lastCallState = state;
		}
	};

	/** Times the phone's unlocked spells in a trip, from USER_PRESENT to SCREEN_OFF. */
	final BroadcastReceiver tripScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(!Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
				endUnlocked();
			else if(gpsTripState == GpsTripState.IN_TRIP)
				unlockedTime = SystemClock.elapsedRealtime();
		}
	};

	void endUnlocked()
	{
		if(unlockedTime != 0)
		{
			int tenths = (int)((SystemClock.elapsedRealtime() - unlockedTime)/100);
			TripReport.incrementTotUnlockedTime(tenths);
			logPhoneUse("unlocked", tenths/10);
			unlockedTime = 0;
		}
	}

	/** One bulkPhone line: time, kind, seconds. */
	void logPhoneUse(String kind, int seconds)
	{
		dataStoreBulkPhone.log(String.format(Locale.ENGLISH, "%d,%s,%d!", System.currentTimeMillis(), kind, seconds));
	}
}
