package com.draradex.locationengine.lib.models.data;

import com.draradex.locationengine.lib.util.TimeUtil;
import java.io.Serializable;

/**
 * Basic geofence model class
 */
public final class Geofence implements Serializable {

    /**
     * Creates a new geofence object using the current time as the timestamp
     */
    public Geofence() {
        // The default constructor leaves id and owner null, so getKey throws until both are set.
        this.timestamp = TimeUtil.currentTime();
    }

    // Parameterized constructor
    public Geofence(final String id, final double latitude, final double longitude, final int radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.timestamp = TimeUtil.currentTime();
    }

    /**
     * Builds and returns a unique key based on the owner and the id for this geofence.
     *
     * @return the GeofenceKey that identifies this geofence.
     */
    public final GeofenceKey getKey() {
        // The key is built once and cached. Changing id or owner afterwards does not change the
        // key that is returned.
        if (key == null) {
            // Blank strings are rejected like null ones. Both cases throw NullPointerException
            // naming the missing field.
            if ((id == null) || (id.trim().length() == 0)) {
                throw new NullPointerException("id");
            }
            if ((owner == null) || (owner.trim().length() == 0)) {
                throw new NullPointerException("owner");
            }
            key = new GeofenceKey(this.id, this.owner);
        }
        return key;
    }

    /**
     * Returns true if properties of this object were different to those of the specified geofence for update.
     * The other geofence is updated with properties of this object.
     * Note that current breach, expired, active and timestamp values are not transferred.
     *
     * @param g Geofence object to test and update
     * @return true if at least one property was updated.
     */
    public final boolean copyTo(final Geofence g) {
        // Only latitude, longitude, radius, accuracy and duration are copied into g. Its id, owner
        // and cached key stay as they were, so g keeps its identity. A null g throws
        // NullPointerException.
        int changes = 0;
        // Exact comparison: any difference at all in a coordinate, however small, counts as a
        // change.
        if (this.latitude != g.latitude) {
            g.latitude = this.latitude;
            ++changes;
        }
        if (this.longitude != g.longitude) {
            g.longitude = this.longitude;
            ++changes;
        }
        if (this.radius != g.radius) {
            g.radius = this.radius;
            ++changes;
        }
        if (this.accuracy != g.accuracy) {
            g.accuracy = this.accuracy;
            ++changes;
        }
        if (this.duration != g.duration) {
            g.duration = this.duration;
            ++changes;
        }
        // note that current breach, expired, active values are not transferred.
        return changes > 0;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelGeofenceData{");
        sb.append("id='").append(id).append('\'');
        sb.append(", latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append(", radius=").append(radius);
        sb.append(", accuracy=").append(accuracy);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", duration=").append(duration);
        sb.append(", owner='").append(owner).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String id;
    public double latitude;
    public double longitude;
    public int radius;

    /**
     * Position accuracy
     */
    public double accuracy;

    /**
     * Survival time of this geofence
     */
    public long duration;

    /**
     * The time at which this geofence was created
     */
    public long timestamp;

    public boolean active;

    /**
     * The breach data for this geofence
     */
    public GeofenceBreach breach;

    public boolean expired;

    /**
     * Owner of this geofence
     */
    public String owner;

    private GeofenceKey key;
}
