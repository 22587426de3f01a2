/*
 * Callback told when no network position arrived before the timeout.
 */
package com.draradex.locationengine.lib.data;

public interface NetworkLocationTimeoutListener
{
    void onNetworkTimeout();
}
