/*
 * Mutable holder for a geofence's ID, type, center, radius, callback and receiver.
 */
package com.draradex.android.sdk.location;

final class GeofenceRequest {

    String geofenceId;

    int type;

    double latitude;
    double longitude;
    int radius;

    DraradexMonitoringGeofenceCallback callback;
    Class receiverClass;
}
