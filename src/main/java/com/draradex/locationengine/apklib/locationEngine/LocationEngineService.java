/*
 * Hosts the location engine as an Android Service. onCreate installs platform implementations into
 * the engine's static singletons: the thread pool, JSON parser and geofence store, plus the
 * battery, wake lock, location, sensor, motion, barometer and Wi-Fi sources when simulation is
 * off. It also opens the database. The first onStartCommand then builds the preferences store and
 * the activity and geofence controllers, which onDestroy releases. Engine events arrive through
 * the LocationEngineListener methods and are converted and forwarded to the callback monitor,
 * while onBind hands clients a ServiceControllerForwarder wrapping this service.
 */
package com.draradex.locationengine.apklib.locationEngine;

import static com.draradex.locationengine.lib.util.ErrorLogger.logError;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.draradex.locationengine.apklib.concurrent.DefaultThreadPoolFactory;
import com.draradex.locationengine.apklib.core.SqliteGeofenceManager;
import com.draradex.locationengine.apklib.data.GpsLocationSource;
import com.draradex.locationengine.apklib.data.NetworkLocationSource;
import com.draradex.locationengine.apklib.data.PassiveLocationSource;
import com.draradex.locationengine.apklib.data.PowerStateMonitor;
import com.draradex.locationengine.apklib.data.ProximitySource;
import com.draradex.locationengine.apklib.data.SimpleGpsLocationSource;
import com.draradex.locationengine.apklib.json.DefaultJsonObjectFactory;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.util.LocationConverter;
import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.data.BarometerDataService;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.json.JsonModelParser;
import com.draradex.locationengine.lib.locationEngine.LocationEngineListener;
import com.draradex.locationengine.lib.mockData.data.MockGroundTruthDataService;
import com.draradex.locationengine.lib.models.data.Position;

