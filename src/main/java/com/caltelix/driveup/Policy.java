/*
 * Reads the settings a server sends as one pipe-delimited text reply, copies them into fields
 * (many of them static and shared by every instance), keeps the last accepted reply on disk, and
 * answers day-of-week schedule questions from the parsed values. ProcessHeartBeat handles each
 * server reply: it looks for the "cellcon" marker, acts on short status codes in the first field,
 * and otherwise passes the whole reply to parsePolicy, storing it only if parsing succeeds. The
 * constructor runs loadSavedPolicy, which replays the stored reply through parsePolicy so a new
 * Policy starts from the last accepted reply. parsePolicy reads fields strictly by position and
 * writes into this object, CellService, CellSensorListener and AuditActivity. It then rebuilds the
 * application list with IndexApplications, and checkActiveCal later combines the day flags and
 * time windows it parsed.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Each instance is built with a Context and changed in place by every parse. The static fields
 * further down are shared by all instances, so a parse through any Policy object overwrites them
 * for everyone.
 */
public class Policy
{
	SharedPreferences policyData = null;
	/**
	 * Used only to open the "policy" DataStore, both when loading and when storing a reply.
	 */
	Context context = null;
	
	/**
	 * ProcessHeartBeat clears this as soon as a reply carrying the marker arrives, before the
	 * status field is examined; nothing in this class sets it back to true.
	 */
	public boolean needToDoPolicy;
	
	/**
	 * The fixed, comma-terminated base list. It is never reassigned here, so each parse can
	 * rebuild baseAllowedHeadsets from it without piling up entries from earlier replies.
	 */
	public volatile String baseAllowedHeadsetsSafe = "motorola h,plantronics,sync,jawbone,parrot,jabra,blueant,";
	/**
	 * The effective list: the safe base followed by the server's field, e.g. a field of "xyz,"
	 * gives "...jabra,blueant,xyz,". Because the base ends with a comma, the server text becomes
	 * further comma-separated entries.
	 */
	public volatile String baseAllowedHeadsets = "motorola h,plantronics,sync,jawbone,parrot,jabra,blueant,";
	/**
	 * These volatile fields are written by parsePolicy and may be read on other threads. volatile
	 * makes each single write visible, but a parse updates them one by one, so a reader can see a
	 * mix of old and new values while a parse is running.
	 */
	public volatile int useDriveID = 0;
	public volatile int allowOldMethod = 0;
	public volatile int oldMethod = 0;
	public volatile int connGeneration = 0;
	public volatile int legacyFirstPass = 0;
	public volatile int oldMethodContinuous = 5000;
	public volatile int oldMethodPrevious = 1000;
	public volatile int oldMethodTiming = 1000;
	/**
	 * Holds the derived on/off value: 1 when doVehicleConnectionMod is 1 or 2, 0 for 0 and for any
	 * other code.
	 */
	public volatile int doVehicleConnection = 0;
	/**
	 * Keeps the raw server code that doVehicleConnection is derived from.
	 */
	public volatile int doVehicleConnectionMod = 0;
	public volatile int ephemerissupportedVersion = 0;
	/**
	 * The default of 15000 is replaced by the raw server number whenever the field is present; no
	 * unit conversion is applied here.
	 */
	public volatile int safeHandsFreeDelay = 15000;
	public volatile int useSafeHandsFree = 0;
	public volatile int disableMasterKillSwitch = 0;
	public volatile int allowReadMCall = 0;
	public volatile int debugProcessName = 0;
	public volatile int debugBlock = 0;
	public volatile int debugConnections = 1;
	public volatile int debugData = 0;
	public volatile int debugSpeed = 0;
	public volatile int debugGPS = 1;
	public volatile int debugDriveID = 1;
	/**
	 * The ephemeris and box configuration strings are stored verbatim from the reply, with "0" as
	 * the value until a reply supplies them.
	 */
	public volatile String ephemeris = "0";
	public volatile String boxConfig1 = "0";
	public volatile String boxConfig2 = "0";
	public volatile String boxConfig3 = "0";
	public volatile int newLogLevel = 0;
	public volatile int ubiTransferFlag = 1;
	public volatile int phoneUbiTransferFlag = 1;
	/**
	 * Stored verbatim; ProcessHeartBeat's parse logs it together with both transfer flags.
	 */
	public volatile String transferURL = "";
	public volatile int kitMode = 0;
	public volatile int useFWUpdate = 0;
	public volatile int useStartTrip = 0;
	public volatile int ubiThrottle = 20;
	public volatile String sbasSetting = "0";
	public volatile String lowPowerLowerBound = "0";
	public volatile String lowPowerUpperBound = "0";
	public volatile int noBulkHandsfree = 0;
	public volatile int useSPPLevel = 0;
	/**
	 * Replaced by the raw server number; no range check is made.
	 */
	public volatile int bulkNewest = 300;
	/**
	 * After a parse this holds the server's mph value converted to whole metres per second by
	 * mphToMps. The default of 10 is assigned directly and is not converted.
	 */
	public volatile int gpsBlockSpeed = 10;
	public volatile int getBulkDebug = 0;
	/**
	 * Derived from bulkSeconds: only the exact text "0" sets it to 0, and any other text, even
	 * empty, sets it to 1.
	 */
	public volatile int useBulkTransfer = 1;
	/**
	 * Derived from rssiOverrideThreshold: 0 turns it off, and any other threshold turns it on.
	 */
	public volatile int allowRSSIOverride = 1;
	/**
	 * Derived from gpsOverrideLower: a lower bound of 0 turns it off, and any other value turns it
	 * on.
	 */
	public volatile int allowGPSOverride = 1;
	public volatile int gpsOverrideUpper = 10;
	public volatile int gpsOverrideLower = 1;
	/**
	 * A raw server integer. A value of 0 is what switches allowRSSIOverride off.
	 */
	public volatile int rssiOverrideThreshold = -85;
	public volatile int trackTrip = 0;
	
	/**
	 * Three slots each, overwritten element by element in place, so any code holding these array
	 * references sees new values at once. A reply that ends early updates only the leading slots
	 * and leaves the rest at their earlier values.
	 */
	public int[] passengerFrequencies = {19250,19570,19895};
	public int[] driverFrequencies = {19080,19410,19730};
	
	public volatile int driveIDPassSecs = 10;
	/**
	 * A server value of 5 is stored as 15; every other value is kept as sent.
	 */
	public volatile int historyLength = 15;
	
	/**
	 * Starts as "none" and is compared with each reply's hash field. A different hash lets
	 * savedAllowedInfo and fullmacs be replaced, and only a non-empty hash is saved back here.
	 */
	public String savedHash = "none";
	/**
	 * Replaced only when the reply's hash differs from savedHash.
	 */
	public String savedAllowedInfo = "-1";
	
	public volatile int privacyMode = 0;
	
	/**
	 * Cleared by the registration-failure codes in ProcessHeartBeat. It is set back to 1 only when
	 * an "ok" reply or a parsed policy finds registerDisable still set.
	 */
	public volatile int allowBlocking = 1;
	/**
	 * Forced to 0 whenever the reply's fourth field is present, whatever that field contains. Kit
	 * levels 2 and 3 copy it into CellService.
	 */
	public int blockPhone = 0;
	public int blockText = 1;
	/**
	 * Selects one of the four delay tables in ChangeBatteryMode; values outside 0 to 3 leave the
	 * delays as they were.
	 */
	public int batteryMode = 0;
	
	/**
	 * Raw text of the reply's second field, replaced wholesale on each parse.
	 */
	String allowNumbersOutgoing = "";
	/**
	 * Raw text of the reply's first field. ProcessHeartBeat briefly holds a status code here and
	 * restores the previous text only for "ok".
	 */
	String allowNumbersIncomming = "";
	public int detailMonitor = 0;
	
	/**
	 * Assigned on every parse that carries the field, even when it is empty.
	 */
	public volatile String cclite = "";
	/**
	 * Holds milliseconds: the server field is multiplied by 1000, so the default 30000 matches a
	 * field of 30.
	 */
	public volatile int outofblockSeconds = 30000;
	public volatile int networkblockonly = 0;
	/**
	 * Stored with a comma appended to the server text, e.g. "u:p" becomes "u:p,".
	 */
	public volatile String networkuserpass = "";
	public volatile String heartHash = "";

	/**
	 * Star-separated entries whose fields are separated by commas. parsePolicy appends two fixed
	 * entries after the server list, and IndexApplications turns the result into cApps.
	 */
	public volatile String indexApplications = "";
	
	/**
	 * Replaced by a new list on each IndexApplications call rather than cleared, so a reference to
	 * the old list keeps the old entries.
	 */
	public ArrayList<CellconApp> cApps = new ArrayList<CellconApp>();
	
	/**
	 * Per-day action codes. checkActiveCal returns the current day's code outside that day's time
	 * window and 0 inside it.
	 */
	public int useMonday = 0;
	public int useTuesday = 0;
	public int useWends = 0;
	public int useThurs = 0;
	public int useFriday = 0;
	public int useSaturday = 0;
	public int useSunday = 0;
	
	/**
	 * 0 turns the schedule off and 1 turns it on. checkActiveCal returns 0 for any other value as
	 * well.
	 */
	public int dayWeekAction = 0;
	
