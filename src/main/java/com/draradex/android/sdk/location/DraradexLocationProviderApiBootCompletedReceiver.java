package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {

    /**
     * Implementation of {@link BroadcastReceiver} onReceive()
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called only to create or reach the provider instance after boot. The returned value is
        // not used.
        DraradexLocationProviderApi.getInstance(context);
    }

}
