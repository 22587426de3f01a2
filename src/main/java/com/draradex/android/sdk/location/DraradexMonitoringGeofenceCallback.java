package com.draradex.android.sdk.location;

/**
 * Answer to {@link DraradexLocationProviderApi#monitoringGeofence}: whether the service holds the
 * geofence.
 */
public interface DraradexMonitoringGeofenceCallback {

    void onMonitoringGeofenceCallback(String geofenceId, Boolean exists);
}