	public int blockCallSMSResponse = 0;
	/**
	 * The seven walk-event counts are replaced by raw server integers in order, with no range
	 * check.
	 */
	public volatile int walkEventsNeeded1 = 70;
	public volatile int walkEventsNeeded2 = 40;
	
	public volatile int walkEventsNeeded3 = 30;
	public volatile int walkEventsNeeded4 = 20;
	public volatile int walkEventsNeeded5 = 10;
	
	public volatile int walkEventsNeeded6 = 0;
	public volatile int walkEventsNeeded7 = 0;
	
	public int useBTCacheClearer = 0;
	
	/**
	 * Replaced only on replies whose hash differs from savedHash, so an unchanged hash keeps the
	 * previous list.
	 */
	public volatile String fullmacs = "";
	public volatile int autoSMS = 0;
	public volatile String autoSMSString = "";
	
	/**
	 * Set to 1 after a full parse that leaves blockWindow at 0; this class never sets it back to
	 * 0.
	 */
	public volatile int enhancedAudit = 0;
	public volatile int logBattery = 0;
	
	/**
	 * A numeric field of 1 sets true and any other number sets false. Non-numeric text is logged
	 * and leaves the previous value.
	 */
	public boolean doBlockSiri = true;
	
	/**
	 * Day window times in "HH:mm" form, taken as the first five characters of each server field.
	 * The pair "00:00" and "23:59" means the whole day in checkActiveCal.
	 */
	public volatile String calMondayStart = "00:00";
	public volatile String calMondayEnd = "23:59";
	
	public volatile String calTuesdayStart = "00:00";
	public volatile String calTuesEnd = "23:59";
	
	public volatile String calWendsStart = "00:00";
	public volatile String calWendsEnd = "23:59";
	
	public volatile String calThursStart = "00:00";
	public volatile String calThursEnd = "23:59";
	
	public volatile String calFridayStart = "00:00";
	public volatile String calFridayEnd = "23:59";
	
	public volatile String calSaturdayStart = "00:00";
	public volatile String calSaturdayEnd = "23:59";
	
	public volatile String calSundayStart = "00:00";
	public volatile String calSundayEnd = "23:59";
	
	public int allowUseFBMethod = 0;
	public int savedFBBlockSpeed = 0;
	public int savedFBUnblockSpeed = 0;
	
	static final int DEBUG_PUSH_MESSAGES = 1;
	static final int DEBUG_SYSTEM_DIALOG_BLOCKING = 2;
	
	/**
	 * The static fields from here on belong to the class rather than to one instance, so they are
	 * shared by every Policy object.
	 */
	public static volatile int recordNewAppDataRate = 6;
	public static volatile int recordNewAppData = 9;
	
	public static volatile int walkunblock = 0;
	
	public static volatile int allowCompressionZ = 1;
	
	public static volatile int partialEnhancedData = 0;
	
	public static volatile int enhanceData = 0;
	
	public static volatile int fastRelease = 0;
	
	/**
	 * Parsed with Double.parseDouble, so unlike most fields it accepts a fractional value.
	 */
	public static volatile double sumZSpeedThreshold = 25.0;
	
	public static volatile int debugANC = 0;
	public static volatile int debugScreenStates = 1;
	public static volatile int debugBlocking = 0;
	public static volatile int debugWalk = 1;
	public static volatile int showDriverPass = 0;
	/**
	 * -1 means no valid entity. A valid value is the number decoded from the hex field plus 100.
	 */
	public static volatile int myEntity = -1;
	/**
	 * Holds only the low 13 bits of the server's value, so it ranges from 0 to 8191; the higher
	 * bits become the boolean flags below.
	 */
	public static int specialVersion = 0;
	public static int supportNoUninstall = 0;
	/**
	 * Replaced verbatim by the reply's field, so an empty field leaves it empty.
	 */
	public static volatile String emergencyNumber = "911";
	public static volatile int emergencyOnly = 0;
	/**
	 * This flag and the flags below are recomputed from the special-version bits on every parse
	 * that carries that field.
	 */
	public static boolean blockTouchInteractionWhitelistApps = false;
	
	public static int auditMode = 0;
	/**
	 * Defaults to 1 and is set to 0 whenever the reply's tenth field is present. A 0 here makes
	 * the end of parsePolicy turn on enhancedAudit.
	 */
	public static int blockWindow = 1;
	public static int readSMSFlag = 0;
	public static boolean silentInstallMode = false;
	public static boolean dontPromptAccessibility = false;
	public static boolean dontShowNotification = false;
	public static boolean warnLowVoltage = false;
	public static boolean clearBluetoothData = false;
	public static boolean dontDoPowerSavingsFix = false;
	public static boolean dontPullUpShade =  false;
	public static boolean dontShowMenu = false;
	public static boolean dontReadSpeedCharacteristic = false;
	
	/**
	 * Package-private and static, and set from the reply's unique-id field.
	 */
	static int phoneUniqueId = 0;
	
	/**
	 * 1 only when the field is exactly "1"; any other text, even " 1", gives 0.
	 */
	public volatile int allowHeadsetCalls = 0;
	/**
	 * An empty field stores 0 instead of throwing; other text must be an integer.
	 */
	public volatile int interstateSpeed = 0;
	/**
	 * Written twice during a parse: first from its own field, then raised to 1, but never lowered,
	 * by a later field.
	 */
	public int showBlockedCalls = 0;

	/**
	 * Reset to 0 by ChangeBatteryMode, then set to 60, 90, 120 or 180 seconds in milliseconds by
	 * the rate field codes 2 to 5 that follow it.
	 */
	public int connectionAttemptDelay = 0;
	/**
	 * The default 20000 matches battery mode 0. ChangeBatteryMode raises it to 30000, 35000 or
	 * 45000 for modes 1 to 3.
	 */
	public int connectionAttemptDelaySmall = 20*1000;
	public int connectionAttemptDelayFast = 10*1000;
	/**
	 * 3000 ms for battery modes 0 and 1, 4000 for mode 2 and 5000 for mode 3.
	 */
	public int speedAttemptDelay = 3*1000;
	
	/**
	 * The default "a" keeps bulk transfer on. Only "0" from the server turns useBulkTransfer off.
	 */
	public volatile String bulkSeconds = "a";
	public volatile String bulkCommand = "01";
	public volatile int useBulkPhone = 0;
	public volatile int immediateResponse = 0;
	public volatile int useHCI = 0;
	public volatile int useCSV = 0;
	public volatile int mindelay=4;
	public volatile int maxdelay=20;
	/**
	 * Set from a code of 0 to 3 as 0, 90, 195 or 450. Other codes leave the earlier value.
	 */
	public int newconnectionDelay = 0;
	
	/**
	 * The forwarding strings change only when the server sends non-empty text.
	 */
	public volatile String startForward = "";
	public volatile String endForward = "";
	/**
	 * Set to 1 by a non-empty start-forward field and never cleared in this class.
	 */
	public volatile int useForwarding = 0;
	
	/**
	 * Every parse that carries the trigger field sets this to 3.
	 */
	public volatile int newTriggerMode = 3;
	
	public volatile int driveIDSecs = 0;
	
	public volatile int notifywhitelist = 0;
	
	public volatile int outboundModifyFlag = 0;
	public volatile int inboundModifyFlag = 0;
	public volatile int ubiGPS = 0;
	
	public volatile int kitLevel = 0;
	/**
	 * A positive value makes parsePolicy create CellService's grace period Handler if none exists
	 * yet.
	 */
	public volatile int gracePeriod = 0;
	
	public int waitForPickUp = 0;
	
	public volatile int useOptionalDriveID = 0;
	
	/**
	 * Derived by IndexApplications: reset to off at the start of each rebuild and turned on by any
	 * entry whose launch field is 1.
	 */
	public int useLaunchMode = 0;
	/**
	 * The module of the last entry with launch 1, or its name when the module is empty.
	 */
	public String launchString = "";
	
	public int driverIDAlg = 0;
	public int globalCenterBias = 0;
	public int driveIDBatterySave = 0;
	public int driveIDRecheck = 0;
	
	/**
	 * 1 means a status code turned blocking off, so the next "ok" reply or parsed policy must turn
	 * allowBlocking back on. It is cleared when that happens.
	 */
	int registerDisable = 0;
	/**
	 * 1 after an "ok" reply or any parse, -1 after codes -1, -4, -5 or -8, and 100 after code -3.
	 */
	int registered = 0;
	
	public Policy(Context ctx)
	{
		GeneralInfo.log("initializing policy");
		// Assigned before loadSavedPolicy runs, because that call opens the DataStore with this
		// context.
		this.context = ctx;
		loadSavedPolicy();
	}
	
