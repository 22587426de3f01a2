package com.caltelix.driveup;

import static com.caltelix.driveup.AuditActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		FleetServer.shared().reset();
	}

	/** Opens the account's trip list and taps a trip. */
	static MapActivity openTrip(String user, String password, String device, int position) throws Exception
	{
		AuditActivity a = AuditActivityTest.openAs(user, password, device);
		a.findViewById(R.id.button_trips).performClick();
		Host.idle();
		AuditActivityTest.clickRow(a, R.id.triplist, position);
		return (MapActivity) Host.follow(a);
	}

	static String where(MarkerOptions m)
	{
		return m.title + "@" + m.position.latitude + "," + m.position.longitude;
	}

	@Test
	public void tripOnTheMap() throws Exception
	{
		MapActivity m = openTrip("alice", "secret1", "alice-phone", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		GoogleMap map = m.mapView;
		StringBuilder markers = new StringBuilder();
		for (MarkerOptions o : map.markers)
			markers.append(where(o)).append(' ');
		assertEquals("Stop@37.7625,-122.448 Outgoing Call@37.782,-122.4105 Incoming Call@37.7755,-122.423 "
				+ "Hard Left Cornering@37.766,-122.442 Hard Right Cornering@37.7625,-122.448 Start@37.789,-122.401 ", markers.toString());
		Polyline route = map.polylines.get(0);
		assertEquals(5, route.points.size());
		assertEquals(Color.parseColor("#1775A9"), route.color);
		// Two speeding events two seconds apart make one red line.
		Polyline speeding = map.polylines.get(1);
		assertEquals(Color.RED, speeding.color);
		assertEquals(2, speeding.points.size());
		assertEquals(72, map.camera.padding);
		assertEquals(37.7625, map.camera.bounds.southwest.latitude, 0);

		assertEquals("WEDNESDAY 01/17/24", text(m, R.id.map_header_day_of_week) + " " + text(m, R.id.map_header_date));
		assertEquals("01/17/24 17:45:00-01/17/24 18:10:00", text(m, R.id.map_trip_time_divider_time));
		assertEquals("60 72 9.80", text(m, R.id.map_phone_score) + " " + text(m, R.id.map_drive_score) + " " + text(m, R.id.map_miles_driven));
		// 420 s of phone use and 240 s of talk.
		assertEquals("7M0", text(m, R.id.map_phone_time_minute) + text(m, R.id.map_phone_time_miute_label) + text(m, R.id.map_phone_time_second));
		assertEquals("4M0", text(m, R.id.map_talk_time_minute) + text(m, R.id.map_talk_time_minute_label) + text(m, R.id.map_talk_time_second));
		assertEquals("", text(m, R.id.map_phone_time_hour_label));
	}

	@Test
	public void tripWithoutPointsShowsNoMap() throws Exception
	{
		MapActivity m = openTrip("bob", "secret2", "bob-phone", 1);

		assertEquals(View.VISIBLE, m.findViewById(R.id.noMap).getVisibility());
		assertEquals(View.INVISIBLE, m.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
		assertNull(m.mapView);
		assertEquals("0.40", text(m, R.id.map_miles_driven));
	}
}
