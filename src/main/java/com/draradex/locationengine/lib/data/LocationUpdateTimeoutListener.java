package com.draradex.locationengine.lib.data;

/**
 * Called when no location is broadcast within 60 s of update().
 */
public interface LocationUpdateTimeoutListener
{
    void onTimeout();
}