	/**
	 * Replays the reply stored under "policy" through parsePolicy. It does not go through
	 * ProcessHeartBeat, so no status-code handling or bulk clearing happens on this path.
	 */
	public void loadSavedPolicy()
	{
		DataStore policyDataStore = new DataStore(context, "policy");
		String s = policyDataStore.getContentsAsString();
		// More than 12 characters counts as a real reply. Stored replies begin with the "cellcon"
		// marker because ProcessHeartBeat saves the trimmed text.
		if(s.length() > 12) {
			GeneralInfo.log("parsing saved policy");
			try {
				// Any exception from parsePolicy, including one from the CellService calls it
				// makes, ends up in the catch below, which deletes the stored copy.
				parsePolicy(s);
			} catch(Exception e) {
				ExceptionTracker.log(e);
				GeneralInfo.log("saved policy is bad... deleting it");
				// Deleting the bad copy stops the same failing reply from being replayed by every
				// later Policy.
				policyDataStore.clear();
			}
		} else if(s.length() == 0) {
			GeneralInfo.log("no saved policy");
		} else {
			// A stored text of 1 to 12 characters is kept on disk but never parsed.
			GeneralInfo.log("problem with policy");
		}
	}
	
	/**
	 * Returns false only when the marker is missing or an exception escapes; every status code and
	 * the early blocking-mode exits return true. Being synchronized, two replies cannot be
	 * processed at once through the same instance.
	 */
	public synchronized boolean ProcessHeartBeat(String mainResponse)
	{
		try{
		// The marker may come after other text; everything before it is dropped further down, so
		// the stored and parsed text always starts at the marker.
		int celcon = mainResponse.indexOf("cellcon",0);
		if(celcon == -1) {
			try {
				// At most the first 20 characters are logged. The length check keeps
				// substring(0,20) from throwing on a shorter reply.
				GeneralInfo.log("Policy appears to have failed: " + (mainResponse.length() > 19 ? mainResponse.substring(0,20) : mainResponse));
				AuditActivity.policyDone("invalid policy");
			} catch(Exception e) {
				ExceptionTracker.log(e);
			}
			return false;
		}
		
		// This runs only for replies that carry the marker, so invalid replies leave GeneralInfo
		// untouched.
		GeneralInfo.clear();
		mainResponse = mainResponse.substring(celcon);
		
		// The completion time is recorded before the status field is read, so replies that carry
		// only a status code also count as done.
		AuditActivity.policyDone(new Date());
		
		needToDoPolicy = false;
		
		// Pending bulk data, GPS data, exception records and trip reports are discarded only when
		// tempConnected is 0; otherwise they survive the reply.
		if(CellService.service.tempConnected == 0) {
			CellService.service.bulkData.clear();
			if(CellService.service.bulkGps != null) {
				CellService.service.bulkGps.clear();
			}
			// bulkGps is nulled even when it was already null, so later code must handle a missing
			// buffer.
			CellService.service.bulkGps = null;
			CellService.service.dataStoreBulkPhone.clear();
			ExceptionTracker.clear();
			TripReport.clear();
			GeneralInfo.log("Cleared out bulk transfer");
			// partialEnhancedBuffer is a static of CellSensorListener; it is emptied and then
			// dropped so a new one has to be created.
			if(CellSensorListener.partialEnhancedBuffer != null) {
				CellSensorListener.partialEnhancedBuffer.clear();
				CellSensorListener.partialEnhancedBuffer = null;
			}
		}
		
		// Kept so the "ok" branch can restore the list. Every other code leaves the status text in
		// allowNumbersIncomming until parsePolicy replaces it.
		String savedAllowedNumbersIncomming = allowNumbersIncomming;
		
		allowNumbersIncomming = "";
	
		//Parse the form of mainResponse = "cellconDDDD|8005551212,8005551212blah|
	
		int start = mainResponse.indexOf("|",0);
		// The first field sits between the first and second pipes. With fewer than two pipes,
		// substring gets -1 as an end and throws, and the outer catch returns false.
		int end = mainResponse.indexOf("|",start+1);
		allowNumbersIncomming = mainResponse.substring(start+1,end);
		
		if(allowNumbersIncomming.equals("-1"))
		{
			// Code -1 means the number is not registered. The retry counter becomes three times
			// updateFrequency minus 15, e.g. 10 gives 15, while 4 gives -3, which the check below
			// raises to 0.
			CellService.policyLoops = CellService.updateFrequency*3-15; //try again soon;
			if(CellService.policyLoops < 0)
				CellService.policyLoops = 0;
			
			// With blockingMode 1 the method returns here: the retry time has already moved, but
			// registration, blocking and the permission check are left as they were.
			if(CellService.blockingMode == 1)
				return true;
			
			registered = -1;
			registerDisable = 1;
			allowBlocking = 0;
			// Blocking is switched off and the block window is stopped, and registerDisable
			// records that a later "ok" or parsed policy must switch blocking back on.
			CellService.service.DoStopBlockWindow();
			GeneralInfo.log("Phone is not registered... " + CellService.phoneNumber);
			
			// When the stored number contains five zeros in a row, the device's own line number is
			// read instead of asking the user.
			if(CellService.phoneNumber.contains("00000"))
			{
				try {
					TelephonyManager mTelephonyMgr = (TelephonyManager)(CellService.service.getSystemService(Context.TELEPHONY_SERVICE));
					// The device ID is refreshed here, whether or not a usable line number is
					// found.
					CellService.service.imei = mTelephonyMgr.getDeviceId();
					String tempPhone2 = mTelephonyMgr.getLine1Number();
					if(tempPhone2 != null) {
						// A null or shorter than five character line number is skipped, leaving
						// phoneNumber and the retry value set above unchanged.
						if(tempPhone2.length() >= 5) {
							CellService.phoneNumber = tempPhone2;
							GeneralInfo.log("Try again communication");
							// This replaces the value set above with one 12 higher, e.g.
							// updateFrequency 10 gives 27 instead of 15.
							CellService.policyLoops = CellService.updateFrequency*3-3;   //try to communicate right away with the new phone number
						}
					}
				} catch(Exception e) {
					ExceptionTracker.log(e);
				}
			} else {
				try{
					// When the number does not contain the zero run, the user is asked for it; any
					// failure is only logged.
					CellService.service.promptUserForPhoneNumber();
				} catch(Exception e) {
					ExceptionTracker.log(e);
					e.printStackTrace();
				}
			}
		}
		else if(allowNumbersIncomming.equals("-2"))
		{
			// Code -2 only schedules an early retry with the same formula. Registration and
			// blocking stay as they are, and the method still reaches the permission check.
			CellService.policyLoops = CellService.updateFrequency*3-15; //try again soon;
			if(CellService.policyLoops < 0)
				CellService.policyLoops = 0;
		}
		else if(allowNumbersIncomming.equals("-3"))
		{
			// Code -3 sets registered to 100 and turns blocking off. It does not check
			// blockingMode, schedule a retry or prompt the user.
			registered = 100;
			registerDisable = 1;
			allowBlocking = 0;
			CellService.service.DoStopBlockWindow();
		}
		else if(allowNumbersIncomming.equals("-4"))
		{
			// Code -4 acts like -1 except that it always prompts for the number and never tries
			// the device's own line number.
			CellService.policyLoops = CellService.updateFrequency*3-15; //try again soon;
			if(CellService.policyLoops < 0)
				CellService.policyLoops = 0;
			
			if(CellService.blockingMode == 1)
				return true;
			
			registered = -1;
			registerDisable = 1;
			allowBlocking = 0;
			CellService.service.DoStopBlockWindow();
			
			try{
				CellService.service.promptUserForPhoneNumber();
			} catch(Exception e) {
				ExceptionTracker.log(e);
				e.printStackTrace();
			}
		}
		else if(allowNumbersIncomming.equals("-5"))
		{
			// Code -5 turns blocking off and prompts like -4 but does not move the retry counter.
			if(CellService.blockingMode == 1)
				return true;
			
			registered = -1;
			registerDisable = 1;
			allowBlocking = 0;
			CellService.service.DoStopBlockWindow();
			
			try{
				CellService.service.promptUserForPhoneNumber();
			} catch(Exception e) {
				ExceptionTracker.log(e);
				e.printStackTrace();
			}
		}
		else if(allowNumbersIncomming.equals("-8"))
		{
			// Code -8 follows exactly the same steps as -4.
			CellService.policyLoops = CellService.updateFrequency*3-15; //try again soon;
			if(CellService.policyLoops < 0)
				CellService.policyLoops = 0;
			
			if(CellService.blockingMode == 1)
				return true;
			
			registered = -1;
			registerDisable = 1;
			allowBlocking = 0;
			CellService.service.DoStopBlockWindow();
			
			try{
				CellService.service.promptUserForPhoneNumber();
			} catch(Exception e) {
				ExceptionTracker.log(e);
				e.printStackTrace();
			}
		}
		else if(allowNumbersIncomming.equals("ok"))
		{
			// "ok" confirms registration without new settings. It returns before the permission
			// check and the success log, keeping every parsed value.
			registered = 1;
			if(registerDisable == 1)
			{
				registerDisable = 0;
				allowBlocking = 1;
			}
			
			allowNumbersIncomming = savedAllowedNumbersIncomming;
			
			return true;
		}
		else 
		{
			// Any other first field is taken as a full policy.
			GeneralInfo.log("overwritting saved policy");
			DataStore policyDataStore = new DataStore(context, "policy");
			try {
				// Parsing comes first and the stored copy is replaced only if it succeeds. A
				// failing reply leaves the old copy on disk, though fields set before the
				// exception stay changed in memory.
				parsePolicy(mainResponse);
				policyDataStore.clear();
				policyDataStore.log(mainResponse);
			} catch(Exception e) {
				ExceptionTracker.log(e);
			}
		}
		// Reached by codes -2 and -3, by -1, -4, -5 and -8 when not blocking, and after a full
		// parse attempt whether it succeeded or not.
		CellService.service.checkPermissions(false);
		}catch(Exception e) {
			ExceptionTracker.log(e);
			return false;
		}
		GeneralInfo.log("finished successfully parsing policy");
		return true;
		
	}
	
