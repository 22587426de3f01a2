package com.caltelix.driveup;

import static com.caltelix.driveup.AuditActivityTest.dialog;
import static com.caltelix.driveup.AuditActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.NavUtils;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class TripDetailTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		FleetServer.shared().reset();
	}

	static TripDetail openDetails(String user, String password, String device, int position) throws Exception
	{
		MapActivity m = MapActivityTest.openTrip(user, password, device, position);
		m.findViewById(R.id.moreTripDetailsButton).performClick();
		return (TripDetail) Host.follow(m);
	}

	@Test
	public void detailsShowScoresAndEvents() throws Exception
	{
		TripDetail d = openDetails("alice", "secret1", "alice-phone", 0);

		assertEquals("01/17/24 17:45:00-01/17/24 18:10:00", text(d, R.id.detail_trip_name));
		assertEquals("72 80 65 75 60 70", text(d, R.id.detail_drive_score) + " " + text(d, R.id.detail_drive_braking_score) + " "
				+ text(d, R.id.detail_drive_cornering_score) + " " + text(d, R.id.detail_drive_acceleration_score) + " "
				+ text(d, R.id.detail_drive_speeding_score) + " " + text(d, R.id.detail_drive_aggressive_score));
		assertEquals("60 50 55", text(d, R.id.detail_phone_score) + " " + text(d, R.id.detail_phone_talking_score) + " "
				+ text(d, R.id.detail_phone_app_usage));
		// Trip start and speeding have no row.
		String rows = AuditActivityTest.rows(d, R.id.details_event_list);
		assertTrue(rows, rows.matches("Event #1\nOutgoing Call \\d\\d:\\d\\d:\\d\\d [AP]M\nEvent #2\nIncoming Call .*\n"
				+ "Event #3\nHard Left Cornering .*\nEvent #4\nHard Right Cornering .*\n"));
	}

	@Test
	public void markingPassengerChangesTheTripOnTheServer() throws Exception
	{
		TripDetail d = openDetails("alice", "secret1", "alice-phone", 0);
		d.findViewById(R.id.detail_driver_button).performClick();
		dialog("Were you the driver?").findViewById(R.id.edit_driver_passenger_button).performClick();

		dialog("Trip has been updated as passenger");
		assertEquals(-1, FleetServer.shared().trip(5003).driver);
		// The progress dialog showed while the update ran and is gone once it succeeded.
		assertFalse(((Dialog) d.progressDialog).isShowing());
	}

	@Test
	public void driverButtonHiddenWhenPolicyShowsWithoutEditing() throws Exception
	{
		// Bob's policy has showDriverPass 3.
		TripDetail d = openDetails("bob", "secret2", "bob-phone", 0);

		assertEquals(View.GONE, d.findViewById(R.id.detail_driver_button).getVisibility());
	}

	@Test
	public void backGoesUpToTheManifestParents() throws Exception
	{
		TripDetail d = openDetails("alice", "secret1", "alice-phone", 0);
		MapActivity m = MapActivity.activity;

		// Without a parent in the manifest NavUtils throws and Back leaves the screen open.
		d.findViewById(R.id.detail_back_button).performClick();
		m.findViewById(R.id.mapBackButton).performClick();

		assertTrue(d.isFinishing());
		assertEquals(MapActivity.class.getName(), NavUtils.getParentActivityIntent(d).getComponent().getClassName());
		assertTrue(m.isFinishing());
		assertEquals(AuditActivity.class.getName(), NavUtils.getParentActivityIntent(m).getComponent().getClassName());
	}
}
