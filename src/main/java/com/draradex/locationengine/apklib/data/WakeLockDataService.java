/*
 * Keeps the CPU running while the base wake lock service is active by holding an Android partial
 * wake lock. onUpdate creates the lock on first use and acquires it. onFinish releases it and
 * drops it, so the next onUpdate creates a new one. onRelease clears all references.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.os.PowerManager;

import java.util.Map;

public class WakeLockDataService extends com.draradex.locationengine.lib.data.WakeLockDataService {

    Context context;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    /***
     * Constructor.
     *
     * @param applicationContext
     */
    public WakeLockDataService(Context applicationContext)
    {
        this.context = applicationContext;
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Acquires a non reference-counted partial wake lock.
     */
    @Override
    protected final void onUpdate(Map parms) {
        if (this.powerManager != null) {
            if (this.wakeLock == null) {
                this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockDataService.class.getSimpleName());
                // Without reference counting, repeated acquire calls do not stack, so the single
                // release in onFinish frees the lock however many times onUpdate ran.
                this.wakeLock.setReferenceCounted(false);
            }
            this.wakeLock.acquire();
        }
    }

    /***
     * Releases the wake lock if one is held.
     */
    @Override
    protected final void onFinish(Map parms) {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            // Cleared so a second onFinish does nothing and the next onUpdate builds a fresh lock.
            this.wakeLock = null;
        }
    }

    @Override
    protected void onRelease()
    {
        super.onRelease();

        this.context = null;
        this.powerManager = null;
        this.wakeLock = null;
    }
}
