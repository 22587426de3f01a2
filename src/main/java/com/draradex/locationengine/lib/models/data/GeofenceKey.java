package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Geofence reference made of geofence id and owner
 */
public final class GeofenceKey implements Serializable {

    /**
     * The identifier for the referenced geofence
     */
    public final String geofenceId;

    /**
     * The owner for the referenced geofence
     */
    public final String owner;

    /**
     * Creates a GeofenceKey for the given owner and geofenceId
     *
     * @param geofenceId the geofence id.
     * @param owner      the owner of the geofence
     */
    public GeofenceKey(final String geofenceId, final String owner) {
        this.geofenceId = geofenceId;
        this.owner = owner;
    }

    /**
     * Comparing the rendered strings makes keys with the same geofenceId and owner equal, and null
     * fields print as "null" without throwing.
     */
    private boolean implEquals(final GeofenceKey that) {
        return this.toString().equals(that.toString());
    }

    @Override
    public final boolean equals(final Object that) {
        return (
                (that instanceof GeofenceKey)
                        &&
                        implEquals((GeofenceKey) that)
        );
    }

    /**
     * The hash uses the same string as equals, so the two stay consistent. Any change to toString
     * changes key identity for stored maps.
     */
    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelGeofenceKey{");
        sb.append("geofenceId='").append(geofenceId).append('\'');
        sb.append(", owner='").append(owner).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
