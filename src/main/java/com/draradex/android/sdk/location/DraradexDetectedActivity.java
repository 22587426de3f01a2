package com.draradex.android.sdk.location;

import android.os.Bundle;

import java.io.Serializable;

/**
 * One detected activity, read from the bundle the activity service broadcasts.
 */
public class DraradexDetectedActivity implements Serializable {

    private static final long serialVersionUID = 1L;

    private DraradexDetectedActivityEnum detectedActivity;
    private double confidence;
    private long timestamp;

    /**
     * @param extra the bundle with "type", "confidence" and "timestamp"
     */
    DraradexDetectedActivity(Bundle extra) {
        this.detectedActivity = DraradexDetectedActivityEnum.valueOf(extra.getInt("type"));
        this.confidence = extra.getDouble("confidence");
        this.timestamp = extra.getLong("timestamp");
    }

    /**
     * @return the activity type
     */
    public DraradexDetectedActivityEnum getDetectedActivity() {
        return detectedActivity;
    }

    /**
     * @return the confidence, from 0 to 1
     */
    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DraradexDetectedActivity{" + detectedActivity + ", confidence=" + confidence + ", timestamp=" + timestamp + "}";
    }
}
