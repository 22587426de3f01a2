package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver {

    /**
     * Implementation of {@link BroadcastReceiver} onReceive()
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            String data = intent.getDataString();

            String packageName = (context != null) ? context.getPackageName() : null;

            // Only broadcasts whose data string names exactly this app's package trigger provider
            // setup. Other packages' updates are ignored.
            if (data != null && data.equals("package:" + packageName)) {
                // the updated package is this application
                DraradexLocationProviderApi.getInstance(context);
            }
        }

    }

}
