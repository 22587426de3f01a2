package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Setters are private, so outside this package values come only from fromIntent.
 */
@SuppressWarnings("unused")
public class DraradexGeofenceEvent implements Serializable {

    /**
     * No argument constructor. Instances are created by the static
     * fromIntent(Intent) method.
     *
     */
    private DraradexGeofenceEvent() {
    }

    /**
     * Returns a {@link com.draradex.android.sdk.location.DraradexGeofenceEvent DraradexGeofenceEvent} object
     * from the provided intent or null if an object could not be found in the intent.
     *
     * @param intent The intent to retrieve the location from
     * @return the {@link com.draradex.android.sdk.location.DraradexGeofenceEvent DraradexGeofenceEvent} object for the provided geofence event
     */
    public static DraradexGeofenceEvent fromIntent(Intent intent) {
        DraradexGeofenceEvent result = null;

        // Only intents carrying a "location" extra produce an event. Otherwise null is returned.
        Location location = (intent != null) ? (Location) intent.getParcelableExtra("location") : null;

        if (location != null) {
            Bundle extras = location.getExtras();

            // "context" sets the direction: "ingress" or "egress" sets the matching flag, and any
            // other value or null leaves both false.
            String context = extras.getString("context");

            result = new DraradexGeofenceEvent();
            result.setIngress("ingress".equals(context));
            result.setEgress("egress".equals(context));
            result.setGeofenceId(extras.getString("geofenceId"));

            // Coordinates and radius arrive as strings and are parsed here. A missing or malformed
            // value makes fromIntent throw instead of returning null.
            result.setLatitude(Double.valueOf(extras.getString("latitude")));
            result.setLongitude(Double.valueOf(extras.getString("longitude")));
            // Radius must be an integer string, e.g. "100" parses but "100.5" throws
            // NumberFormatException.
            result.setRadius(Integer.valueOf(extras.getString("radius")));

            // The Location itself is kept, so its own fix stays available alongside the geofence
            // coordinates.
            result.setLocation(location);
        }

        return result;
    }

    /**
     * Sets the egress indicator.
     *
     * @param egress true if the egress indicator is set
     */
    private void setEgress(boolean egress) {
        this.egress = egress;
    }

    /**
     * Sets the ID of the geofence that was crossed.
     *
     * @param geofenceId The ID of the geofence that was crossed
     */
    private void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    /**
     * Sets the ingress indicator.
     *
     * @param ingress true if the ingress indicator is set
     */
    private void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    /**
     * Sets the location associated with the geofence event.
     *
     * @param location the location associated with the geofence event
     */
    private void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Sets the latitude of the geofence.
     *
     * @param latitude The latitude of the geofence
     */
    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the longitude of the geofence.
     *
     * @param longitude The longitude of the geofence
     */
    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the radius of the geofence.
     *
     * @param radius The radius of the geofence
     */
    private void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Returns the ID of the geofence that was crossed.
     *
     * @return the ID of the geofence that was crossed
     */
    public String getGeofenceId() {
        return geofenceId;
    }

    /**
     * Returns the latitude of the geofence.
     *
     * @return the latitude of the geofence
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the location associated with the geofence event.
     *
     * @return the location associated with the geofence event
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Returns the longitude of the geofence.
     *
     * @return the longitude of the geofence
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the radius of the geofence.
     *
     * @return the radius of the geofence
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Returns whether or not the egress indicator is set.
     *
     * @return true if the egress indicator is set
     */
    public boolean isEgress() {
        return egress;
    }

    /**
     * Returns whether or not the ingress indicator is set.
     *
     * @return true if the ingress indicator is set
     */
    public boolean isIngress() {
        return ingress;
    }

    @Override
    public String toString() {
        return "DraradexGeofenceEvent{" +
                "ingress=" + ingress +
                ", egress=" + egress +
                ", geofenceId='" + geofenceId + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", location=" + location +
                '}';
    }

    /**
     * ingress and egress are never both true, because context can equal at most one of the two
     * strings.
     */
    boolean ingress;
    boolean egress;
    String geofenceId;

    double latitude;
    double longitude;
    int radius;

    transient Location location;

    private static final long serialVersionUID = -8324847736283931602L;

}
