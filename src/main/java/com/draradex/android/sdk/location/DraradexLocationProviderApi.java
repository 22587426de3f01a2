/*
 * Process-wide singleton that passes the host app's geofence, activity-recognition and
 * device-holding calls to an ILocationEngineService. The constructor reads the client id and API
 * key from manifest meta-data and builds a PreflightRequest from app and device details. It then
 * initializes a PreflightClient and starts LocationEngineService; if a step stops it early, a
 * field that authenticate needs stays null and every public call returns without effect. Each
 * public method authenticates and validates its arguments, then either calls the service directly
 * or, while no service is set, queues a GeofenceRequest and calls bind. setLocationEngineService
 * replays that queue in order and sets the service only after the queue drains, and all failures
 * leave through throwDraradexSdkRuntimeException.
 */
package com.draradex.android.sdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.locationEngine.ILocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.authapk.PreflightClient;
import com.draradex.locationengine.authapk.PreflightRequest;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DraradexLocationProviderApi
{
	/**
	 * Request kinds stored in GeofenceRequest.type for queued calls and switched on during replay;
	 * every kind, including the activity and device-holding ones, is carried in a GeofenceRequest.
	 */
	static final int API_TYPE_ADD_GEOFENCE = 0;
	static final int API_TYPE_REMOVE_GEOFENCE = 1;
	static final int API_TYPE_REMOVE_GEOFENCES = 2;
	static final int API_TYPE_MONITORING_GEOFENCE = 3;
	static final int API_TYPE_REQUEST_ACTIVITY_CHANGES = 4;
	static final int API_TYPE_REMOVE_ACTIVITY_CHANGES = 5;
	static final int API_TYPE_REQUEST_ACTIVITY_UPDATES = 6;
	static final int API_TYPE_REMOVE_ACTIVITY_UPDATES = 7;
	static final int API_TYPE_REQUEST_DEVICE_HOLDING = 8;
	static final int API_TYPE_REMOVE_DEVICE_HOLDING = 9;

	static final String TAG = DraradexLocationProviderApi.class.getName();
	/**
	 * Set by the first getInstance call whose constructor does not throw; if the constructor
	 * throws, this stays null and the next call tries again.
	 */
	static DraradexLocationProviderApi sInstance;

	/**
	 * Set only after preflight initialization succeeds; when false, authenticate skips the
	 * authorization check and lets every call through.
	 */
	boolean mInternetPermission;
	/**
	 * Application context, used for package-name lookups, starting and binding the service, and
	 * the private auth directory.
	 */
	Context mContext;
	/**
	 * Null when the constructor returns before building it, in which case authenticate rejects
	 * every call.
	 */
	PreflightClient mAppAuthenticator;
	/**
	 * Assigned only after preflight initialization succeeds, so a non-null value also shows the
	 * meta-data checks passed; authenticate requires it.
	 */
	ConnectivityManager mConnectivityManager;
	LocationServiceConnection mServiceConnection;
	/**
	 * Null until setLocationEngineService has replayed the whole queue; public methods read it
	 * without a lock and queue their request while it is null.
	 */
	ILocationEngineService mLocationEngineService;
	// requests made before the service is bound; replayed in setLocationEngineService
	Queue mLocationProviderApiRequests = new ConcurrentLinkedQueue();

	/**
	 * Synchronized so only one instance is built; the Context from the first successful call is
	 * used and later arguments are ignored.
	 */
	public static synchronized DraradexLocationProviderApi getInstance(
			Context context)
	{
		if (sInstance == null)
		{
			sInstance = new DraradexLocationProviderApi(context);
		}

		return sInstance;
	}

	/**
	 * An early return still produces an instance that getInstance stores, but its calls all stop
	 * at authenticate; a thrown exception leaves sInstance null instead.
	 */
	private DraradexLocationProviderApi(Context context)
	{
		try
		{
			mContext = context.getApplicationContext();

			PackageManager packageManager = mContext.getPackageManager();

			String packageName = mContext.getPackageName();

			// A null PackageManager leaves the package info, application info and bundle null,
			// which ends in the missing client id return below.
			PackageInfo packageInfo = packageManager == null ? null
					: packageManager.getPackageInfo(packageName, 0);

			ApplicationInfo applicationInfo = packageManager == null ? null
					: packageManager.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);

			Bundle bundle = applicationInfo == null ? null
					: applicationInfo.metaData;

			String clientId = bundle == null ? null : bundle
					.getString("com.draradex.android.sdk.CLIENT_ID");

			// Returning here leaves mAppAuthenticator and mConnectivityManager null, so every
			// later public call fails authenticate and returns quietly.
			if (clientId == null || clientId.trim().length() == 0)
			{
				Log.e(
						TAG,
						"Authentication error: meta-data [com.draradex.android.sdk.CLIENT_ID] not set in AndroidManifest.xml");

				return;
			}

			// Checked only after the client id, so a manifest missing both reports only the client
			// id.
			String apiKey = bundle == null ? null : bundle
					.getString("com.draradex.android.sdk.API_KEY");

			if (apiKey == null || apiKey.trim().length() == 0)
			{
				Log.e(
						TAG,
						"Authentication error: meta-data [com.draradex.android.sdk.API_KEY] not set in AndroidManifest.xml");

				return;
			}

			PreflightRequest preflightRequest = new PreflightRequest();

			// A value that fails its format check is not assigned and the request keeps whatever
			// PreflightRequest holds by default, leaving the verdict to initialize below.
			if (PreflightRequest.isValidKeyFormat(clientId))
				preflightRequest.clientId = clientId;

			if (PreflightRequest.isValidHash(apiKey))
				preflightRequest.appId = apiKey;

			preflightRequest.appBundle = packageName;

			try
			{
				// labelRes is 0 when the manifest gives a literal label rather than a string
				// resource; a lookup that finds no resource throws Resources.NotFoundException,
				// caught below.
				preflightRequest.appName = applicationInfo == null ? null
						: mContext.getString(applicationInfo.labelRes);
			}
			catch (Resources.NotFoundException exception)
			{
				// no label resource; the label stays unset
			}

			preflightRequest.appVersion = packageInfo == null ? null
					: packageInfo.versionName;

			// The version code is sent as its decimal string, e.g. 42 becomes "42"; the API level
			// below is converted the same way.
			preflightRequest.appVersionCode = packageInfo == null ? null : String
					.valueOf(packageInfo.versionCode);

			preflightRequest.deviceId = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			preflightRequest.family = android.os.Build.DEVICE;
			preflightRequest.manufacturer = android.os.Build.MANUFACTURER;
			preflightRequest.model = android.os.Build.MODEL;
			preflightRequest.serial = android.os.Build.SERIAL;
			preflightRequest.build = android.os.Build.ID;
			preflightRequest.level = String.valueOf(android.os.Build.VERSION.SDK_INT);
			preflightRequest.deviceName = "ANDROID";
			preflightRequest.osVersion = android.os.Build.VERSION.RELEASE;
			// Cleared first so the request carries exactly these two features whatever the list
			// held before.
			preflightRequest.features.clear();
			preflightRequest.features.addAll(Arrays.asList(
			"Geofence", "Activity Recognition"));
			preflightRequest.sdkVersion = "2.0.0.0";

			// getDir creates the private directory if needed; its absolute path is what
			// PreflightClient is given.
			File rootDir = mContext.getDir("auth", Context.MODE_PRIVATE);

			mAppAuthenticator = new PreflightClient(rootDir.getAbsolutePath());

			// mAppAuthenticator is already assigned when this fails, but mConnectivityManager is
			// not, so authenticate still rejects later calls.
			if (!mAppAuthenticator.initialize(preflightRequest))
			{
				Log.e(TAG,
						"Authentication error: invalid clientId and/or apiKey");

				return;
			}

			// Read once here and cached for authenticate.
			mInternetPermission = mContext
					.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;

			mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Started rather than only bound, so the service runs apart from the binding that bind
			// later creates.
			mContext.startService(new Intent(mContext,
					LocationEngineService.class));
		}
		catch (Exception exception)
		{
			// Any failure here is rethrown as a DraradexSdkRuntimeException, including a missing
			// package or a denied system call.
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void addGeofence(String geofenceId, double latitude,
			double longitude, int radius, Class receiverClass)
	{
		// Fields are copied to locals once, so the checks and the later use see the same values
		// even if another thread changes a field meanwhile.
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			// Authentication comes before argument checks, so when it fails even invalid arguments
			// return quietly with no exception.
			if (!this.authenticate())
				return;

			// Argument errors are thrown inside the try. throwDraradexSdkRuntimeException
			// rethrows them unchanged, so the caller sees code 500 and this message.
			if (geofenceId == null || geofenceId.trim().length() == 0)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: id");

			// Bounds are inclusive: latitude 90 and longitude -180 pass, latitude 90.5 throws.
			if (latitude < -90 || latitude > 90)
				throw new DraradexSdkRuntimeException(
						500,
						"Invalid parameter: latitude");

			if (longitude < -180 || longitude > 180)
				throw new DraradexSdkRuntimeException(
						500,
						"Invalid parameter: longitude");

			// Only a minimum is enforced: 50 passes, 49 throws, and there is no upper bound.
			if (radius < 50)
				throw new DraradexSdkRuntimeException(
						500,
						"radius cannot be less than 50m");

			if (receiverClass == null)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: receiverClass");

			// Read once; if another thread sets the service right after this read, the request is
			// queued anyway and bind then replays it at once.
			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();
				// Only the class name is sent to the service, together with the package name.
				client.receiverClass = receiverClass.getName();

				Status status = service.addGeofence(geofenceId, latitude,
						longitude, radius, client);

				// A null status counts as code 0; only code 500 raises, and any other code is
				// ignored. The other public methods treat the status the same way.
				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				// Locked on the queue so this scan and the append cannot interleave with the
				// replay in setLocationEngineService, which holds the same lock.
				synchronized (requests)
				{
					boolean pendingAdd = false;

					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// A pending add counts as a duplicate only when every argument matches
						// exactly and no remove for that id is queued after it. Coordinates
						// compare with ==, so 51.0 and 51.0000001 queue two adds. Only queued
						// requests are checked; calls made while bound go straight to the
						// service every time.
						if (geofenceRequest.type == API_TYPE_ADD_GEOFENCE
								&& geofenceId.equals(geofenceRequest.geofenceId)
								&& latitude == geofenceRequest.latitude
								&& longitude == geofenceRequest.longitude
								&& radius == geofenceRequest.radius
								&& receiverClass
										.equals(geofenceRequest.receiverClass))
							pendingAdd = true;
						else if (geofenceRequest.type == API_TYPE_REMOVE_GEOFENCES
								|| (geofenceRequest.type == API_TYPE_REMOVE_GEOFENCE
								&& geofenceId.equals(geofenceRequest.geofenceId)))
							pendingAdd = false;
					}

					// Trace: queue [ADD a, REMOVE a] sets the flag true then false, so a new ADD a
					// is appended after the remove; [ADD a, REMOVE a, ADD a] ends true and nothing
					// is added.
					if (pendingAdd)
						return;

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_ADD_GEOFENCE;
					geofenceRequest.geofenceId = geofenceId;
					geofenceRequest.latitude = latitude;
					geofenceRequest.longitude = longitude;
					geofenceRequest.radius = radius;
					geofenceRequest.receiverClass = receiverClass;

					requests.add(geofenceRequest);
				}

				// Called after leaving the queue lock; bind takes the instance lock, and
				// setLocationEngineService takes instance then queue, so no thread takes them in
				// the opposite order.
				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	boolean authenticate()
	{
		// One of these is null whenever construction stopped early, which is what turns every
		// public method into a quiet no-op for a misconfigured app.
		ConnectivityManager connectivityManager = mConnectivityManager;

		PreflightClient authenticator = mAppAuthenticator;

		if (connectivityManager == null || authenticator == null)
		{
			Log.e(TAG, "Authentication error: authenticator not initialized");

			return false;
		}

		// Without the INTERNET permission no authorization check runs and the method returns true.
		if (mInternetPermission)
		{
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			// A connecting network counts as connected; with no active network the flag is false
			// and checkAuthorized is still called with it.
			boolean hasInternetConnection = networkInfo != null
					&& networkInfo.isConnectedOrConnecting();

			if (!authenticator.checkAuthorized(hasInternetConnection))
			{
				Log.e(TAG,
						"Authentication error: invalid clientId and/or apiKey");

				return false;
			}
		}

		return true;
	}

	/**
	 * Once a service is set, replays anything queued meanwhile instead of binding. One connection
	 * object is created and reused for every bindService call.
	 */
	void bind()
	{
		Context context = mContext;

		if (context == null)
			return;

		synchronized (this)
		{
			// The instance lock makes this read wait for any replay in progress; a non-null
			// service here means it was set between the caller's own check and its enqueue, so the
			// queue is drained at once.
			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				this.setLocationEngineService(service);

				return;
			}
		}

		if (mServiceConnection == null)
			mServiceConnection = new LocationServiceConnection(this);

		// Reached once per queued request while no service is set, each time with the same
		// connection object; the queue is drained when setLocationEngineService receives the
		// service.
		context.bindService(new Intent(context, LocationEngineService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void monitoringGeofence(String geofenceId,
			DraradexMonitoringGeofenceCallback callback)
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			if (geofenceId == null || geofenceId.trim().length() == 0)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: id");

			if (callback == null)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: callback");

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.hasGeofence(geofenceId, client);

				int statusCode = status == null ? 0 : status.code;

				// The status result is cast to Boolean and given to the callback on the caller's
				// thread; codes other than 200 and 500 produce neither a callback nor an
				// exception.
				if (statusCode == 200)
				{
					callback.onMonitoringGeofenceCallback(geofenceId,
							(Boolean) status.result);
				}
				else if (statusCode == 500)
				{
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
				}
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Duplicates need the same id and the same callback object, compared with
						// ==, so two distinct callback instances for one id are both queued and
						// both run on replay.
						if (geofenceRequest.type == API_TYPE_MONITORING_GEOFENCE
								&& geofenceId.equals(geofenceRequest.geofenceId)
								&& callback == geofenceRequest.callback)
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_MONITORING_GEOFENCE;
					geofenceRequest.geofenceId = geofenceId;
					// The queue holds the callback until replay, which runs it on whichever thread
					// calls setLocationEngineService.
					geofenceRequest.callback = callback;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void removeActivityChanges()
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.removeActivityChanges(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Only the type is compared, so at most one such entry waits in the queue;
						// a second call returns without adding another, wherever the first sits.
						if (geofenceRequest.type == API_TYPE_REMOVE_ACTIVITY_CHANGES)
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REMOVE_ACTIVITY_CHANGES;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void removeActivityUpdates()
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.removeActivityUpdates(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Same single-entry rule by type as removeActivityChanges.
						if (geofenceRequest.type == API_TYPE_REMOVE_ACTIVITY_UPDATES)
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REMOVE_ACTIVITY_UPDATES;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void removeDeviceHolding()
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.removeDeviceHolding(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Same single-entry rule by type; replay makes one removeDeviceHolding
						// call however often this was requested while unbound.
						if (geofenceRequest.type == API_TYPE_REMOVE_DEVICE_HOLDING)
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REMOVE_DEVICE_HOLDING;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void removeGeofence(String geofenceId)
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			if (geofenceId == null || geofenceId.trim().length() == 0)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: id");

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.removeGeofence(geofenceId, client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Matched on the id alone; a pending ADD for the same id stays queued, and
						// replay runs both in queued order, e.g. add then remove.
						if (geofenceRequest.type == API_TYPE_REMOVE_GEOFENCE
								&& geofenceId.equals(geofenceRequest.geofenceId))
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REMOVE_GEOFENCE;
					geofenceRequest.geofenceId = geofenceId;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void removeGeofences()
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();

				Status status = service.removeGeofences(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// One pending remove-all suffices. Entries keep their places: with [ADD a,
						// REMOVE_ALL] queued, a repeat addGeofence for a sees the remove-all after
						// its add and appends ADD a, so replay adds, removes all, then adds again.
						if (geofenceRequest.type == API_TYPE_REMOVE_GEOFENCES)
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REMOVE_GEOFENCES;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void requestActivityChanges(Class receiverClass)
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			if (receiverClass == null)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: receiverClass");

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();
				client.receiverClass = receiverClass.getName();

				Status status = service.requestActivityChanges(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Class objects compare by identity, so the same receiver is queued once
						// and a different receiver class adds a second entry.
						if (geofenceRequest.type == API_TYPE_REQUEST_ACTIVITY_CHANGES
								&& receiverClass
										.equals(geofenceRequest.receiverClass))
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REQUEST_ACTIVITY_CHANGES;
					geofenceRequest.receiverClass = receiverClass;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void requestActivityUpdates(Class receiverClass)
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			if (receiverClass == null)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: receiverClass");

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();
				client.receiverClass = receiverClass.getName();

				Status status = service.requestActivityUpdates(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Deduplicated by type and receiver class, as in requestActivityChanges.
						if (geofenceRequest.type == API_TYPE_REQUEST_ACTIVITY_UPDATES
								&& receiverClass
										.equals(geofenceRequest.receiverClass))
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REQUEST_ACTIVITY_UPDATES;
					geofenceRequest.receiverClass = receiverClass;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	public void requestDeviceHolding(Class receiverClass)
	{
		Context context = mContext;

		Queue requests = mLocationProviderApiRequests;

		if (context == null || requests == null)
			return;

		try
		{
			if (!this.authenticate())
				return;

			if (receiverClass == null)
				throw new DraradexSdkRuntimeException(
						500,
						"Missing parameter: receiverClass");

			ILocationEngineService service = mLocationEngineService;

			if (service != null)
			{
				Client client = new Client();

				client.packageName = context.getPackageName();
				client.receiverClass = receiverClass.getName();

				Status status = service.requestDeviceHolding(client);

				int statusCode = status == null ? 0 : status.code;

				if (statusCode == 500)
					throw new DraradexSdkRuntimeException(statusCode,
							status.message);
			}
			else
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						// Deduplicated by type and receiver class; different receivers each get
						// their own queued entry.
						if (geofenceRequest.type == API_TYPE_REQUEST_DEVICE_HOLDING
								&& receiverClass
										.equals(geofenceRequest.receiverClass))
							return;
					}

					GeofenceRequest geofenceRequest = new GeofenceRequest();

					geofenceRequest.type = API_TYPE_REQUEST_DEVICE_HOLDING;
					geofenceRequest.receiverClass = receiverClass;

					requests.add(geofenceRequest);
				}

				this.bind();
			}
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	/**
	 * Locks the instance, then the queue, the same order bind uses, and replays entries oldest
	 * first.
	 */
	synchronized void setLocationEngineService(ILocationEngineService service)
	{
		Queue requests = mLocationProviderApiRequests;

		Context context = mContext;

		if (requests == null || context == null)
			return;

		try
		{
			// A null service skips the replay and clears the field, so later calls queue and bind
			// again.
			if (service != null)
			{
				synchronized (requests)
				{
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();)
					{
						GeofenceRequest geofenceRequest = (GeofenceRequest) iterator
								.next();

						Status status = null;

						switch (geofenceRequest.type)
						{
						case API_TYPE_ADD_GEOFENCE:
						{
							String geofenceId = geofenceRequest.geofenceId;
							Class receiverClass = geofenceRequest.receiverClass;

							// An entry missing a required field makes no call; status stays null,
							// counts as code 0, and the entry is removed below like a success.
							if (geofenceId == null || receiverClass == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();
							client.receiverClass = receiverClass.getName();

							status = service.addGeofence(geofenceId,
									geofenceRequest.latitude, geofenceRequest.longitude,
									geofenceRequest.radius, client);

							break;
						}
						case API_TYPE_REMOVE_GEOFENCE:
						{
							String geofenceId = geofenceRequest.geofenceId;

							if (geofenceId == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.removeGeofence(geofenceId, client);

							break;
						}
						case API_TYPE_REMOVE_GEOFENCES:
						{
							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.removeGeofences(client);

							break;
						}
						case API_TYPE_MONITORING_GEOFENCE:
						{
							String geofenceId = geofenceRequest.geofenceId;
							DraradexMonitoringGeofenceCallback callback = geofenceRequest.callback;

							if (geofenceId == null || callback == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.hasGeofence(geofenceId, client);

							int statusCode = status == null ? 0 : status.code;

							// The callback runs on this thread while the instance and queue locks
							// are held, before mLocationEngineService is set.
							if (statusCode == 200)
								callback.onMonitoringGeofenceCallback(
										geofenceId, (Boolean) status.result);

							break;
						}
						case API_TYPE_REQUEST_ACTIVITY_CHANGES:
						{
							Class receiverClass = geofenceRequest.receiverClass;

							if (receiverClass == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();
							client.receiverClass = receiverClass.getName();

							status = service.requestActivityChanges(client);

							break;
						}
						case API_TYPE_REMOVE_ACTIVITY_CHANGES:
						{
							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.removeActivityChanges(client);

							break;
						}
						case API_TYPE_REQUEST_ACTIVITY_UPDATES:
						{
							Class receiverClass = geofenceRequest.receiverClass;

							if (receiverClass == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();
							client.receiverClass = receiverClass.getName();

							status = service.requestActivityUpdates(client);

							break;
						}
						case API_TYPE_REMOVE_ACTIVITY_UPDATES:
						{
							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.removeActivityUpdates(client);

							break;
						}
						case API_TYPE_REQUEST_DEVICE_HOLDING:
						{
							Class receiverClass = geofenceRequest.receiverClass;

							if (receiverClass == null)
								break;

							Client client = new Client();

							client.packageName = context.getPackageName();
							client.receiverClass = receiverClass.getName();

							status = service.requestDeviceHolding(client);

							break;
						}
						case API_TYPE_REMOVE_DEVICE_HOLDING:
						{
							Client client = new Client();

							client.packageName = context.getPackageName();

							status = service.removeDeviceHolding(client);

							break;
						}
						// Unknown types make no call and are removed like successes.
						default:
						{
						}
						}

						// Code 500 stops the replay before iterator.remove, so that entry and all
						// after it stay queued and the service field is not set. Example: [ADD a,
						// ADD b, REMOVE c] with ADD b failing leaves [ADD b, REMOVE c], and the
						// next public call queues and binds again.
						int statusCode = status == null ? 0 : status.code;

						if (statusCode == 500)
							throw new DraradexSdkRuntimeException(statusCode,
									status.message);

						// ConcurrentLinkedQueue's iterator supports remove, so each finished entry
						// is dropped as the loop goes.
						iterator.remove();
					}
				}
			}

			// Set only after a full replay, so direct calls from the public methods start only
			// once every queued request has been sent.
			mLocationEngineService = service;
		}
		catch (Exception exception)
		{
			this.throwDraradexSdkRuntimeException(exception);
		}
	}

	/**
	 * This never returns. A DraradexSdkRuntimeException is rethrown as is, so its code and
	 * message survive; anything else is wrapped. Each failure is logged twice, once to stderr and
	 * once through Log.
	 */
	void throwDraradexSdkRuntimeException(Exception exception)
	{
		exception.printStackTrace();

		Log.e(TAG, exception.getMessage(), exception);

		throw exception instanceof DraradexSdkRuntimeException ? (DraradexSdkRuntimeException) exception
				: new DraradexSdkRuntimeException(exception);
	}
}
