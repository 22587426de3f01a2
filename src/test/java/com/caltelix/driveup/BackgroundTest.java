package com.caltelix.driveup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.AlertDialog;
import android.content.DialogInterface;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest
{
	@Before
	public void setUp()
	{
		Host.reset();
	}

	Context ctx()
	{
		return Host.context();
	}

	@Test
	public void bootStartsTheService()
	{
		ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.follow(null);

		assertNotNull(CellService.service);
	}

	@Test
	public void alarmTickRunsThePolicyOnlyWhenDue() throws Exception
	{
		Host.startService(new Intent(ctx(), CellService.class));
		AlarmManager am = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
		CellService.updateFrequency = 1;

		shadowOf(am).peekNextScheduledAlarm().operation.send();
		Host.idle();
		assertEquals(1, CellService.policyLoops);

		CellService.policyLoops = 3;
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		Host.idle();
		// Past updateFrequency ticks a minute: DoPolicyNow ran and started counting again.
		assertEquals(0, CellService.policyLoops);
	}

	@Test
	public void messagePushShowsNotificationThatOpensTheMessage() throws Exception
	{
		Host.startService(new Intent(ctx(), CellService.class));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(ctx().getPackageName());
		push.putExtra("type", "message");
		push.putExtra("message", "Please call the office");
		ctx().sendBroadcast(push);
		Host.idle();

		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		n.contentIntent.send();
		Activity shown = Host.follow(null);

		assertTrue(shown instanceof AccessibilityActivity);
		assertTrue(Host.texts(shown.getWindow().getDecorView()).contains("Please call the office"));
	}

	@Test
	public void connectionBringsAPendingPolicyForward()
	{
		Host.startService(new Intent(ctx(), CellService.class));
		CellService.updateFrequency = 5;
		CellService.needToDoPolicy = true;

		ctx().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Host.idle();

		assertEquals(15, CellService.policyLoops);
	}

	@Test
	public void locationOffPromptLeadsToLocationSettings() throws Exception
	{
		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.startService(new Intent(ctx(), CellService.class));
		AlarmManager am = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		Host.idle();

		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		Activity prompt = Host.follow(null);
		assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains("enable location"));
		((AccessibilityActivity) prompt).button.performClick();

		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void vehicleUpdateRecordsATripUntilThePhoneStops() throws Exception
	{
		Host.startService(new Intent(ctx(), CellService.class));
		Host.drive();
		assertEquals(CellService.GpsTripState.IN_TRIP, CellService.service.gpsTripState);
		// With the default debug level no debug view exists, so nothing is spoken or shown.
		assertNull(DebugView.debugView);

		LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(Host.fix(37.7749, -122.4194, 15));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(lm).simulateLocation(Host.fix(37.7849, -122.4094, 15));
		Host.idle();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
		shadowOf(lm).simulateLocation(Host.fix(37.7850, -122.4093, 0));
		Host.idle();

		assertEquals(CellService.GpsTripState.NOT_IN_TRIP, CellService.service.gpsTripState);
		assertTrue(TripReport.getReport().endsWith("!"));
		String gps = "";
		for (int i = 0; i < 100 && !gps.contains("37.7849"); i++) {
			Thread.sleep(20);
			gps = CellService.service.bulkGps.getContentsAsString();
		}
		assertTrue(gps, gps.contains("37.7749") && gps.contains("37.7849"));

		// A saved policy with debugGPS 2 brings the debug overlay up with the service.
		String[] policy = new Scanner(getClass().getResourceAsStream("/sample_policy.txt")).useDelimiter("\\A").next().split("\\|", -1);
		policy[225] = "2";
		Host.reset();
		OutputStream out = ctx().openFileOutput("policy", Context.MODE_PRIVATE);
		out.write(String.join("|", policy).getBytes());
		out.close();
		Host.startService(new Intent(ctx(), CellService.class));
		Host.drive();
		assertTrue(DebugView.debugView.isAttachedToWindow());
	}

	@Test
	public void eulaRefusedFinishesAndAcceptedIsNotShownAgain()
	{
		Activity first = Host.open(ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName()));
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(first.isFinishing());

		Host.open(ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName()));
		eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().length() > 0);
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowDialog.reset();

		Host.open(ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName()));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
