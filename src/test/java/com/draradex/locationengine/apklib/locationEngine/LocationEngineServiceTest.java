package com.draradex.locationengine.apklib.locationEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.caltelix.driveup.CellService;
import com.caltelix.driveup.DraradexActivityUpdateBroadcastReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.locationengine.apklib.concurrent.AlarmTaskRunner;
import com.draradex.locationengine.apklib.concurrent.HandlerTaskRunner;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.ClientType;
import com.draradex.locationengine.lib.core.ActivityRecognizer;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.models.data.GeofenceKey;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    ServiceController<LocationEngineService> controller;
    ILocationEngineService binder;
    ServiceController<CellService> cell;

    @Before
    public void setUp() throws Exception {
        // the engine keeps its services in statics; drop those an earlier test built on its application
        for (String name : new String[] {"concurrent.ConcurrencyManager", "core.GeofenceManager", "data.ActivityDataService",
                "data.BarometerDataService", "data.BatteryDataService", "data.GeofenceDataService", "data.LocationDataService",
                "data.LocationGroundTruthDataService", "data.NetworkLocationDataService", "data.PassiveLocationDataService",
                "data.SensorDataService", "data.SignificantMotionDataService", "data.WakeLockDataService", "data.WifiScanDataService",
                "locationEngine.serviceStates.ActivityDataService", "locationEngine.serviceStates.GeofenceServiceState"}) {
            Field instance = Class.forName("com.draradex.locationengine.lib." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // what a phone has: an accelerometer and the sticky battery broadcast
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        controller = Robolectric.buildService(LocationEngineService.class).create().startCommand(0, 1);
        // the binder as another process sees it: every call is parcelled through onTransact
        binder = new LocationEngineServiceProxy(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (cell != null)
            cell.destroy();
    }

    Client client(String receiverClass) {
        Client client = new Client();
        client.packageName = app.getPackageName();
        client.receiverClass = receiverClass;
        return client;
    }

    @Test
    public void sensorSamplesReachTheActivityReceiverAndStartATrip() throws Exception {
        cell = Robolectric.buildService(CellService.class).create();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int gpsListeners = shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        Client client = client(DraradexActivityUpdateBroadcastReceiver.class.getName());
        assertEquals(200, binder.requestActivityUpdates(client).code);
        shadowOf(Looper.getMainLooper()).idle();
        // the recognizer loads its model on its own thread
        for (int i = 0; i < 100 && ActivityRecognizer.getInstance().state.get() != 1; i++)
            Thread.sleep(50);

        // seven seconds of 50 Hz samples with the small vertical swing of a car
        long start = System.nanoTime();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 350; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(start + i * 20000000L).setValues(new float[] {0, 0, (float) (9.81 + 0.5 * Math.sin(i * 0.25))}).build());
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(DraradexActivityUpdateBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(DraradexDetectedActivityEnum.IN_VEHICLE,
                DraradexDetectedActivities.fromIntent(intent).getMostProbableActivity().getDetectedActivity());
        // the running engine takes GPS fixes as ground truth, and the manifest receiver got the
        // report and began a trip: the app asks for GPS fixes too
        assertEquals(gpsListeners + 2, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void theEnginesTaskRunnersRunEveryQueuedTaskAndGiveBackTheirLocks() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        AlarmTaskRunner alarms = new AlarmTaskRunner(app, "test.alarmRunner");
        alarms.schedule(ran::incrementAndGet, 1000);
        alarms.schedule(ran::incrementAndGet, 5000);
        app.sendBroadcast(new Intent("test.alarmRunner"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.get());

        // a task still queued when its runner is released gives back the lock its submit took
        HandlerTaskRunner handler = new HandlerTaskRunner(app, "test.handlerRunner");
        handler.submit(ran::incrementAndGet);
        handler.release();
        Field holds = WakeLockDataService.class.getDeclaredField("holdCounts");
        holds.setAccessible(true);
        assertTrue(!((Map) holds.get(WakeLockDataService.getInstance())).containsKey("test.handlerRunner"));
        assertEquals(2, ran.get());
    }

    @Test
    public void anActivityClientCanBeRemovedAgain() throws Exception {
        Client client = client(DraradexActivityUpdateBroadcastReceiver.class.getName());
        binder.requestActivityUpdates(client);
        shadowOf(Looper.getMainLooper()).idle();
        ClientKey key = new ClientKey(ClientType.ActivityUpdate, app.getPackageName());
        assertNotNull(LocationEngineDatabase.findClient(controller.get().dataSource.database, key));
        assertEquals(1, shadowOf(sensors).getListeners().size());

        assertEquals(200, binder.removeActivityUpdates(client).code);
        shadowOf(Looper.getMainLooper()).idle();
        // gone from the store, and with the last client gone the engine stops sampling
        assertNull(LocationEngineDatabase.findClient(controller.get().dataSource.database, key));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aGeofenceAddedThroughTheBinderIsStoredAndReportsAnEntry() throws Exception {
        Client fenceClient = client("com.caltelix.driveup.FenceReceiver");
        assertEquals(200, binder.addGeofence("home", 37.7749, -122.4194, 100, fenceClient).code);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(GeofenceManager.getInstance().findByKey(new GeofenceKey("home", app.getPackageName())));
        assertEquals(Boolean.TRUE, binder.hasGeofence("home", fenceClient).result);
        assertEquals("radius cannot be less than 50m", binder.addGeofence("away", 37.7749, -122.4194, 49, fenceClient).message);

        // with Wi-Fi on the geofencer asks the network provider; a fix inside the fence enters it
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.7750);
        fix.setLongitude(-122.4194);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.caltelix.driveup.FenceReceiver", intent.getComponent().getClassName());
        DraradexGeofenceEvent event = DraradexGeofenceEvent.fromIntent(intent);
        assertEquals("home", event.getGeofenceId());
        assertTrue(event.isIngress());
    }
}
