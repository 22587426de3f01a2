package com.caltelix.driveup;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fleetserver.FleetServer;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric with the
 * stand-in fleet server up, and prints the screen it reaches. Not run by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		FleetServer.shared();
		Activity front = Host.launch();
		System.out.println("Screen: " + front.getClass().getSimpleName());
		System.out.println(Host.texts(front.getWindow().getDecorView()));
	}
}
