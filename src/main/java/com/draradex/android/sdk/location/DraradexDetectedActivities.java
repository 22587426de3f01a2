package com.draradex.android.sdk.location;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "rawtypes"})
public class DraradexDetectedActivities implements Serializable {

    /**
     * No argument constructor.
     *
     */
    private DraradexDetectedActivities() {
    }

    /**
     * Returns a {@link com.draradex.android.sdk.location.DraradexDetectedActivities DraradexDetectedActivities}
     * object from the provided intent or null if an object could not be found in the intent.
     *
     * @param intent The intent to retrieve the activities from
     * @return the {@link com.draradex.android.sdk.location.DraradexDetectedActivities DraradexDetectedActivities} object
     */
    public static DraradexDetectedActivities fromIntent(Intent intent) {
        DraradexDetectedActivities result = null;

        // A null intent or a missing extra yields null rather than an empty result.
        ArrayList<Bundle> extras = (intent != null) ? intent.getParcelableArrayListExtra("detectedActivities") : null;

        // An empty list still builds a result, with an empty activity list and a null most
        // probable activity.
        if (extras != null) {
            result = new DraradexDetectedActivities();

            int extrasSize = extras.size();

            // Sized to the bundle count and filled in the same order, e.g. three bundles give
            // three activities.
            result.setDetectedActivities(new ArrayList<DraradexDetectedActivity>(extrasSize));

            for (int i = 0; i < extrasSize; i++) {
                Bundle extra = extras.get(i);

                DraradexDetectedActivity detectedActivity = new DraradexDetectedActivity(extra);

                // The first bundle is taken as the most probable, so the order of the extra
                // matters.
                if (i == 0) {
                    result.setMostProbableActivity(detectedActivity);
                }

                result.getDetectedActivities().add(detectedActivity);
            }
        }
        return result;
    }

    /**
     * Sets the list of detected activities.
     *
     * @param detectedActivities the list of detected activities
     */
    private void setDetectedActivities(List detectedActivities) {
        this.detectedActivities = detectedActivities;
    }

    /**
     * Sets the most probable activity.
     *
     * @param mostProbableActivity the most probable activity
     */
    private void setMostProbableActivity(DraradexDetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    /**
     * Returns the list of activities that have been detected.
     *
     * @return the list of {@link com.draradex.android.sdk.location.DraradexDetectedActivity activities}
     */
    public List getDetectedActivities() {
        return detectedActivities;
    }

    /**
     * Returns the most probable activity.
     *
     * @return the most probable activity
     */
    public DraradexDetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public String toString() {
        return "DraradexDetectedActivities [mostProbableActivity=" + mostProbableActivity + ", detectedActivities=" + detectedActivities + "]";
    }

    // Raw list whose elements are the DraradexDetectedActivity objects built in fromIntent.
    List detectedActivities;
    DraradexDetectedActivity mostProbableActivity;

    private static final long serialVersionUID = -4823932595583033764L;

}
