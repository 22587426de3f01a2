package com.caltelix.driveup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class BootactivityTest
{
	FleetServer server;
	Bootactivity boot;

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		server = FleetServer.shared();
		server.reset();
		// The phone knows its own number, so the panels open with it filled in.
		TelephonyManager tm = (TelephonyManager) Host.context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("555-0100");
		boot = (Bootactivity) Host.launch();
	}

	void type(int id, String text)
	{
		((EditText) boot.findViewById(id)).setText(text);
	}

	/** Presses a panel's submit button, the last view of the panel. */
	void submit(int panel)
	{
		ViewGroup form = (ViewGroup) ((ViewGroup) boot.findViewById(panel)).getChildAt(0);
		form.getChildAt(form.getChildCount() - 1).performClick();
	}

	/** Waits for the message dialog that answers a submit. */
	static String message() throws InterruptedException
	{
		for (int i = 0; i < 200; i++) {
			Host.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				return shadowOf((AlertDialog) d).getMessage().toString();
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Waits until a success has stored the account and its heartbeat has brought the phone's id (a
	 * late heartbeat of an earlier phone may bring another id first).
	 */
	SharedPreferences success(String device) throws InterruptedException
	{
		SharedPreferences p = Host.context().getSharedPreferences("cellcontrolaudit", 0);
		for (int i = 0; i < 200 && (!p.contains("cellcontrolauditdevicename") || server.device(device) == null
				|| Policy.phoneUniqueId != server.device(device).phoneUniqueId); i++) {
			Host.idle();
			Thread.sleep(50);
		}
		assertTrue(CellService.ranBootActivity);
		assertEquals(server.device(device).phoneUniqueId, Policy.phoneUniqueId);
		assertEquals(AuditActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
		assertTrue(boot.isFinishing());
		return p;
	}

	@Test
	public void registerThenLogIn() throws Exception
	{
		boot.findViewById(R.id.buttonRegister).performClick();
		type(R.id.register_username, "carol");
		type(R.id.register_password, "p&w=3 +%");
		type(R.id.register_password_verify, "p&w=3 +%");
		type(R.id.register_email, "carol@example.com");
		submit(R.id.registerScreen);

		SharedPreferences account = success("555-0100");
		assertEquals("carol", account.getString("cellcontrolauditusername", ""));
		assertEquals("p&w=3 +%", server.account("carol").password);
		assertEquals("555-0100", account.getString("cellcontrolauditdevicename", ""));

		// A new install logs in with a device name other than the phone's own number.
		account.edit().clear().commit();
		Host.context().getSharedPreferences("Preferencepx", 0).edit().clear().commit();
		Host.reset();
		server.reset();
		boot = (Bootactivity) Host.launch();
		boot.findViewById(R.id.buttonLogin).performClick();
		type(R.id.login_username, "alice");
		type(R.id.login_password, "secret1");
		type(R.id.login_device_name, "alice-phone");
		submit(R.id.loginScreen);

		assertEquals("secret1", success("alice-phone").getString("cellcontrolauditpassword", ""));
		for (int i = 0; i < 20; i++) {
			Host.idle();
			Thread.sleep(50);
		}
		assertNull("nothing opens over AuditActivity", shadowOf((Application) Host.context()).getNextStartedActivity());
		assertFalse(CellService.notRegistered);
		assertEquals("alice-phone", server.device("alice-phone").lastHeartbeat.get("phone"));
	}

	@Test
	public void refusalsShowTheirMessage() throws Exception
	{
		boot.findViewById(R.id.buttonLogin).performClick();
		type(R.id.login_username, "alice");
		type(R.id.login_password, "wrong");
		submit(R.id.loginScreen);
		assertEquals("Your registration credentials are incorrect.", message());

		boot.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		boot.findViewById(R.id.buttonRegister).performClick();
		type(R.id.register_username, "alice");
		type(R.id.register_password, "pw");
		type(R.id.register_password_verify, "pw");
		type(R.id.register_email, "a2@example.com");
		submit(R.id.registerScreen);
		assertEquals("Username is already registered.", message());
		assertFalse(boot.isFinishing());
	}

	@Test
	public void emptyOrMismatchedFieldIsNotSent() throws Exception
	{
		boot.findViewById(R.id.buttonRegister).performClick();
		type(R.id.register_username, "dave");
		type(R.id.register_password, "pw4");
		type(R.id.register_email, "dave@example.com");
		submit(R.id.registerScreen);
		assertEquals("Please verify your password.", message());

		type(R.id.register_password_verify, "pw5");
		submit(R.id.registerScreen);
		assertEquals("Passwords do not match.", message());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog);
		assertNull(server.account("dave"));
	}

	@Test
	public void fleetSignUpWithActivationCode() throws Exception
	{
		boot.findViewById(R.id.buttonFleetLogin).performClick();
		type(R.id.fleet_device_name, "555-0100");
		type(R.id.fleet_id, "ACME-9999");
		submit(R.id.fleetScreen);
		assertEquals("Incorrect Activation Code.", message());

		type(R.id.fleet_id, "ACME-2001");
		submit(R.id.fleetScreen);

		assertEquals("ACME-2001", success("555-0100").getString("cellcontrolauditfleetid", ""));
		assertEquals("acmefleet", server.device("555-0100").account.username);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retryAfterNetworkError() throws Exception
	{
		AtomicReference<HttpHandler> active = (AtomicReference<HttpHandler>) System.getProperties().get("fleetserver.active");
		HttpHandler up = active.get();
		active.set(ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		boot.findViewById(R.id.buttonLogin).performClick();
		type(R.id.login_username, "bob");
		type(R.id.login_password, "secret2");
		submit(R.id.loginScreen);
		try {
			assertEquals("Check network connectivity.", message());
		} finally {
			active.set(up);
		}

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("bob", success("555-0100").getString("cellcontrolauditusername", ""));
	}
}
