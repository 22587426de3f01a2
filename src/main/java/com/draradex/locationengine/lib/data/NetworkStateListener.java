/*
 * Callback told when a network location session starts (true) or ends (false).
 */
package com.draradex.locationengine.lib.data;

public interface NetworkStateListener 
{
    void onNetworkActiveChanged(boolean active);
}
