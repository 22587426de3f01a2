/*
 * Holds one location fix: x and y coordinates, altitude, speed, heading, accuracy, sensor
 * timestamp and provider type, plus an attribute map and a last-update time. getSource maps the
 * provider type to a LocationSource constant. equals matches the six doubles within 0.0001 and
 * matches timestamp and sensorType exactly; hashCode uses only those two exact fields, so
 * positions that compare equal hash alike. The copy constructor, equals and toString cover the
 * same eight fields, and none of them touches attributes or lastUpdate.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Position data class
 */
public final class Position implements Serializable {

    // Empty constructor
    public Position() {
        // All eight compared fields start at zero, so a new position has sensorType 0 and
        // getSource reports NETWORK.
        this.timestamp = 0;
        this.sensorType = 0;
        this.x = 0.0;
        this.y = 0.0;
        this.altitude = 0.0;
        this.speed = 0.0;
        this.heading = 0.0;
        this.accuracy = 0.0;
    }

    // Copy constructor
    public Position(final Position other) {
        // attributes and lastUpdate are not copied, so the copy has a null map and a lastUpdate of
        // 0.
        this.timestamp = other.timestamp;
        this.sensorType = other.sensorType;
        this.x = other.x;
        this.y = other.y;
        this.altitude = other.altitude;
        this.speed = other.speed;
        this.heading = other.heading;
        this.accuracy = other.accuracy;
    }

    public final int getSource() {

        // Any sensorType other than 0, 1 or 2 matches no case and keeps this DEFAULT value, so a
        // sensorType of 7 reports the same source as 1.
        int source = LocationSource.DEFAULT;

        switch (sensorType) {

            case 0:
                source = LocationSource.NETWORK;
                break;

            case 1:
                source = LocationSource.DEFAULT;
                break;

            case 2:
                source = LocationSource.PASSIVE;
                break;
        }

        return source;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Position that = (Position) o;

            // The tolerance is absolute for every double: x values of 10.00000 and 10.00005
            // compare equal, while 10.0 and 10.0002 do not.
            double tolerance = 0.0001;
            if (Math.abs(that.accuracy - this.accuracy) > tolerance) {
                result = false;
            } else if (Math.abs(that.altitude - this.altitude) > tolerance) {
                result = false;
            } else if (Math.abs(that.heading - this.heading) > tolerance) {
                result = false;
            } else if (Math.abs(that.x - this.x) > tolerance) {
                result = false;
            } else if (Math.abs(that.y - this.y) > tolerance) {
                result = false;
            } else if (Math.abs(that.speed - this.speed) > tolerance) {
                result = false;
            } else if (this.timestamp != that.timestamp) {
                result = false;
            } else if (this.sensorType != that.sensorType) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {

        // Only timestamp and sensorType, which equals compares exactly, are folded into a
        // 31-multiplier hash; the six doubles match within a tolerance, so equal positions may
        // differ in their bits.
        long temp = timestamp;

        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + sensorType;

        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // The values are unlabelled and comma-separated, in the same order the copy constructor
        // assigns them, starting with timestamp and sensorType.
        sb.append(timestamp).append(", ");
        sb.append(sensorType).append(", ");
        sb.append(x).append(", ");
        sb.append(y).append(", ");
        sb.append(altitude).append(", ");
        sb.append(speed).append(", ");
        sb.append(heading).append(", ");
        sb.append(accuracy);
        return sb.toString();
    }

    /**
     * No method in this class reads or writes this raw map.
     */
    public Map attributes;

    public long lastUpdate;

    /**
     * Time at which position was reported by the sensor
     */
    public long timestamp;

    /**
     * Type of location provider
     */
    public int sensorType;

    /**
     * Primary axis
     */
    public double x;

    /**
     * Secondary axis
     */
    public double y;

    public double altitude;

    public double speed;

    public double heading;

    /**
     * Accuracy of position
     */
    public double accuracy;
}