public class LocationEngineService extends Service implements LocationEngineListener
{
	/**
	 * Receives forwarded engine events; every forwarding method does nothing while it is null, and
	 * onDestroy clears it.
	 */
	LocationEngineServiceMonitor callback;
	LocationEngineServiceMonitor locationListener;
	/**
	 * Built together with geofenceController and store in onStartCommand; all three are released
	 * and set to null in onDestroy.
	 */
	ActivityServiceController activityController;
	GeofenceServiceController geofenceController;
	/**
	 * Created in onCreate and passed to the geofence manager and both controllers; onStartCommand
	 * builds nothing until it is set.
	 */
	LocationEngineDatabase dataSource;
	SharedPreferencesStore store;
	/**
	 * Set to this in onCreate and cleared in onDestroy; while it is set, a repeated onCreate on
	 * the same object skips initialization.
	 */
	LocationEngineService serviceInstance;
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onPassiveLocationUpdate(com.draradex.locationengine.lib.models.data.Position)
	 */
	@Override
	public final void onPassiveLocationUpdate(Position position)
	{
		// Every forwarding method follows this pattern: skip when there is no callback, convert a
		// Position with LocationConverter where one is passed, and catch any exception from the
		// conversion or the monitor so that nothing is thrown back into the engine.
		if (callback != null)
		{
			try
			{
				callback.onLocationChanged(LocationConverter.toLocation(position));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onNetworkStateChanged(boolean)
	 */
	@Override
	public final void onNetworkStateChanged(boolean isEnabled)
	{
		if (callback != null)
		{
			try
			{
				// Listener and monitor event names do not correspond one to one (network state is
				// reported as onProviderEnabled), so check each pairing before renaming either
				// side.
				callback.onProviderEnabled(isEnabled);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onGroundTruthLocationUpdate(com.draradex.locationengine.lib.models.data.Position)
	 */
	@Override
	public final void onGroundTruthLocationUpdate(Position position)
	{
		if (callback != null)
		{
			try
			{
				// Ground-truth positions go to onLastKnownLocation, while passive updates use
				// onLocationChanged.
				callback.onLastKnownLocation(LocationConverter.toLocation(position));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onActiveStateChanged(boolean)
	 */
	@Override
	public final void onActiveStateChanged(boolean isEnabled)
	{
		if (callback != null)
		{
			try
			{
				callback.onGpsStateChanged(isEnabled);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onPassiveNetworkLocation(com.draradex.locationengine.lib.models.data.Position)
	 */
	@Override
	public final void onPassiveNetworkLocation(Position position)
	{
		if (callback != null)
		{
			try
			{
				callback.onFixReceived(LocationConverter.toLocation(position));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.locationEngine.LocationEngineListener#onActivityStateChanged(boolean)
	 */
	@Override
	public final void onActivityStateChanged(boolean isEnabled)
	{
		if (callback != null)
		{
			try
			{
				// Activity-state changes are reported to the monitor through onMockStateChanged.
				callback.onMockStateChanged(isEnabled);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logError("LocationEngineService", e);
			}
		}
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
    	// Each call returns a new ServiceControllerForwarder over this service. Android caches the
    	// returned binder per distinct Intent, so this usually runs once per Intent.
    	return new ServiceControllerForwarder(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		new StringBuilder("onConfigurationChanged!!!").append(super.hashCode()).append("|").append(getApplication().hashCode());
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		new StringBuilder("onCreate!!!").append(super.hashCode()).append("|").append(getApplication().hashCode());
		
		// Runs initialization only while serviceInstance is unset, and super.onCreate is called
		// only on this path.
		if (this.serviceInstance == null)
		{
			super.onCreate();

			this.serviceInstance = this;

			Context context = getApplicationContext();

			// Each singleton below follows one rule: keep the current instance if it is already
			// the platform class, otherwise replace it. An instance of any other class is
			// therefore overwritten, while a matching one survives later initializations in the
			// same process.
			ConcurrencyManager concurrencyManager = ConcurrencyManager.getInstance();
			if (concurrencyManager == null || !(concurrencyManager instanceof DefaultThreadPoolFactory))
			{
				// The application context is used because these static singletons outlive this
				// service and must not keep the Service object alive.
				ConcurrencyManager.instance = new DefaultThreadPoolFactory(context);
			}

			JsonModelParser jsonModelParser = JsonModelParser.instance;
			if (jsonModelParser == null || !(jsonModelParser instanceof DefaultJsonObjectFactory))
			{
				JsonModelParser.instance = new DefaultJsonObjectFactory();
			}

			// Must exist before the SqliteGeofenceManager below, which takes it. A
			// SqliteGeofenceManager already installed is kept, together with the database it was
			// built with.
			this.dataSource = new LocationEngineDatabase(context);
			
			GeofenceManager geofenceManager = GeofenceManager.getInstance();
			if (geofenceManager == null || !(geofenceManager instanceof SqliteGeofenceManager))
			{
				GeofenceManager.instance = new SqliteGeofenceManager(this.dataSource); 
			}

			// With simulation enabled, none of the hardware-backed sources are installed, and the
			// engine keeps whatever instances it already has.
			if (!SimulationConfig.mockEnabled)
			{
				BatteryDataService batteryDataService = BatteryDataService.getInstance();
				if (batteryDataService == null || !(batteryDataService instanceof PowerStateMonitor))
				{
					BatteryDataService.instance = new PowerStateMonitor(context);
				}
			
				WakeLockDataService wakeLockDataService = WakeLockDataService.getInstance();
				if (wakeLockDataService == null || !(wakeLockDataService instanceof com.draradex.locationengine.apklib.data.WakeLockDataService))
				{
					WakeLockDataService.instance = new com.draradex.locationengine.apklib.data.WakeLockDataService(context);
				}

			    LocationDataService locationDataService = LocationDataService.getInstance();
			    if (locationDataService == null || !(locationDataService instanceof GpsLocationSource))
			    {
			    	LocationDataService.instance = new GpsLocationSource(context);
			    }

			    SensorDataService sensorDataService = SensorDataService.getInstance();
			    if (sensorDataService == null || !(sensorDataService instanceof com.draradex.locationengine.apklib.data.SensorDataService))
			    {
			    	SensorDataService.instance = new com.draradex.locationengine.apklib.data.SensorDataService(context);
			    }

			    // Resolves the ground-truth source: an existing instance is kept, otherwise a mock
			    // is created only when simulation is enabled. The check below then installs a
			    // SimpleGpsLocationSource over anything else, so after this step the instance is
			    // always a SimpleGpsLocationSource.
			    LocationGroundTruthDataService locationGroundTruthDataService = LocationGroundTruthDataService.instance != null ?
			    		LocationGroundTruthDataService.instance : SimulationConfig.mockEnabled ?
			    		LocationGroundTruthDataService.instance = new MockGroundTruthDataService() : null;
			    if (locationGroundTruthDataService == null || !(locationGroundTruthDataService instanceof SimpleGpsLocationSource))
			    {
			    	LocationGroundTruthDataService.instance = new SimpleGpsLocationSource(context);
			    }

			    NetworkLocationDataService networkLocationDataService = NetworkLocationDataService.getInstance();
			    if (networkLocationDataService == null || !(networkLocationDataService instanceof NetworkLocationSource))
			    {
			    	NetworkLocationDataService.instance = new NetworkLocationSource(context);
			    }

			    PassiveLocationDataService passiveLocationDataService = PassiveLocationDataService.getInstance();
			    if (passiveLocationDataService == null || !(passiveLocationDataService instanceof PassiveLocationSource))
			    {
			    	PassiveLocationDataService.instance = new PassiveLocationSource(context);
			    }

			    SignificantMotionDataService significantMotionDataService = SignificantMotionDataService.getInstance();
			    if (significantMotionDataService == null || !(significantMotionDataService instanceof com.draradex.locationengine.apklib.data.SignificantMotionDataService))
			    {
			    	SignificantMotionDataService.instance = new com.draradex.locationengine.apklib.data.SignificantMotionDataService(context);
			    }

			    BarometerDataService barometerDataService = BarometerDataService.getInstance();
			    if (barometerDataService == null || !(barometerDataService instanceof ProximitySource))
			    {
			    	BarometerDataService.instance = new ProximitySource(context);
			    }
			    
			    WifiScanDataService wifiScanDataService = WifiScanDataService.getInstance();
			    if (wifiScanDataService == null || !(wifiScanDataService instanceof com.draradex.locationengine.apklib.data.WifiScanDataService))
			    {
			    	WifiScanDataService.instance = new com.draradex.locationengine.apklib.data.WifiScanDataService(context);
			    }
			}
		}
		else
		{
			new StringBuilder("onCreate on existing instance!!!").append(super.hashCode()).append("|").append(getApplication().hashCode());
		}
	}

	@Override
	public void onDestroy()
	{
		new StringBuilder("onDestroy!!!").append(super.hashCode()).append("|").append(getApplication().hashCode());
		
		// The parent teardown runs first; then each resource is released and set to null, so a
		// later onStartCommand on this object would rebuild them.
		super.onDestroy();

		if (this.store != null)
		{
			this.store.release();
			this.store = null;
		}
		
		// Dropping the callback stops event forwarding at once, since every listener method checks
		// it first.
		this.locationListener = null;
		this.callback = null;

		if (this.activityController != null)
		{
			this.activityController.release();
			this.activityController = null;
		}
		
		this.dataSource = null;

		if (this.geofenceController != null)
		{
			this.geofenceController.release();
			this.geofenceController = null;
		}

		// Clearing this lets a later onCreate on the same object run full initialization again.
		this.serviceInstance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new StringBuilder("onStartCommand!!!").append(super.hashCode()).append("|").append(getApplication().hashCode());
		
		// Builds the store and controllers only on the first start after onCreate: dataSource must
		// be set and none of the three may exist yet. Repeated start commands therefore reuse the
		// existing objects.
		if (this.dataSource != null && this.store == null && this.activityController == null && this.geofenceController == null)
		{
			// stored as "1" when the service was restarted without an intent, else "0"
			int processKilled = intent == null ? 1 : 0;

			Context context = getApplicationContext();

			// The store must exist before the controllers, which both receive it along with this
			// service and the shared database.
			this.store = new SharedPreferencesStore(context);
			// The flag depends on START_STICKY below: after the process is killed, Android
			// recreates the service and calls onStartCommand with a null Intent when no start
			// requests are pending.
			this.store.setProperty("processKilled", String.valueOf(processKilled));

			this.activityController = new ActivityServiceController(this, this.store, this.dataSource);
			this.geofenceController = new GeofenceServiceController(this, this.store, this.dataSource);
		}

		// START_STICKY asks Android to recreate the service after its process is killed.
		return START_STICKY;
	}
}
