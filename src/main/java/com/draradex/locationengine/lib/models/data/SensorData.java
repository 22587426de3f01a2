package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Sensor data class
 */
public final class SensorData implements Serializable {

    // Empty constructor
    public SensorData() {
        // The empty constructor and the copy constructor both go through the four-argument
        // constructor, so the fields are assigned in one place.
        this(0, 0, 0, 0);
    }

    // Parameterized constructor
    public SensorData(long timestamp, double x, double y, double z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Copy constructor
    public SensorData(final SensorData other) {
        this(other.timestamp, other.x, other.y, other.z);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SensorData)) {
            result = false;
        } else {
            final SensorData that = (SensorData) o;

            // Timestamps must match exactly. Each axis may differ by up to 0.0001, so values such
            // as 1.00000 and 1.00005 compare equal.
            final double tolerance = 0.0001;
            if (this.timestamp != that.timestamp) {
                result = false;
            } else if (Math.abs(that.x - this.x) > tolerance) {
                result = false;
            } else if (Math.abs(that.y - this.y) > tolerance) {
                result = false;
            } else if (Math.abs(that.z - this.z) > tolerance) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Only the timestamp is hashed, because equals compares the axes with a tolerance.
        // Samples that differ only in x, y or z fall into the same bucket.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelSensorData{");
        sb.append("timestamp=").append(timestamp);
        sb.append(", x=").append(x);
        sb.append(", y=").append(y);
        sb.append(", z=").append(z);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Time at which the data was reported by the sensor
     */
    public long timestamp;

    /**
     * Data on X axis
     */
    public double x;

    /**
     * Data on y axis
     */
    public double y;

    /**
     * Data on Z axis
     */
    public double z;
}
