package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Subclasses only receive parsed results. onReceive is final, so the parsing and null check cannot
 * be skipped.
 */
public abstract class DraradexActivityRecognitionReceiver extends BroadcastReceiver {

    protected abstract void onDetectedActivities(Context context, DraradexDetectedActivities detectedActivities);

    /**
     * Implementation of {@link BroadcastReceiver} onReceive method.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        DraradexDetectedActivities detectedActivities = DraradexDetectedActivities.fromIntent(intent);

        // Intents without a "detectedActivities" list are dropped, so the callback never gets
        // null.
        if (detectedActivities != null) {
            onDetectedActivities(context, detectedActivities);
        }
    }
}
