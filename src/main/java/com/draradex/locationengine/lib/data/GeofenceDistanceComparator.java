/*
 * Orders GeofenceBreach objects by distance to the geofence center, nearest first, and is used to
 * sort the results of getNearbyGeofences. Both arguments are cast to GeofenceBreach, so any other
 * element type throws ClassCastException.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.GeofenceBreach;

import java.util.Comparator;

final class GeofenceDistanceComparator implements Comparator {

    final GeofenceDataService geofenceService;

    GeofenceDistanceComparator(final GeofenceDataService geofenceService) {
        this.geofenceService = geofenceService;
    }

    /**
     * Orders breaches by distanceCenter, nearest first. Double.compare sorts NaN last and -0.0
     * before 0.0.
     */
    @Override
    public final int compare(final Object a, final Object b) {

        final GeofenceBreach geofenceBreachA = (GeofenceBreach) a;
        final GeofenceBreach geofenceBreachB = (GeofenceBreach) b;

        return Double.compare(geofenceBreachA.distanceCenter, geofenceBreachB.distanceCenter);

    }

}
