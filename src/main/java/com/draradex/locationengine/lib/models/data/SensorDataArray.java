package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Array of sensor data class
 */
public final class SensorDataArray implements Serializable {

    /**
     * Empty constructor
     */
    public SensorDataArray() {
        // The backing list is always a fresh LinkedList, and because the field is final it is
        // never replaced.
        this(new LinkedList());
    }

    /**
     * Parameterized constructor
     */
    private SensorDataArray(final LinkedList data) {
        this.samples = data;
    }

    public final SensorData get(int idx) {
        return (SensorData) samples.get(idx);
    }

    /**
     * @param idx the array index
     * @param timestamp the timestamp to subtract
     * @return a new SensorData object, shifted to timestamp
     */
    public final SensorData getShifted(int idx, long timestamp) {

        // The sample is copied before shifting, so the stored sample keeps its timestamp. Example:
        // timestamp 1500 shifted by 1000 gives 500.
        SensorData sensorData = new SensorData(get(idx));
        sensorData.timestamp -= timestamp;

        return sensorData;
    }

    /**
     * Get data up to given timestamp
     */
    public final SensorDataArray filterUpTo(long timestamp) {

        // The result is inclusive of timestamp and shares the same SensorData objects, not copies.
        // If nothing qualifies, the array is empty.
        SensorDataArray dataArray = new SensorDataArray();

        for (int i = 0, len = samples.size(); i < len; i++) {

            SensorData data = (SensorData) samples.get(i);
            if (data.timestamp <= timestamp) {
                dataArray.add(data);
            }
        }

        return dataArray;
    }

    /**
     * Add data to the end of the list
     */
    public final void add(SensorData data) {
        samples.add(data);
    }

    /**
     * Converts this sensor data array to matrix
     *
     * @return data matrix as double [][]
     */
    public final double[][] toMatrix() {
        // An empty array yields a matrix with zero rows. Each row holds x, y, z in that order.
        final int size = samples.size();
        final double[][] matrix = new double[size][3];
        for (int i = 0; i < size; i++) {
            final SensorData data = (SensorData) samples.get(i);
            matrix[i] = new double[]{data.x, data.y, data.z};
        }
        return matrix;
    }

    /**
     * Returns the timestamp of the last element in the list, returns -1 if the list is empty.
     *
     * @return timestamp of the last element, -1 if no data.
     */
    public final long getLastTimestamp() {
        return (samples.size() > 0 ? ((SensorData) samples.getLast()).timestamp : -1);
    }

    /**
     * Removes data from before timestamp
     * @param timestamp the oldest timestamp to keep
     */
    public final void removeBefore(long timestamp) {
        // Removal stops at the first sample not older than timestamp, so this relies on samples
        // being in ascending time order. Later older samples are kept.
        while (samples.size() > 0 && get(0).timestamp < timestamp) {
            samples.removeFirst();
        }
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof SensorDataArray)) {
            result = false;
        } else {
            SensorDataArray that = (SensorDataArray) o;

            if (this.samples.size() != that.samples.size()) {
                result = false;
            } else {
                result = true;
                for (int idx = 0; idx < samples.size(); idx++) {
                    // Elements are compared by reference, not by SensorData.equals, so equal but
                    // separate copies make the arrays unequal.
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

        // The element hashes are summed, so the result does not depend on sample order.
        int result = 0;
        for (int idx = 0; idx < samples.size(); idx++) {
            result += this.get(idx).hashCode();
        }

        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelSensorDataArray{");
        sb.append("data=").append(samples);
        sb.append('}');
        return sb.toString();
    }

    public final LinkedList samples;
}
