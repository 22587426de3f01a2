package com.caltelix.driveup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the phone's part under Robolectric: starts the launcher activity from the manifest, then
 * creates each service and opens each activity of this app that the app starts.
 */
public class Host
{
	static final Map<String, ServiceController<?>> services = new HashMap<>();

	/** Clears the state a previous test left in the app's statics. */
	public static void reset()
	{
		for (ServiceController<?> s : services.values())
			s.destroy();
		services.clear();
		CellService.service = null;
		CellService.ranBootActivity = false;
		CellService.notRegistered = false;
		CellService.needToDoPolicy = false;
		CellService.policyLoops = 0;
		Policy.phoneUniqueId = 0;
		DebugView.debugView = null;
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the MAIN/LAUNCHER activity and follows what it starts; returns the front activity. */
	public static Activity launch()
	{
		Intent main = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return follow(open(main));
	}

	static Activity open(Intent intent)
	{
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs started services and activities of this app until none is left; returns the front one. */
	public static Activity follow(Activity front)
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 20; i++) {
			idle();
			Intent s = app.getNextStartedService();
			if (s != null) {
				startService(s);
				continue;
			}
			Intent a = app.getNextStartedActivity();
			if (a == null)
				return front;
			if (a.getComponent() != null && a.getComponent().getPackageName().equals(context().getPackageName()))
				front = open(a);
		}
		return front;
	}

	static void startService(Intent s)
	{
		try {
			String name = s.getComponent().getClassName();
			ServiceController<?> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create();
				services.put(name, c);
			}
			c.withIntent(s).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The SDK's activity recognizer reports IN_VEHICLE, which starts a trip. */
	public static void drive()
	{
		Bundle vehicle = new Bundle();
		vehicle.putInt("type", 9);
		vehicle.putDouble("confidence", 0.87);
		ArrayList<Bundle> list = new ArrayList<>();
		list.add(vehicle);
		Intent update = new Intent(context(), DraradexActivityUpdateBroadcastReceiver.class);
		update.putParcelableArrayListExtra("detectedActivities", list);
		context().sendBroadcast(update);
		idle();
	}

	public static Location fix(double lat, double lon, float speed)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** The texts of the visible views, in layout order. */
	public static String texts(View v)
	{
		if (v == null || v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
