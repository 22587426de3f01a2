package com.caltelix.driveup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class AuditActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		FleetServer.shared().reset();
	}

	/**
	 * Leaves what a successful log-in leaves (Bootactivity: the account prefs, the phone number,
	 * ranBootActivity, a heartbeat).
	 */
	static void login(String user, String password, String device) throws Exception
	{
		Context ctx = Host.context();
		ctx.getSharedPreferences("cellcontrolaudit", 0).edit().putString("cellcontrolauditusername", user)
				.putString("cellcontrolauditpassword", password).putString("cellcontrolauditdevicename", device)
				.putString("cellcontrolauditfleetid", "").commit();
		ctx.getSharedPreferences("Preferencepx", 0).edit().putString("tempPhone", device).commit();
		Host.startService(new Intent(ctx, CellService.class));
		CellService.service.ranBootActivity();
		FleetServer.Device d = FleetServer.shared().device(device);
		if (d != null) {
			CellService.service.DoPolicyNow();
			await(() -> Policy.phoneUniqueId == d.phoneUniqueId);
		}
	}

	/** Opens the app from the launcher and waits for the first trips reply. */
	static AuditActivity launch() throws Exception
	{
		AuditActivity a = (AuditActivity) Host.launch();
		await(() -> a.loading != AuditActivity.Loading.LOADING);
		return a;
	}

	static AuditActivity openAs(String user, String password, String device) throws Exception
	{
		login(user, password, device);
		return launch();
	}

	static AuditActivity openAlice() throws Exception
	{
		return openAs("alice", "secret1", "alice-phone");
	}

	static void await(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Host.idle();
			Thread.sleep(50);
		}
		Host.idle();
	}

	/** The texts of a list's rows, as its adapter builds them. */
	static String rows(Activity a, int listId)
	{
		ListView list = (ListView) a.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			b.append(Host.texts(adapter.getView(i, null, list)));
		return b.toString();
	}

	static void clickRow(Activity a, int listId, int position)
	{
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}

	/** Clicks the view with the given content description (the layout's onClick handler runs). */
	static void clickDesc(Activity a, String description)
	{
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		Host.idle();
	}

	static void pull(Activity a, int swipeId) throws Exception
	{
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(swipeId))).onRefresh();
	}

	/** Waits for a shown dialog whose title or message is the given text. */
	static AlertDialog dialog(String text) throws Exception
	{
		await(() -> text.equals(title()) || text.equals(message()));
		assertTrue(text + " not shown; latest: " + title() + " / " + message(), text.equals(title()) || text.equals(message()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
	}

	static String message()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void click(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		Host.idle();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Makes the server answer 503 while down is true. */
	@SuppressWarnings("unchecked")
	static void serverDown(boolean down)
	{
		AtomicReference<HttpHandler> active = (AtomicReference<HttpHandler>) System.getProperties().get("fleetserver.active");
		if (down)
			saved = active.getAndSet(ex -> {
				ex.sendResponseHeaders(503, -1);
				ex.close();
			});
		else
			active.set(saved);
	}

	static HttpHandler saved;

	@Test
	public void dashboardShowsTotalsAndDials() throws Exception
	{
		AuditActivity a = openAlice();

		assertEquals(View.VISIBLE, a.findViewById(R.id.homeScreen).getVisibility());
		// Alice's three trips: averages 81 and 80, 27.3 miles, 75 minutes, 35 counted points.
		assertEquals("81", text(a, R.id.driveScoreNum));
		assertEquals("80", text(a, R.id.phoneScoreNum));
		assertEquals("27.3", text(a, R.id.milesDriven));
		assertEquals("0 1 15", text(a, R.id.daysSpent) + " " + text(a, R.id.hoursSpent) + " " + text(a, R.id.minutesSpent));
		assertEquals("35", text(a, R.id.pointsEarned));
		assertEquals("MILES DRIVEN", text(a, R.id.milesDrivenLabel));
		AnimationDrawable dial = (AnimationDrawable) ((ImageView) a.findViewById(R.id.driveScore)).getBackground();
		assertEquals(10, dial.getNumberOfFrames());
		assertEquals(10, ((AnimationDrawable) ((ImageView) a.findViewById(R.id.phoneScore)).getBackground()).getNumberOfFrames());
	}

	@Test
	public void tripsListShowsTripsAndPullRefreshes() throws Exception
	{
		AuditActivity a = openAlice();
		a.findViewById(R.id.button_trips).performClick();
		Host.idle();

		assertEquals(View.VISIBLE, a.findViewById(R.id.tripListLayout).getVisibility());
		assertEquals("01/17/24\n01/17/24 17:45:00-01/17/24 18:10:00\n60\n72\n"
				+ "01/16/24 *\n01/16/24 09:00:00-01/16/24 09:20:00\n95\n81\n"
				+ "01/15/24\n01/15/24 08:00:00-01/15/24 08:30:00\n85\n90\n", rows(a, R.id.triplist));
		ListView list = (ListView) a.findViewById(R.id.triplist);
		View unknown = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, unknown.findViewById(R.id.tripListDriverIcon).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.tripListDriverIcon).getVisibility());

		FleetServer.shared().trip(5003).driver = 1;
		pull(a, R.id.tripSwipeRefresh);
		await(() -> AuditActivity.listTrips.get(0).getDriverIcon() == R.drawable.driver);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tripListDriverIcon).getVisibility());
		assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.tripSwipeRefresh)).isRefreshing());
	}

	@Test
	public void networkErrorOffersRetryAndRefreshKeepsTheList() throws Exception
	{
		login("alice", "secret1", "alice-phone");
		serverDown(true);
		AuditActivity a;
		try {
			a = launch();
			assertEquals(View.VISIBLE, a.findViewById(R.id.networkErrorButton).getVisibility());
		} finally {
			serverDown(false);
		}
		a.findViewById(R.id.networkErrorButton).performClick();
		await(() -> a.loading == AuditActivity.Loading.LOADED);
		assertEquals(View.VISIBLE, a.findViewById(R.id.homeScreen).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loadingScreen).getVisibility());

		a.findViewById(R.id.button_trips).performClick();
		serverDown(true);
		try {
			pull(a, R.id.tripSwipeRefresh);
			await(() -> ShadowToast.getLatestToast() != null);
		} finally {
			serverDown(false);
		}
		assertEquals("Unable to communicate via network", ShadowToast.getTextOfLatestToast());
		assertEquals(3, AuditActivity.listTrips.size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tripListLayout).getVisibility());
	}

	@Test
	public void notRegisteredReplySendsBackToBootactivity() throws Exception
	{
		AuditActivity a = openAs("alice", "wrong", "old-phone");

		click(dialog("Account is not registered"), AlertDialog.BUTTON_NEUTRAL);

		assertTrue(Host.follow(a) instanceof Bootactivity);
		assertFalse(CellService.ranBootActivity);
		assertTrue(a.isFinishing());
	}

	@Test
	public void passwordWithFormCharactersFetchesTheTrips() throws Exception
	{
		FleetServer.shared().account("alice").password = "s&c=1 +%";
		AuditActivity a = openAs("alice", "s&c=1 +%", "old-phone");

		assertEquals(AuditActivity.Loading.LOADED, a.loading);
		assertEquals(3, AuditActivity.listTrips.size());
	}

	@Test
	public void tooShortTripsReplyLeavesTheListEmpty() throws Exception
	{
		AuditActivity a = openAlice();
		a.onTripsButtonClicked(null);

		a.ProcessVehicles("0|ok|7|0|27.3,80,81", 0);
		Host.idle();

		assertEquals(AuditActivity.Loading.LOADED, a.loading);
		assertEquals("", rows(a, R.id.triplist));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tripListLayout).getVisibility());
	}

	@Test
	public void lowScoreDialAndTripWithoutIdLoad() throws Exception
	{
		AuditActivity a = openAlice();
		a.onTripsButtonClicked(null);

		// Drive score 4, and one trip of twelve fields: it carries no trip id.
		a.ProcessVehicles("0|ok|7|0|9.8,6,4,0,0,25,0,0|x,72,60,01/17/24 17:45:00,01/17/24 18:10:00,9.8,,70,240,420,01/17/24,0", 0);
		Host.idle();

		assertEquals(AuditActivity.Loading.LOADED, a.loading);
		assertEquals("01/17/24\n01/17/24 17:45:00-01/17/24 18:10:00\n60\n72\n", rows(a, R.id.triplist));
		a.onHomeButtonClicked(null);
		Host.idle();
		AnimationDrawable dial = (AnimationDrawable) ((ImageView) a.findViewById(R.id.driveScore)).getBackground();
		assertEquals(R.drawable.drive_score_dial_00004, shadowOf(dial.getFrame(dial.getNumberOfFrames() - 1)).getCreatedFromResId());
	}

	static AuditActivity openGroups() throws Exception
	{
		AuditActivity a = openAlice();
		await(() -> a.competitions.size() == 3);
		a.findViewById(R.id.button_compete).performClick();
		Host.idle();
		return a;
	}

	@Test
	public void groupsShowRankInvitedAvailableAndInfo() throws Exception
	{
		AuditActivity a = openGroups();

		assertEquals(View.VISIBLE, a.findViewById(R.id.groupListLayout).getVisibility());
		assertEquals("Family\nRank: 1\nCommuters\nInvited\nOpen Road\nAvailable\n", rows(a, R.id.grouplist));

		clickRow(a, R.id.grouplist, 0);
		AlertDialog info = dialog("Family Group");
		assertEquals("Invite Code:FAM123", ((TextView) info.findViewById(R.id.auditShowGroupInfoInviteCodeText)).getText().toString());
		assertEquals("- Weekly Drive\n- Phone Free\n", Host.texts(info.findViewById(R.id.auditShowGroupInfoCompetitionNames)));
		assertEquals("Rank: 2\nRank: 1\n", Host.texts(info.findViewById(R.id.auditShowGroupInfoCompetitionRanks)));
		assertEquals("Invite User", info.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(info, AlertDialog.BUTTON_POSITIVE);

		clickRow(a, R.id.grouplist, 2);
		assertEquals("Join Group", dialog("Open Road Group").getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void leaveGroup() throws Exception
	{
		AuditActivity a = openGroups();
		clickRow(a, R.id.grouplist, 0);
		click(dialog("Family Group"), AlertDialog.BUTTON_NEGATIVE);

		click(dialog("Leave Group"), AlertDialog.BUTTON_POSITIVE);

		dialog("Success");
		assertFalse(FleetServer.shared().group("Family").members.containsKey(FleetServer.shared().account("alice")));
		await(() -> a.competitions.size() == 2);
		assertEquals("Commuters\nInvited\nOpen Road\nAvailable\n", rows(a, R.id.grouplist));
	}

	@Test
	public void inviteByEmailOrPhone() throws Exception
	{
		AuditActivity a = openGroups();
		clickRow(a, R.id.grouplist, 0);
		click(dialog("Family Group"), AlertDialog.BUTTON_NEUTRAL);
		click(dialog("Invite User"), AlertDialog.BUTTON_NEGATIVE);

		// An empty address is refused, and OK brings the form back.
		click(dialog("Enter Email Addressd"), AlertDialog.BUTTON_POSITIVE);
		click(dialog("Enter an email address"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog email = dialog("Enter Email Addressd");
		((EditText) email.findViewById(R.id.inviteCodeEditText)).setText("carol@example.com");
		click(email, AlertDialog.BUTTON_POSITIVE);
		click(dialog("Success"), AlertDialog.BUTTON_POSITIVE);

		clickRow(a, R.id.grouplist, 0);
		click(dialog("Family Group"), AlertDialog.BUTTON_NEUTRAL);
		click(dialog("Invite User"), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog phone = dialog("Enter Phone Number");
		((EditText) phone.findViewById(R.id.inviteCodeEditText)).setText("5551234");
		click(phone, AlertDialog.BUTTON_POSITIVE);
		dialog("Success");

		assertEquals("[carol@example.com, 5551234]", FleetServer.shared().group("Family").invites.toString());
	}

	@Test
	public void joinByCode() throws Exception
	{
		AuditActivity a = openGroups();
		clickDesc(a, "Add group");
		click(dialog("Join Group"), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog code = dialog("Enter Invite Code");
		((EditText) code.findViewById(R.id.inviteCodeEditText)).setText("NOPE");
		click(code, AlertDialog.BUTTON_POSITIVE);

		click(dialog("Incorrect code"), AlertDialog.BUTTON_POSITIVE);
		code = dialog("Enter Invite Code");
		((EditText) code.findViewById(R.id.inviteCodeEditText)).setText("COMMUTE");
		click(code, AlertDialog.BUTTON_POSITIVE);
		dialog("Success");
		await(() -> rows(a, R.id.grouplist).contains("Commuters\nRank"));
		assertEquals("Family\nRank: 1\nCommuters\nRank: N/A\nOpen Road\nAvailable\n", rows(a, R.id.grouplist));

		// The Join button of a group that is open to all sends that group's own code.
		clickRow(a, R.id.grouplist, 2);
		click(dialog("Open Road Group"), AlertDialog.BUTTON_NEUTRAL);
		dialog("Success");
		assertTrue(FleetServer.shared().group("Open Road").members.containsKey(FleetServer.shared().account("alice")));
	}

	@Test
	public void createGroupShowsRefusalsAndReopensTheForm() throws Exception
	{
		AuditActivity a = openGroups();
		clickDesc(a, "Add group");
		click(dialog("Join Group"), AlertDialog.BUTTON_NEUTRAL);

		String[][] tries = { { "family", "OWL1", "Group name is already used." }, { "Night Owls", "FAM123", "Invite code is already used." } };
		for (String[] t : tries) {
			AlertDialog form = dialog("Create Group");
			((EditText) form.findViewById(R.id.createGroupNameEditText)).setText(t[0]);
			((EditText) form.findViewById(R.id.createInviteCodeEditText)).setText(t[1]);
			click(form, AlertDialog.BUTTON_POSITIVE);
			click(dialog(t[2]), AlertDialog.BUTTON_POSITIVE);
		}
		AlertDialog form = dialog("Create Group");
		((EditText) form.findViewById(R.id.createGroupNameEditText)).setText("Night Owls");
		((EditText) form.findViewById(R.id.createInviteCodeEditText)).setText("OWL1");
		click(form, AlertDialog.BUTTON_POSITIVE);

		dialog("Success");
		assertEquals("OWL1", FleetServer.shared().group("Night Owls").inviteCode);
		await(() -> a.competitions.size() == 4);
		assertTrue(rows(a, R.id.grouplist).startsWith("Family\nRank: 1\nNight Owls\nRank: N/A\n"));
	}

	@Test
	public void awardsShowTotalAndDetails() throws Exception
	{
		AuditActivity a = openGroups();
		a.findViewById(R.id.button_awards).performClick();
		Host.idle();

		assertEquals("35 pts", text(a, R.id.total_points));
		assertEquals("First Trip\n10 pts\nSafe Week\n25 pts\nWeekly Drive winner\n50 pts\n", rows(a, R.id.awardslist));
		ListView list = (ListView) a.findViewById(R.id.awardslist);
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.awardListIcon);
		assertEquals(R.drawable.icons_108_badge, shadowOf(icon.getDrawable()).getCreatedFromResId());
		clickRow(a, R.id.awardslist, 1);
		assertEquals("Safe Week", title());
		assertEquals("No phone use while driving for a week", message());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		FleetServer.shared().account("alice").awards.add(new String[] { "Night Drive", "2", "2024-02-01", "0", "Drove at night", "Night Drive", "", "5", "1" });
		pull(a, R.id.awardsSwipeRefresh);
		await(() -> "40 pts".equals(text(a, R.id.total_points)));
		assertTrue(rows(a, R.id.awardslist).endsWith("Night Drive\n5 pts\n"));
	}

	@Test
	public void helpOpensTheBrowser() throws Exception
	{
		AuditActivity a = openAlice();

		clickDesc(a, "Help");

		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://account.example/download/help/index.php?type=3", browser.getDataString());
	}
}
