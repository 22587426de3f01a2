package com.draradex.locationengine.lib.models.data;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Activity data class
 */
public final class ActivityData implements Serializable, Comparable {

    /**
     * Type of activity this object represents
     */
    public ActivityType activity;

    /**
     * Confidence of this activity
     */
    public double confidence;

    /**
     * Timestamp of this activity
     */
    public long timestamp;

    public ActivityData() {
    }

    public ActivityData(ActivityType activity, double confidence, long timestamp) {
        this.activity = activity;
        this.confidence = confidence;
        this.timestamp = timestamp;
    }

    /**
     * Sorts by highest confidence first, then by higher activity code first,
     * then by most recent timestamp first
     *
     * @param o object to compare
     * @return negative if this object sorts before o, positive if after, 0 if equal
     */
    @Override
    public final int compareTo(Object o) {

        // Anything other than an ActivityData throws ClassCastException, and a null activity on
        // either side throws NullPointerException.
        ActivityData oData = (ActivityData) o;

        // highest confidence first
        int result = Double.compare(oData.confidence, confidence);
        // Example: confidence 0.9 sorts before 0.5. At equal confidence, WALKING (code 3) sorts
        // before DRIVING (code 0). Only when code also matches does the newer timestamp come
        // first.
        if (result == 0) {

            // if confidence is same
            if (oData.activity.code == activity.code) {
                result = 0;
            } else if (activity.code < oData.activity.code) {
                result = 1;
            } else {
                result = -1;
            }

            if (result == 0) {

                // if activity is same, sort on freshness
                if (oData.timestamp == timestamp) {
                    result = 0;
                } else if (oData.timestamp < timestamp) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
        }
        // Zero only when confidence, code and timestamp all match, so a TreeSet keeps just one of
        // such entries.
        return result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelActivityData{");
        sb.append("detectedActivity=").append(activity);
        sb.append(", confidence=").append(confidence);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", children=").append(children);
        sb.append('}');
        return sb.toString();
    }

    public TreeSet children;
}
