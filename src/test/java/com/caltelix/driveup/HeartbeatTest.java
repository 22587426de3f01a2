package com.caltelix.driveup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest
{
	FleetServer server;
	CellService service;

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		server = FleetServer.shared();
		server.reset();
		Policy.showDriverPass = 0;
	}

	void start(String phone)
	{
		TelephonyManager tm = (TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(phone);
		Host.startService(new Intent(Host.context(), CellService.class));
		service = CellService.service;
	}

	/** DataStore writes on its own thread: waits until the line is in the file. */
	static void written(DataStore store) throws InterruptedException
	{
		for (int i = 0; i < 200 && store.getContentsAsString().isEmpty(); i++)
			Thread.sleep(50);
	}

	@Test
	public void fullPolicyIsAppliedAndUploadsCleared() throws Exception
	{
		start("alice-phone");
		service.bulkData.log("bulk1!");
		service.bulkGps = new DataStore(Host.context(), "bulkGps");
		service.bulkGps.log("1705305600,37.7749,-122.4194,90.0,30.0,5,0!");
		service.dataStoreBulkPhone.log("phone1!");
		written(service.bulkData);
		written(service.bulkGps);
		written(service.dataStoreBulkPhone);
		new TripReport(3, "");
		TripReport.endTrip();

		service.DoPolicyNow();
		for (int i = 0; i < 200 && Policy.phoneUniqueId != 1001; i++)
			Thread.sleep(50);

		assertEquals(1001, Policy.phoneUniqueId);
		assertEquals(1, Policy.showDriverPass);
		assertFalse(CellService.needToDoPolicy);
		Map<String, String> sent = server.device("alice-phone").lastHeartbeat;
		assertEquals("alice-phone", sent.get("phone"));
		assertEquals("bulk1!", sent.get("bulkData"));
		assertEquals("1705305600,37.7749,-122.4194,90.0,30.0,5,0!", sent.get("bulkGps"));
		assertEquals("phone1!", sent.get("bulkPhone"));
		assertTrue(sent.get("generalInfo").contains("service created"));
		assertTrue(sent.get("trips").startsWith("#"));
		assertEquals("", service.bulkData.getContentsAsString());
		assertEquals("", service.dataStoreBulkPhone.getContentsAsString());
		assertNull(service.bulkGps);
		assertEquals("", TripReport.getReport());
	}

	@Test
	public void phoneUseInATripGoesUpWithTheHeartbeat() throws Exception
	{
		start("alice-phone");
		TelephonyManager tm = (TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE);
		LocationManager lm = (LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE);
		Host.drive();
		shadowOf(lm).simulateLocation(Host.fix(37.7749, -122.4194, 15));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "555-0142");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "555-0142");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.context().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.idle();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		shadowOf(lm).simulateLocation(Host.fix(37.7750, -122.4193, 0));
		Host.idle();
		for (int i = 0; i < 200 && !service.dataStoreBulkPhone.getContentsAsString().contains("unlocked"); i++)
			Thread.sleep(50);

		service.DoPolicyNow();
		for (int i = 0; i < 200 && server.device("alice-phone").lastHeartbeat == null; i++)
			Thread.sleep(50);

		Map<String, String> sent = server.device("alice-phone").lastHeartbeat;
		// talk, hands-free, screen-on, unlocked, app, allowed-app seconds, then incoming and outgoing calls
		String[] trip = sent.get("trips").split("#");
		assertEquals("81|0|0|360|0|0|1|1", String.join("|", Arrays.copyOfRange(trip, 7, 15)));
		assertTrue(sent.get("bulkPhone"), sent.get("bulkPhone").matches("(\\d+,incoming,0!)(\\d+,talk,61!)(\\d+,outgoing,0!)(\\d+,talk,20!)(\\d+,unlocked,360!)"));
	}

	@Test
	public void unknownPhoneIsSentBackToBootactivity() throws Exception
	{
		start("555-0199");

		service.DoPolicyNow();
		for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++)
			Thread.sleep(50);

		assertTrue(CellService.notRegistered);
		Activity front = Host.follow(null);
		assertTrue(front instanceof Bootactivity);
		assertEquals("Account not registered.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void noNetworkLeavesPolicyPending() throws Exception
	{
		start("alice-phone");
		ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		service.DoPolicyNow();
		for (int i = 0; i < 200 && !CellService.needToDoPolicy; i++)
			Thread.sleep(50);

		assertTrue(CellService.needToDoPolicy);
		assertNull(server.device("alice-phone").lastHeartbeat);
	}
}
