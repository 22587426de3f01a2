package com.caltelix.driveup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CellServiceTest
{
	@Before
	public void setUp()
	{
		Host.reset();
	}

	@Test
	public void launcherStartsServiceAndShowsBootPanel()
	{
		Activity front = Host.launch();

		assertNotNull(CellService.service);
		assertTrue(front instanceof Bootactivity);
		assertEquals(View.VISIBLE, front.findViewById(R.id.loginButtons).getVisibility());
		assertEquals(View.INVISIBLE, front.findViewById(R.id.registerScreen).getVisibility());
	}

	@Test
	public void savedPolicyIsParsedAndKept() throws Exception
	{
		InputStream in = getClass().getResourceAsStream("/sample_policy.txt");
		String sample = new Scanner(in).useDelimiter("\\A").next();
		OutputStream out = Host.context().openFileOutput("policy", Context.MODE_PRIVATE);
		out.write(sample.getBytes());
		out.close();
		Policy.showDriverPass = 0;

		Host.startService(new android.content.Intent(Host.context(), CellService.class));

		// The sample calls setTriggerMode while parsing; a parse failure would delete the file.
		assertEquals(2, Policy.showDriverPass);
		assertEquals(sample.trim(), new DataStore(Host.context(), "policy").getContentsAsString().trim());
	}

	@Test
	public void ranBootActivitySurvivesRestart()
	{
		Host.startService(new android.content.Intent(Host.context(), CellService.class));
		CellService.service.ranBootActivity();
		Host.reset();

		Host.startService(new android.content.Intent(Host.context(), CellService.class));

		assertTrue(CellService.ranBootActivity);
	}

	@Test
	public void alarmTicksEveryAlarmRate()
	{
		Host.startService(new android.content.Intent(Host.context(), CellService.class));

		AlarmManager am = (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(CellService.alarmRate, alarm.getIntervalMs());
		assertEquals(RepeatingAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