	/**
	 * Reads the reply field by field in a fixed order. Each field's meaning comes only from its
	 * position, so adding, removing or reordering a block shifts every later field. Most numeric
	 * fields go through Integer.parseInt, and one bad value aborts the rest of the parse. The
	 * outer catch logs and rethrows, leaving the fields already set in place. After the fields,
	 * enhancedAudit may be turned on and the application list is rebuilt.
	 */
	public void parsePolicy(String mainResponse) throws Exception
	{
		try {
			// The same first field ProcessHeartBeat checks for status codes; here it is kept as
			// the incoming number list.
			int start = mainResponse.indexOf("|",0);
			int end = mainResponse.indexOf("|",start+1);
			allowNumbersIncomming = mainResponse.substring(start+1,end);
			
			// Every parse marks the phone as registered, including a replay of the stored reply at
			// construction.
			registered = 1;
			if(registerDisable == 1)
			{
				registerDisable = 0;
				allowBlocking = 1;
			}
			
			allowNumbersOutgoing = "";
			// The search for start begins at the pipe that closed the previous field, so start
			// equals end and fields share delimiters. For "cellcon|a|b|" the first field runs from
			// index 7 to 9, and the next search gives start 9, end 11 and field "b".
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			allowNumbersOutgoing = mainResponse.substring(start+1,end);
	
			String upgrade = "";
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			// The upgrade field may be missing or empty; only a non-empty value is parsed.
			if((start != -1) && (end != -1))
				upgrade = mainResponse.substring(start+1,end);
			
			if(!upgrade.equals(""))
			{
				// Non-numeric upgrade text throws here and aborts the whole parse.
				if(Integer.parseInt(upgrade) == 1)
				{
					// This return ends the parse at once: every later field, the enhancedAudit
					// step and IndexApplications are skipped, while the values set so far remain.
					if(CellService.blockingMode == 1)
						return;
					
					try {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, 
					       Uri.parse("http://www.appvendor.example/download/index.php?ver=droid"));

					// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
					// context that is not an Activity, such as the service used here.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					CellService.service.startActivity(myIntent);
					}catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				String blockNotOnWifi = mainResponse.substring(start+1,end);
				// The presence of this field forces blockPhone to 0, whatever text it carries.
				blockPhone = 0;
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				String allowNumText = mainResponse.substring(start+1,end);
			}
	
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			// Unlike its neighbours, this field must be an integer when present, or the parse
			// aborts.
			if((start != -1) && (end != -1))
				blockText = Integer.parseInt(mainResponse.substring(start+1,end));
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				String allowText = mainResponse.substring(start+1,end);
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				detailMonitor = Integer.parseInt(mainResponse.substring(start+1,end));
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				String nBlockNews = mainResponse.substring(start+1,end);
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				String allowAccel = mainResponse.substring(start+1,end);
				// The presence of this field forces the static blockWindow to 0. That is what
				// later lets enhancedAudit be turned on.
				blockWindow = 0;
			}
			
			// Moves past one field without checking whether it exists, which keeps the following
			// battery-mode field in its position.
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			
			
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			
			
			if((start != -1) && (end != -1))  //battery mode
			{
				String batMode = mainResponse.substring(start+1,end);
				// ChangeBatteryMode resets connectionAttemptDelay to 0 for modes 0 to 3. The rate
				// field read a little further on must therefore be applied after this call, or its
				// delay would be lost.
				batteryMode = Integer.parseInt(batMode);
				ChangeBatteryMode();
			}
			
			// Moves past one more field so the rate field lines up.
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				// Codes 2 to 5 give 60, 90, 120 or 180 seconds in milliseconds, e.g. 3 gives
				// 90000. Codes 0, 1 or above 5 keep the value ChangeBatteryMode left.
				int rate = Integer.parseInt(mainResponse.substring(start+1,end));
				if(rate == 2)
				{
					connectionAttemptDelay = 60*1000;
				}
				if(rate == 3)
				{
					connectionAttemptDelay = 90*1000;
				}
				if(rate == 4)
				{
					connectionAttemptDelay = 120*1000;
				}
				if(rate == 5)
				{
					connectionAttemptDelay = 180*1000;
				}
				
				
			}
			
