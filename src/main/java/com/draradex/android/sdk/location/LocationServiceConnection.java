/*
 * Connects Android service binding to the provider: on connect the binder is wrapped through the
 * stub's asInterface and handed to the provider, and on disconnect the provider's service is set
 * to null.
 */
package com.draradex.android.sdk.location;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draradex.locationengine.apklib.locationEngine.ILocationEngineServiceStub;

final class LocationServiceConnection implements ServiceConnection {

    DraradexLocationProviderApi provider;

    LocationServiceConnection(DraradexLocationProviderApi provider) {
        this.provider = provider;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        DraradexLocationProviderApi provider = this.provider;

        // A connection that arrives while the provider already holds a service leaves the existing
        // one in place.
        if (provider != null && provider.mLocationEngineService == null) {
            provider.setLocationEngineService(ILocationEngineServiceStub.asInterface(iBinder));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        DraradexLocationProviderApi provider = this.provider;

        if (provider != null) {
            provider.setLocationEngineService(null);
        }
    }

}
