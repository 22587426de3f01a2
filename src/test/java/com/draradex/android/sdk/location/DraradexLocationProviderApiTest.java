package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.caltelix.driveup.DraradexActivityUpdateBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DraradexLocationProviderApiTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DraradexLocationProviderApi.sInstance = null;
    }

    @Test
    public void thePublicApiLogsAndDoesNothingWhileTheLicenceCheckFails() {
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(app);
        api.requestActivityUpdates(DraradexActivityUpdateBroadcastReceiver.class);
        api.addGeofence("home", 37.7749, -122.4194, 100, DraradexActivityUpdateBroadcastReceiver.class);

        // the manifest carries no CLIENT_ID: no service is started, bound or queued for
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(api.mLocationProviderApiRequests.isEmpty());
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DraradexLocationProviderApi.TAG))
            if (item.msg.equals("Authentication error: authenticator not initialized"))
                refused++;
        assertEquals(2, refused);
    }

    @Test
    public void bootAndAnUpdateOfThisPackageCreateTheApi() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DraradexLocationProviderApi.sInstance);

        // Robolectric drops the data scheme of manifest filters, so this one is handed over directly
        DraradexLocationProviderApi.sInstance = null;
        DraradexLocationProviderApiPackageUpdatedReceiver updated = new DraradexLocationProviderApiPackageUpdatedReceiver();
        updated.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(DraradexLocationProviderApi.sInstance);
        updated.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertNotNull(DraradexLocationProviderApi.sInstance);
    }
}