			String newhash = "";
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))   //hash 
			{
				// The hash is read before the allowed-info field so the next block can compare it
				// with savedHash.
				newhash=mainResponse.substring(start+1,end);
			}
			
			boolean updateMyHash = false;
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))   //allowed info
			{
				// Allowed info is taken only when the hash changed. With savedHash "none", a reply
				// hashed "h1" is taken; a later reply also hashed "h1" keeps the stored info.
				if(!newhash.equals(savedHash))
				{
					// updateMyHash also decides, much further on, whether the full MAC list is
					// replaced.
					updateMyHash = true;
					savedAllowedInfo = mainResponse.substring(start+1,end);
				}
			}
			// An empty hash is not saved, so the next reply is still compared with the last real
			// hash.
			if(!newhash.equals(""))
				savedHash = newhash;
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				// Codes 0 to 3 map to 0, 90, 195 and 450. Any other integer keeps the earlier
				// newconnectionDelay, and non-numeric text aborts the parse.
				int eww = Integer.parseInt(mainResponse.substring(start+1,end));
				if(eww == 0)
					newconnectionDelay = 0;
				else if(eww == 1)
					newconnectionDelay = 90;
				else if(eww == 2)
					newconnectionDelay = 195;
				else if(eww == 3)
					newconnectionDelay = 450;
			}
			
			// Advances past one field without reading it, keeping fastRelease at its position.
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				// fastRelease is static, so the value applies to every instance.
				fastRelease = Integer.parseInt(mainResponse.substring(start+1,end));
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			String hex;
			if((start != -1) && (end != -1))      //start forward
			{
				hex = mainResponse.substring(start+1,end);
				// An empty start-forward field keeps the earlier value. useForwarding is only ever
				// turned on here and stays on after later replies.
				if(!hex.equals(""))
				{
					startForward = hex;
					useForwarding = 1;
				}
			}
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);     //end forward
			if((start != -1) && (end != -1))
			{
				hex = mainResponse.substring(start+1,end);
				if(!hex.equals(""))
				{
					endForward = hex;
					
				}
			}
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				hex = mainResponse.substring(start+1,end);
					// Unlike the forwarding fields, cclite is overwritten even when the field is
					// empty.
					cclite = hex;
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				hex = mainResponse.substring(start+1,end);
				// Only the exact text "1" enables headset calls.
				if(hex.equals("1"))
				{
					allowHeadsetCalls = 1;
				}
				else
				{
					allowHeadsetCalls = 0;
				}
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				hex = mainResponse.substring(start+1,end);
				// Rebuilt from the safe base each time, so the server list replaces rather than
				// extends the previous extras.
				baseAllowedHeadsets = baseAllowedHeadsetsSafe + hex;
			}
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				hex = mainResponse.substring(start+1,end);
				// An empty field means 0; other text must parse as an integer.
				if(!hex.equals(""))
					interstateSpeed = Integer.parseInt(hex);
				else
					interstateSpeed = 0;
			}
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1))
			{
				// Read into a local and then dropped, consuming one field so updateFrequency keeps
				// its position.
				hex = mainResponse.substring(start+1,end);
				
			}
			
			
			start = mainResponse.indexOf("|",end);
			end = mainResponse.indexOf("|",start+1);
			if((start != -1) && (end != -1)) //updateFrequency
			{
				hex = mainResponse.substring(start+1,end);
				// An empty field sets updateFrequency to 0. ProcessHeartBeat's retry formula then
				// gives -15, which it raises to 0.
				if(!hex.equals(""))
					CellService.updateFrequency = Integer.parseInt(hex);
				else
					CellService.updateFrequency = 0;
	             
				GeneralInfo.log("updateFrequency: " + CellService.updateFrequency + " alarmRate: " + CellService.alarmRate);
			}
			// From here on each block runs only while the previous one found a closing pipe. Once
			// end is -1, every later guarded block is passed over, so a shorter reply leaves the
			// remaining fields at their earlier values. Since start is found at the same pipe as a
			// valid end, the inner check in effect tests only end.
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					hex = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Seconds from the server become milliseconds, e.g. 45 gives 45000.
					outofblockSeconds = Integer.parseInt(mainResponse.substring(start+1,end)) * 1000;
	
				}
			}
			
			if(end != -1)  //network only
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					networkblockonly = Integer.parseInt(mainResponse.substring(start+1,end));

				}
			}
			if(end != -1)  //network user,password
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String userpass = mainResponse.substring(start+1,end);
					// A comma is appended to whatever the server sent, even an empty field, which
					// gives ",".
					networkuserpass = userpass + ",";
				}
			}
			
			if(end != -1)  //privacy mode
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					privacyMode = Integer.parseInt(mainResponse.substring(start+1,end));

				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String ig = mainResponse.substring(start+1,end);

				}
			}
			if(end != -1)  //heart hash
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Stored verbatim with no check of its form.
					heartHash = mainResponse.substring(start+1,end);
				}
			}	
			if(end != -1)  //emergencyOnly
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					emergencyOnly = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //named app blocking
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// The two fixed entries are appended after the server list. Each begins with a
					// comma and ends with a star, so in IndexApplications their name lands in the
					// second comma field.
					indexApplications = mainResponse.substring(start+1,end);		
					indexApplications = indexApplications + ",com.android.internal.app.ResolverActivity,,,,,0,0,*";
					indexApplications = indexApplications + ",com.google.android.googlequicksearchbox,,,,,0,0,*";
					
					// An extra entry is appended only when the phone number contains the literal
					// digits shown.
					if(CellService.phoneNumber.contains("5550100001"))
					{
						indexApplications = indexApplications + ",com.bambuna.podcastaddict,,,,,0,0,*";
					}
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String allowFullAB = mainResponse.substring(start+1,end);
				}
			}

			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useHCI = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useCSV = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //immediateResponse
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					immediateResponse = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //doVehicleConnection
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Codes 1 and 2 both turn the vehicle connection on, while 0 and any other
					// integer turn it off.
					doVehicleConnectionMod = Integer.parseInt(mainResponse.substring(start+1,end));
					if(doVehicleConnectionMod == 0)
						doVehicleConnection = 0;
					else if(doVehicleConnectionMod == 1)
						doVehicleConnection = 1;
					else if(doVehicleConnectionMod == 2)
						doVehicleConnection = 1;
					else
						doVehicleConnection = 0;
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s2 = mainResponse.substring(start+1,end);
				}
			}
					
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s2 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s2 = mainResponse.substring(start+1,end);
				}
			}

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// mindelay and maxdelay are stored as sent and logged together at the end of
					// the parse; their relative order is not checked.
					mindelay= Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					maxdelay= Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //full macs
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1) && updateMyHash == true)
				{
					// The MAC list is replaced only when the hash field earlier in this parse
					// differed from savedHash.
					fullmacs = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				// Advances one field without reading it, keeping autoSMS at its position.
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			
			if(end != -1)  //autoSMS
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					autoSMS = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //autoSMSString
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					autoSMSString = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //noUninstall supported
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					supportNoUninstall = Integer.parseInt(mainResponse.substring(start+1,end));
					// Only a value of 1 changes CellService, clearing optedOutAccessibility; other
					// values leave that flag alone.
					if(supportNoUninstall == 1)  
					{
						CellService.optedOutAccessibility = false;
					}
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String event1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				// Advances one field without reading it.
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					String modify = mainResponse.substring(start+1,end);
				}
			}
			if((end != -1))   //connGeneration
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					connGeneration = Integer.parseInt(con);
					// The server value is kept only when CellService.passed42Check is non-zero;
					// otherwise connGeneration is forced to 0.
					if(CellService.passed42Check == 0)
					{
						connGeneration = 0;	
					}
				}
			}
			if((end != -1))   //allowOldMethod
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					allowOldMethod = Integer.parseInt(con);
				}
			}
			
			if((end != -1))   //oldMethodTiming
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					oldMethodTiming = Integer.parseInt(con);
				}
			}
			if((end != -1))   //oldMethodPrevious
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					oldMethodPrevious = Integer.parseInt(con);
				}
			}
			if((end != -1))   //oldMethodContinuous
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					oldMethodContinuous = Integer.parseInt(con);
				}
			}			
			if((end != -1))   //logBattery
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String con = mainResponse.substring(start+1,end);
					logBattery = Integer.parseInt(con);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //trigger mode is always reset to 3
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// The field's text is read but not used for the value. CellService is told the
					// trigger mode every time this field is present, even when it has not changed.
					String bbtemp1 = mainResponse.substring(start+1,end);
					newTriggerMode = 3;
					CellService.service.setTriggerMode(newTriggerMode);
					
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbtemp1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //outboundModifyFlag
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					outboundModifyFlag = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //inboundModifyFlag
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					inboundModifyFlag = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //readSMSFlag
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					readSMSFlag = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s2 = mainResponse.substring(start+1,end);
				}
			}			
			
			if(end != -1)  //doBlockSiri
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbb = mainResponse.substring(start+1,end);
					// The local try means a non-numeric value is logged and doBlockSiri keeps its
					// earlier value, while the parse goes on, unlike other numeric fields.
					try {
						if(Integer.parseInt(bbb) == 1)
						{
							doBlockSiri = true;
						}
						else
						{
							doBlockSiri = false;
						}
					} catch(Exception e) {ExceptionTracker.log(e);
					}
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbb = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //useDriveID
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// useDriveID set here is what the later minimum-API field checks before it can
					// be cleared.
					useDriveID = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //driveIDSecs
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					driveIDSecs = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //notifywhitelist
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					notifywhitelist = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bblah = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// The substring result is discarded; this block and the others like it exist
					// so later fields keep their positions.
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //driveIDPassSecs
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					driveIDPassSecs = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //historyLength
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					historyLength = Integer.parseInt(mainResponse.substring(start+1,end));
					// 5 is stored as 15; every other value is kept as sent.
					if(historyLength == 5)
						historyLength = 15;
				}
			}
			if(end != -1)  //passengerFrequencies
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					// Writes into the existing array in place, so holders of the array reference
					// see the change at once.
					passengerFrequencies[0] = Integer.parseInt(hex);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					passengerFrequencies[1] = Integer.parseInt(hex);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					passengerFrequencies[2] = Integer.parseInt(hex);
				}
			}
			if(end != -1)  //driverFrequencies
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					// Driver frequencies follow the three passenger slots in the same order, first
					// to third.
					driverFrequencies[0] = Integer.parseInt(hex);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					driverFrequencies[1] = Integer.parseInt(hex);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					driverFrequencies[2] = Integer.parseInt(hex);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //ubiGPS
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					ubiGPS = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //trackTrip
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					trackTrip = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //rssiOverrideThreshold, 0 disables the override
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// The threshold also sets the on/off flag, so one field controls both values.
					rssiOverrideThreshold = Integer.parseInt(mainResponse.substring(start+1,end));
					if(rssiOverrideThreshold != 0)
						allowRSSIOverride = 1;
					else
						allowRSSIOverride = 0;
				}
			}
			if(end != -1)  //gpsOverrideUpper
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					gpsOverrideUpper = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //gpsOverrideLower, 0 disables the override
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// Only the lower bound switches the GPS override; the upper bound field above
					// sets its value and nothing else.
					gpsOverrideLower = Integer.parseInt(mainResponse.substring(start+1,end));
					if(gpsOverrideLower != 0)
						allowGPSOverride = 1;
					else
						allowGPSOverride = 0;
				}
			}
			if(end != -1)  //bulkSeconds
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					bulkSeconds = hex;
					// Only "0" disables bulk transfer; empty text or anything else enables it.
					if(bulkSeconds.equals("0"))
					{
						GeneralInfo.log("Disable Bulk transfer policy");
						useBulkTransfer = 0;
					}
					else
					{
						useBulkTransfer = 1;
					}
				}
			}
			if(end != -1)  //bulkCommand, only "01" is accepted
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					// Any text other than "01" is logged and replaced by "01".
					bulkCommand = hex;
					if(!bulkCommand.equals("01"))
					{
						GeneralInfo.log("Incorrect command reverting to 01");
						bulkCommand = "01";
					}
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //getBulkDebug
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					getBulkDebug = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //useBulkPhone
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// Logged on every parse so the value in effect can be seen.
					useBulkPhone = Integer.parseInt(mainResponse.substring(start+1,end));
					GeneralInfo.log("useBulkPhone == " + useBulkPhone + " from policy");
				}
			}
			if(end != -1)  //bulkNewest
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					bulkNewest = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //auditMode
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					auditMode = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //entity id, hex encoded; the number starts at the 8th character
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					hex = mainResponse.substring(start+1,end);
					// hexToString runs outside the inner try, so invalid hex digits throw a
					// NumberFormatException that aborts the whole parse.
					String tempString = hexToString(hex);
					try {
						// Characters from the eighth onward must form an integer. For example, hex
						// "414243444546473132" decodes to "ABCDEFG12", giving 12, which the
						// finally step raises to 112.
						myEntity = Integer.parseInt(tempString.substring(7, tempString.length()));
					} catch(NumberFormatException | IndexOutOfBoundsException e) {
						ExceptionTracker.log(e);
						GeneralInfo.log("invalid entity id from " + tempString);
						myEntity = -1;
					} finally {
						// The finally step adds 100 only to a valid number. A decoded value of -1
						// is treated like a failure and stays -1.
						if(myEntity != -1)
							myEntity += 100;
					}
				}
			}
			GeneralInfo.log("policy updated");
			if(end != -1)  //gpsBlockSpeed, sent in mph
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// mph is converted to whole metres per second, e.g. 25 mph gives 11.176,
					// stored as 11.
					gpsBlockSpeed = mphToMps(Integer.parseInt(mainResponse.substring(start+1,end)));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //special version: low 13 bits are the version, higher bits are flags
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					int specialVersionInt = Integer.parseInt(mainResponse.substring(start+1,end));
					if(specialVersionInt != 0)
						GeneralInfo.log("special version from server: " + specialVersionInt);
					// Only the low 13 bits are the version: 8197 (0x2005) gives specialVersion 5,
					// and the 0x2000 bit turns on blockTouchInteractionWhitelistApps.
					specialVersion = specialVersionInt & 0x1fff;
					if(specialVersion != 0)
						GeneralInfo.log("special Version = " + specialVersion);
					if((specialVersionInt & ~0x1fff) != 0)
						GeneralInfo.log("we have special version flags:");
					// Each flag is set in both directions on every parse, so a bit missing from a
					// new reply turns that flag off.
					if((specialVersionInt & 0x2000) == 0x2000) {
						GeneralInfo.log("policy says block touch interaction with whitelist apps");
						blockTouchInteractionWhitelistApps = true;
					} else {
						blockTouchInteractionWhitelistApps = false;
					}
					if((specialVersionInt & 0x4000) == 0x4000) {
						// This bit is only logged; no field is set from it.
						GeneralInfo.log("policy says use workplanHOS");
					}
					if((specialVersionInt & 0x8000) == 0x8000) {
						GeneralInfo.log("policy says use silent install mode");
						silentInstallMode = true;
					} else {
						silentInstallMode = false;
					}
					if((specialVersionInt & 0x10000) == 0x10000) {
						GeneralInfo.log("policy says dont prompt accessibility");
						dontPromptAccessibility = true;
					} else {
						dontPromptAccessibility = false;
					}
					if((specialVersionInt & 0x20000) == 0x20000) {
						GeneralInfo.log("policy says warn low voltage");
						warnLowVoltage = true;
					} else {
						warnLowVoltage = false;
					}
					if((specialVersionInt & 0x40000) == 0x40000) {
						GeneralInfo.log("policy says clear bluetooth data instead of cache");
						clearBluetoothData = true;
					} else {
						clearBluetoothData = false;
					}
					if((specialVersionInt & 0x80000) == 0x80000) {
						GeneralInfo.log("policy says don't show ongoing notificatio");
						dontShowNotification = true;
					} else {
						dontShowNotification = false;
					}
					if((specialVersionInt & 0x100000) == 0x100000) {
						GeneralInfo.log("policy says don't do power savings fix");
						dontDoPowerSavingsFix = true;
					} else {
						dontDoPowerSavingsFix = false;
					}
					// A low-bit version of exactly 3727 turns this flag on even when its bit is
					// clear, and the next flag follows the same rule.
					if((specialVersionInt & 0x200000) != 0x200000 && specialVersion != 3727) {
						dontPullUpShade = false;
					} else {
						GeneralInfo.log("policy says don't pull up shade");
						dontPullUpShade = true;
					}
					if((specialVersionInt & 0x400000) != 0x400000 && specialVersion != 3727) {
						dontShowMenu = false;
					} else {
						GeneralInfo.log("policy says show whitelist picker for blockingscreen");
						dontShowMenu = true;
					}
					if((specialVersionInt & 0x800000) == 0x800000) {
						GeneralInfo.log("policy says don't read speec characteristic");
						dontReadSpeedCharacteristic = true;
					} else {
						dontReadSpeedCharacteristic = false;
					}
				}
			}
			if(end != -1)  //ubiTransferFlag
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					ubiTransferFlag = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //phoneUbiTransferFlag
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					phoneUbiTransferFlag = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //transferURL
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					transferURL = mainResponse.substring(start+1,end);
					// Logged after the URL so one line shows all three transfer settings.
					GeneralInfo.log("UBI Transfer Flag: " + ubiTransferFlag + " Phone: " + phoneUbiTransferFlag + " URL: " + transferURL);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //sbasSetting
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// The SBAS and low-power bounds are stored as raw strings, with no numeric
					// check.
					sbasSetting = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //lowPowerLowerBound
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					lowPowerLowerBound = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //lowPowerUpperBound
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					lowPowerUpperBound = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //ubiThrottle
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					ubiThrottle = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //minimum API level for drive ID
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				// The field is consumed whatever useDriveID is, because the index searches run
				// before the condition. Only the comparison needs useDriveID set to 1.
				if((start != -1) && (end != -1) && useDriveID == 1)
				{
					int minDriveIdApiLevel = Integer.parseInt(mainResponse.substring(start+1,end));
					// Drive ID is switched off on devices below the server's minimum API level,
					// e.g. a minimum of 26 on an SDK 24 device. It is never switched back on here.
					if(Build.VERSION.SDK_INT < minDriveIdApiLevel)
						useDriveID = 0;
				}
			}
			if(end != -1)  //showBlockedCalls
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					showBlockedCalls = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //noBulkHandsfree
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					noBulkHandsfree = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //useSPPLevel
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					useSPPLevel = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //kitLevel
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					kitLevel = Integer.parseInt(mainResponse.substring(start+1,end));
					// Only kit levels 2 and 3 act: level 2 gives kitMode 0, level 3 gives kitMode
					// 1. Other levels keep the earlier kitMode.
					if(kitLevel == 2 || kitLevel == 3)
					{
						// The current blockPhone and blockWindow values are copied into the
						// service. Earlier fields in this parse may already have forced them to 0.
						CellService.service.kitblockPhone = blockPhone;
						CellService.service.kitblockWindow = blockWindow;
						if(kitLevel == 2)
							kitMode = 0;
						else
							kitMode = 1;
						AuditActivity.updateKit();
					}
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //useStartTrip
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					useStartTrip = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //useFWUpdate
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					useFWUpdate = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //gracePeriod
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					gracePeriod = Integer.parseInt(mainResponse.substring(start+1,end));
					// The handler is created only once. Android's no-argument Handler constructor
					// binds to the calling thread's Looper and throws when that thread has none,
					// which would abort the parse.
					if(gracePeriod > 0 && CellService.service.gracePeriodHandler == null)
						CellService.service.gracePeriodHandler = new Handler();
				}
			}
			if(end != -1)  //waitForPickUp
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					waitForPickUp = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //ephemeris
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					// Ephemeris and the three box configuration strings are stored verbatim.
					ephemeris = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //boxConfig1
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					boxConfig1 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //boxConfig2
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					boxConfig2 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //boxConfig3
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					boxConfig3 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				// These six blocks each move past one field without reading it.
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
			}
			
			if(end != -1)  //useOptionalDriveID
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useOptionalDriveID = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);

			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);

			}
			if(end != -1)  //do log level
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// newLogLevel is stored here; this class does not apply it.
					newLogLevel = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //useSafeHandsFree
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useSafeHandsFree = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //disableMasterKillSwitch
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					disableMasterKillSwitch = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //safeHandsFreeDelay
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					safeHandsFreeDelay = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}				
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}	
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}	

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					String s3 = mainResponse.substring(start+1,end);
				}
			}

			if(end != -1)  //debugANC
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugANC = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	

			if(end != -1)  //debugProcessName
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugProcessName = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			if(end != -1)  //debugBlock
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugBlock = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			if(end != -1)  //debugConnections
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugConnections = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			if(end != -1)  //debugScreenStates
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugScreenStates = Integer.parseInt(mainResponse.substring(start+1,end));
					// The server value is replaced by 10 for phone numbers containing the literal
					// digits shown.
					if(CellService.phoneNumber.contains("5550100002"))
						debugScreenStates = 10;
				}
			}	
			
			if(end != -1)  //debugBlocking
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugBlocking = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			
			if(end != -1)  //debugData
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugData = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			
			
			// The debug fields are logged together once they have all been read.
			GeneralInfo.log("debug:  debugProcessName:" + debugProcessName + " debugBlock:" + debugBlock + " debugConnections:" + debugConnections + " debugScreenStates:" + debugScreenStates + " debugBlocking:" + debugBlocking + " debugData:" + debugData);

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}				
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}			

			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}	
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}			
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //showDriverPass
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					showDriverPass = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //sumZSpeedThreshold
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Parsed as a double into a static field, so fractional thresholds are
					// accepted.
					sumZSpeedThreshold = Double.parseDouble(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //enhanceData
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					enhanceData = Integer.parseInt(mainResponse.substring(start+1,end));
					
					GeneralInfo.log("enhanceData: " + enhanceData);
				}
			}
			
			if(end != -1)  //partialEnhancedData
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					partialEnhancedData = Integer.parseInt(mainResponse.substring(start+1,end));
					
					GeneralInfo.log("partialEnhancedData: " + partialEnhancedData);
				}
			}
			
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //allowCompressionZ
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					allowCompressionZ = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}			
			
			if(end != -1)  //walkunblock
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// walkunblock and the two new-app-data settings are static and take effect for
					// every instance.
					walkunblock = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}				
			
			if(end != -1)  //recordNewAppData
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					recordNewAppData = Integer.parseInt(mainResponse.substring(start+1,end));
					GeneralInfo.log("recordNewAppData: " + recordNewAppData);
				}
			}	
			
			if(end != -1)  //recordNewAppDataRate
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					recordNewAppDataRate = Integer.parseInt(mainResponse.substring(start+1,end));
					GeneralInfo.log("recordNewAppDataRate: " + recordNewAppDataRate);
				}
			}
			

			
			if(end != -1)  //debugWalk
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugWalk = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			if(end != -1)  //debugSpeed
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugSpeed = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			if(end != -1)  //debugGPS
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugGPS = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s4 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //minWalkThreshold
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					// These walk thresholds are written straight into static fields of
					// CellSensorListener; a non-numeric value aborts the rest of the parse.
					CellSensorListener.minWalkThreshold = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //goldenRatioThreshBelow
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.goldenRatioThreshBelow = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //goldenRatioThreshabove
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.goldenRatioThreshabove = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //walkDistTotalAbove
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.walkDistTotalAbove = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //walkCumCounterAbove
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.walkCumCounterAbove = Integer.parseInt(bbblock);
				}
			}
			if(end != -1)  //walkDistTotalBelow
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.walkDistTotalBelow = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //tot3ThreshAbove
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.tot3ThreshAbove = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //tot3ThreshBelow
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.tot3ThreshBelow = Double.parseDouble(bbblock);
				}
			}
			if(end != -1)  //walkCumCounterBelow
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String bbblock = mainResponse.substring(start+1,end);
					CellSensorListener.walkCumCounterBelow = Integer.parseInt(bbblock);
				}
			}
			// Logs all nine walk thresholds once they have been read.
			GeneralInfo.log("minWalkThreshold:" + CellSensorListener.minWalkThreshold + " goldenRatioThreshBelow:" + CellSensorListener.goldenRatioThreshBelow + " goldenRatioThreshabove:" + CellSensorListener.goldenRatioThreshabove + " walkDistTotalAbove:" + CellSensorListener.walkDistTotalAbove + " walkCumCounterAbove:" + CellSensorListener.walkCumCounterAbove + " walkDistTotalBelow:" + CellSensorListener.walkDistTotalBelow + " tot3ThreshAbove:" + CellSensorListener.tot3ThreshAbove + " tot3ThreshBelow:" + CellSensorListener.tot3ThreshBelow + " walkCumCounterBelow:" + CellSensorListener.walkCumCounterBelow);
			
			if(end != -1)   //allowReadMCall
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					allowReadMCall = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)   //debugDriveID
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					debugDriveID = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String autoCallBlockedSender = mainResponse.substring(start+1,end);
				}
			}					
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String autoCallMode = mainResponse.substring(start+1,end);
				}
			}						
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String nameSpecified = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String numberSpecified = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String dashBoardSettings = mainResponse.substring(start+1,end);
				}
			}		
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String driversLicInfo = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String allowLogings = mainResponse.substring(start+1,end);
				}
			}	

			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //useMonday
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Day flags follow Monday to Sunday order in the reply. checkActiveCal looks
					// them up by the Calendar day of the week.
					useMonday = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}	
			
			if(end != -1)  //useTuesday
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useTuesday = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //useWends
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useWends = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //useThurs
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useThurs = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //useFriday
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useFriday = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //useSaturday
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useSaturday = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //useSunday
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					useSunday = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //dayWeekAction
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					dayWeekAction = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)  //blockCallSMSResponse
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					blockCallSMSResponse = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String blockSMSResponseText = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)  //only turns showBlockedCalls on, never off
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String callList = mainResponse.substring(start+1,end);
					// Only a value of 1 changes showBlockedCalls. Other integers leave it as the
					// earlier field set it, and non-numeric text aborts the parse.
					int ign = Integer.parseInt(callList);
					if(ign == 1)
						showBlockedCalls = ign;
				}
			}
			
			if(end != -1)  //emergencyNumber
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Replaces the default emergency number verbatim, so an empty field leaves it
					// empty.
					emergencyNumber = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //walkEventsNeeded1
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded1 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //walkEventsNeeded2
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded2 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1) //walkEventsNeeded3
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded3 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1) //walkEventsNeeded4
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded4 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1) //walkEventsNeeded5
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded5 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1) //walkEventsNeeded6
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded6 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1) //walkEventsNeeded7
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					walkEventsNeeded7 = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1) //phoneUniqueId
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String uniqueId = mainResponse.substring(start+1,end);
					// Logged so the identifier in use can be seen.
					phoneUniqueId = Integer.parseInt(uniqueId);
					GeneralInfo.log("phoneUniqueID: " + phoneUniqueId);
				}
			}
			
			if(end != -1)  //useBTCacheClearer
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s6 = mainResponse.substring(start+1,end);
					useBTCacheClearer = Integer.parseInt(s6);
				}
			}
			
			if(end != -1)  //allowUseFBMethod
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					allowUseFBMethod = Integer.parseInt(mainResponse.substring(start+1,end));
					// Only non-zero values are logged.
					if(allowUseFBMethod != 0)
					{
						GeneralInfo.log("allowUseFBMethod = " + allowUseFBMethod);
					}
				}
			}
			
			if(end != -1)  //savedFBBlockSpeed
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					savedFBBlockSpeed = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //savedFBUnblockSpeed
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					savedFBUnblockSpeed = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s9 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}	
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //calMondayStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						// The first five characters are kept, e.g. "08:30:00" becomes "08:30".
						// Text shorter than five characters throws inside the local try, which
						// logs it and keeps the earlier time.
						calMondayStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calMondayEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calMondayEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calTuesdayStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calTuesdayStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calTuesEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calTuesEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calWendsStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calWendsStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calWendsEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calWendsEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calThursStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calThursStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calThursEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calThursEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calFridayStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calFridayStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calFridayEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calFridayEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calSaturdayStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calSaturdayStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calSaturdayEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calSaturdayEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calSundayStart
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calSundayStart = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			if(end != -1)  //calSundayEnd
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String cal = mainResponse.substring(start+1,end);
					try {
						calSundayEnd = cal.substring(0,5);
					} catch(Exception e) {ExceptionTracker.log(e);}
				}
			}
			// debugBlocking was set earlier in this same parse, so the log follows the level just
			// received.
			if(debugBlocking >= 1)
				GeneralInfo.log(calSundayStart + "-" + calSundayEnd + " " + calMondayStart + "-" + calMondayEnd + " " + calTuesdayStart + "-" + calTuesEnd + " " + calWendsStart + "-" + calWendsEnd + " " + calThursStart + "-" + calThursEnd + " " + calFridayStart + "-" + calFridayEnd + " " + calSaturdayStart + "-" + calSaturdayEnd);
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String s7 = mainResponse.substring(start+1,end);
				}
			}
			
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// The parsed number is discarded, but a non-numeric value in this position
					// still aborts the parse.
					double ig = Double.parseDouble(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String ig = mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// Likewise this position must hold an integer, or the parse aborts.
					int ign = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))
				{
					mainResponse.substring(start+1,end);
				}
			}
			if(end != -1)  //driverIDAlg
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					// The four drive ID settings are stored as sent, with no range checks.
					driverIDAlg = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //globalCenterBias
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					globalCenterBias = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //driveIDBatterySave
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					driveIDBatterySave = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)  //driveIDRecheck
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					driveIDRecheck = Integer.parseInt(mainResponse.substring(start+1,end));
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String com = mainResponse.substring(start+1,end);
					
				}
			}
			if(end != -1)
			{
				start = mainResponse.indexOf("|",end);
				end = mainResponse.indexOf("|",start+1);
				if((start != -1) && (end != -1))  
				{
					String com = mainResponse.substring(start+1,end);
					
				}
			}
			
			GeneralInfo.log("Audit Mode: " + auditMode + " GPS Speed: " + gpsBlockSpeed);
		} catch(Exception e) {
			ExceptionTracker.log(e);
			throw e;
		}
		
		
		
		
		// Reached only after a full parse; the early return at the upgrade field skips it.
		// enhancedAudit is only ever turned on here.
		if(blockWindow == 0) {
			enhancedAudit = 1;
		}
		
		
		// Logs the delays once, after every field has been read.
		GeneralInfo.log("Policy Said: " + mindelay + " " + maxdelay);
		
		
		// The list is rebuilt from indexApplications, either as just parsed or as left by an
		// earlier reply when the field was missing.
		IndexApplications();
		
	}   //end of parsePolicy
	
	/**
	 * Returns the action code for now from the weekly schedule. With dayWeekAction 1, the current
	 * day's code is returned outside that day's window and 0 inside it. For Monday 09:00 to 17:00
	 * with useMonday 1, the result is 1 at 08:00, 0 at 12:00 and 1 at 18:00. Any exception is
	 * logged and yields 0.
	 */
	public int checkActiveCal()
	{
		// With the schedule off, no date work is done.
		if(dayWeekAction == 0)
			return 0;
		
		if(dayWeekAction == 1)
		{
			try {
				String startTime = "08:15";
				String endTime = "08:15";
				int action = 0;
				Date now = new Date();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(now);
				// Calendar numbers days from 1 for Sunday to 7 for Saturday, and each case covers
				// one of these.
				int datex = calendar.get(Calendar.DAY_OF_WEEK);
				switch(datex) {
				case 1:
					startTime = calSundayStart;
					endTime = calSundayEnd;
					action = useSunday;
					break;
				case 2:
					startTime = calMondayStart;
					endTime = calMondayEnd;
					action = useMonday;
					break;
				case 3:
					startTime = calTuesdayStart;
					endTime = calTuesEnd;
					action = useTuesday;
					break;
				case 4:
					startTime = calWendsStart;
					endTime = calWendsEnd;
					action = useWends;
					break;
				case 5:
					startTime = calThursStart;
					endTime = calThursEnd;
					action = useThurs;
					break;
				case 6:
					startTime = calFridayStart;
					endTime = calFridayEnd;
					action = useFriday;
					break;
				case 7:
					startTime = calSaturdayStart;
					endTime = calSaturdayEnd;
					action = useSaturday;
					break;
				}
					
				// A whole-day window returns 0 before any parsing, whatever the day's code is.
				if(startTime.equals("00:00") && endTime.equals("23:59")) {
					return 0; //all day cal
				}
				// Equal start and end times skip the window test, so the day's code is returned
				// all day.
				if(!startTime.equals(endTime)) {
					SimpleDateFormat df_1 = new SimpleDateFormat(
							"dd/MM/yyyy/HH:mm", Locale.ENGLISH);
					SimpleDateFormat df_2 = new SimpleDateFormat("dd/MM/yyyy/",
							Locale.ENGLISH);
					// Today's date is prefixed to both times so they compare directly with now,
					// e.g. "04/03/2024/" plus "09:00".
					String prefix = df_2.format(calendar.getTime());
					Date start = df_1.parse(prefix + startTime);
					Date end = df_1.parse(prefix + endTime);
					
					if(debugBlocking >= 6)
						GeneralInfo.log("now: " + now + " start:" + start + " end:" + end);
					
					//inside the day's time window the action is 0
					if(now.after(start)) {
						// A window with its end before its start never reaches 0: now cannot be
						// both after the start and before the end on the same date.
						if(end.after(now))
							action = 0;
						return action;
					}
				}
				// Also reached before the window opens, so times before the start count as outside
				// it.
				return action;
				
			} catch(Exception e) {
				// A malformed time string makes SimpleDateFormat throw; it is logged and the
				// method falls through to return 0.
				ExceptionTracker.log(e);
			}
		}
		
		// Reached when dayWeekAction is neither 0 nor 1, or after a failure.
		return 0;
	}
	
	/**
	 * The last result logged. It starts at 0, so a first result of 0 is not logged.
	 */
	int lastCalAction = 0;
	
	/**
	 * Logs only when the result changes. Calls with logChange false do not update lastCalAction,
	 * so the next logged call compares with the last logged value.
	 */
	public int checkActiveCal(boolean logChange)
	{
		int retVal = checkActiveCal();
		if(logChange)
		{
			if(lastCalAction != retVal)
			{
				lastCalAction = retVal;
				GeneralInfo.log("checkActiveCal returns: " + retVal);
			}
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Turns each pair of hex digits into one character, e.g. "4142" gives "AB". An odd trailing
	 * digit is dropped by the loop bound, and a non-hex pair throws NumberFormatException to the
	 * caller.
	 */
	public String hexToString(String hex)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<hex.length()-1;i+=2)
		{
			String output = hex.substring(i,(i+2));
			int decimal = Integer.parseInt(output,16);
			sb.append((char)decimal);
		}
		return sb.toString();
	}
	
	
	/**
	 * Multiplies by 0.44704 metres per second per mph and truncates toward zero, e.g. 10 mph gives
	 * 4.4704, returned as 4.
	 */
	private int mphToMps(final int mph) {
		double val = (double)mph * 0.44704;
		int mps = (int)val;
		GeneralInfo.log("converting " + mph + "mph to " + mps + "mps");
		return mps;
	}
	
	/**
	 * Sets the delay table for modes 0 to 3; every one of them resets connectionAttemptDelay to 0.
	 * Any other batteryMode leaves all four delays unchanged.
	 */
	public void ChangeBatteryMode()
	{
		try {
		try {
			if(batteryMode == 0)
			{
				connectionAttemptDelay = 0;
				connectionAttemptDelaySmall = 20*1000;
				connectionAttemptDelayFast = 10*1000;
				speedAttemptDelay = 3*1000;
			}
			if(batteryMode == 1)
			{
				connectionAttemptDelay = 0;
				connectionAttemptDelaySmall = 30*1000;
				connectionAttemptDelayFast = 15*1000;
				speedAttemptDelay = 3*1000;
			}
			if(batteryMode == 2)
			{
				connectionAttemptDelay = 0;
				connectionAttemptDelaySmall = 35*1000;
				connectionAttemptDelayFast = 20*1000;
				speedAttemptDelay = 4*1000;
			}
			if(batteryMode == 3)
			{
				connectionAttemptDelay = 0;
				connectionAttemptDelaySmall = 45*1000;
				connectionAttemptDelayFast = 30*1000;
				speedAttemptDelay = 5*1000;
			}
		} catch(Exception e) {
			ExceptionTracker.log(e);
		}
		} catch(Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Rebuilds cApps from indexApplications: entries are split on stars and each entry's fields on
	 * commas. Field 0, or field 1 when field 0 is empty, gives the name, field 3 the module,
	 * fields 4 and 5 the exclusion and field 7 the launch flag. Launch mode is reset first and
	 * turned on by any entry flagged 1.
	 */
	public void IndexApplications() {
		try {
			cApps = new ArrayList<CellconApp>();
		} catch(Exception e) {ExceptionTracker.log(e);}
		
		// Reset before parsing so launch mode stays off unless some entry in the current list
		// turns it on.
		useLaunchMode = 0;
		launchString = "";
		
		try {
			int start = 0;
			// The first entry runs from the start of the text to the first star; with no star at
			// all, nothing is added.
			int end = indexApplications.indexOf("*",start);
			String appData = "";
			if(end != -1) {
				appData = indexApplications.substring(start,end);
			}
			
			while((appData != "") && (end != -1))
			{
				CellconApp cApp = new CellconApp();
				int start2 = 0;
				// Only text ended by a comma is read, so an entry's last field counts only when a
				// comma follows it.
				int end2 = appData.indexOf(",",start2);  //find first comma
				String txData = "";
				if(end2 != -1)
				{
					txData = appData.substring(start2,end2);
				}
				int count = 0;
				while(end2 != -1)
				{
					// Entries after the first begin with a comma, so field 0 is empty. For
					// ",pkg,,,,,0,0," field 0 is "" and field 1 supplies the name "pkg".
					if(count == 0) {
						cApp.nameContains = txData;
					}if(count == 1) {
						if(cApp.nameContains.equals("")) {
							cApp.nameContains = txData;
						}
					}
					// Field 2 is stepped over without being stored.
					if(count == 3) {
						cApp.module = txData;
					}
					if(count == 4) {
						cApp.nameExclude = txData;
					}
					// Field 5 is assigned after field 4, so field 5's text is what remains, even
					// when it is empty.
					if(count == 5) {
						cApp.nameExclude = txData;
					}
					if(count == 7)
					{
						try {
							// A non-numeric launch field is logged and the entry is still added
							// with launch 0.
							cApp.launch = Integer.parseInt(txData);
							if(cApp.launch == 1)
							{
								useLaunchMode = 1;
								launchString = cApp.module;
								// Launch mode uses the module when one is given and falls back to
								// the name otherwise; a later entry flagged 1 replaces an earlier
								// one.
								if(launchString.equals("")) {
									launchString = cApp.nameContains;
								}
								GeneralInfo.log("launch mode is activated for " + launchString);
							}
						}catch(Exception e) {ExceptionTracker.log(e);}
					}
					if(end2 != -1)
					{
						// Uses the same shared-delimiter stepping as parsePolicy: the search
						// starts at the comma that ended the previous field.
						start2 = appData.indexOf(",",end2);
						end2 = appData.indexOf(",",start2+1);
						if((start2 != -1) && (end2 != -1)) {
							txData = appData.substring(start2+1,end2);
						}
						else {
							// No further comma ends this entry's loop.
							end2 = -1;
							txData = "";
						}
					}
					count++;
				}
				// Every entry is added, even one whose fields were all empty.
				cApps.add(cApp);
				
				// The next entry is the text between the star that ended this one and the
				// following star. That is why every entry after the first begins with the
				// character right after a star.
				if(end != -1)
				{
					start = indexApplications.indexOf("*",end);  //skip to the next entry
					end = indexApplications.indexOf("*",start+1);
					if((start != -1) && (end != -1)) {
						appData = indexApplications.substring(start+1,end);
					} else {
						appData = "";
					}
				}
			}
		} catch(Exception e) {
			ExceptionTracker.log(e);
		}
			
		
		
	}
	
	
	/**
	 * A non-static inner class, so each instance is tied to the Policy that created it.
	 * IndexApplications creates one per entry, filling in whichever fields the entry supplies.
	 */
	public class CellconApp
	{
		/**
		 * Taken from field 0, or from field 1 when field 0 is empty.
		 */
		String nameContains = "";
		/**
		 * Taken from field 3, and used as the launch string when launch is 1.
		 */
		String module = "";
		/**
		 * Holds field 5, which is assigned after field 4.
		 */
		String nameExclude = "";
		/**
		 * 1 marks the entry that turns on launch mode. A non-numeric field leaves it 0.
		 */
		int launch = 0;
		
		/**
		 * Returns all four fields to their initial values.
		 */
		public void Reset(){
			nameContains = "";
			nameExclude = "";
			module = "";
			launch = 0;
		}
		
	}
	
}
