package com.draradex.locationengine.lib.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.Position;

import org.junit.Test;

public class GeofenceDataServiceTest {

    static Position at(double latitude, double longitude, double accuracy, long time) {
        Position position = new Position();
        position.x = latitude;
        position.y = longitude;
        position.accuracy = accuracy;
        position.timestamp = time;
        return position;
    }

    @Test
    public void positionsAroundAFenceEnterAndLeaveIt() throws Exception {
        Geofence fence = new Geofence("home", 37.7749, -122.4194, 100);
        fence.owner = "test";
        GeofenceManager manager = GeofenceManager.getInstance();
        manager.addGeofence(fence);
        GeofenceDataService service = GeofenceDataService.getInstance();
        service.refresh();
        for (int i = 0; i < 100 && manager.listeners.isEmpty(); i++)
            Thread.sleep(50);

        // 60 m north, inside
        service.updateBreaches(at(37.7754, -122.4194, 10, 1000));
        assertTrue(fence.active);
        assertTrue(service.activeGeofences.contains(fence));

        // 150 m out with 50 m accuracy lies between the bands: no change
        service.updateBreaches(at(37.7763, -122.4194, 50, 2000));
        assertFalse(fence.active || fence.expired);
        assertTrue(service.activeGeofences.contains(fence));

        // 2 km away, outside
        service.updateBreaches(at(37.7929, -122.4194, 10, 3000));
        assertTrue(fence.expired);
        assertFalse(service.activeGeofences.contains(fence));
    }
}
