package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;

/**
 * Sensor data class for a single sensor reading
 */
public final class SingleSensorData implements Serializable {

    // Empty constructor
    public SingleSensorData() {
        // Both convenience constructors go through the two-argument constructor.
        this(0, 0);
    }

    // Parameterized constructor
    public SingleSensorData(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    // Copy constructor
    public SingleSensorData(final SingleSensorData data) {
        this(data.timestamp, data.value);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SingleSensorData)) {
            result = false;
        } else {
            final SingleSensorData that = (SingleSensorData) o;
            final double tolerance = 0.0001;
            // Only value is compared, within 0.0001. Timestamp is ignored, so readings taken at
            // different times can be equal.
            if (Math.abs(that.value - this.value) > tolerance) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // equals compares value within a tolerance and ignores timestamp, so only a constant hash
        // stays consistent with it.
        return 0;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelSingleSensorData{");
        sb.append("timestamp=").append(timestamp);
        // The value is printed under the label x.
        sb.append(", x=").append(value);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Time at which the data was reported by the sensor
     */
    public long timestamp;

    /**
     * Sensor value
     */
    private double value;
}
