/*
 * Wraps a raw list of single-value sensor samples and provides indexed access, element-by-element
 * equality and a hash that sums the element hashes.
 */
package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Array of sensor data class for a single reading
 */
public final class SingleSensorDataArray implements Serializable {

    /**
     * Returns the data at the given position
     *
     * @param idx the array index
     * @return the data at idx
     */
    public final SingleSensorData get(int idx) {
        // The cast throws ClassCastException if the raw list holds anything other than
        // SingleSensorData.
        return (SingleSensorData) samples.get(idx);
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SingleSensorDataArray)) {
            result = false;
        } else {
            SingleSensorDataArray that = (SingleSensorDataArray) o;

            if (this.samples.size() != that.samples.size()) {
                result = false;
            } else {
                result = true;
                for (int idx = 0; idx < samples.size(); idx++) {
                    // Elements are compared by reference, not with SingleSensorData.equals, so two
                    // arrays that hold distinct samples with equal values compare unequal.
                    if (this.get(idx) != that.get(idx)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {

        int result = 0;
        for (int idx = 0; idx < samples.size(); idx++) {
            // SingleSensorData.hashCode returns 0 for every sample, so this sum is 0 for any
            // contents.
            result += this.get(idx).hashCode();
        }

        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelSingleSensorDataArray{");
        sb.append("data=").append(samples);
        sb.append('}');
        return sb.toString();
    }

    /**
     * No constructor assigns this field, so callers must set it before calling get, equals or
     * hashCode, which all dereference it.
     */
    public LinkedList samples;
}
