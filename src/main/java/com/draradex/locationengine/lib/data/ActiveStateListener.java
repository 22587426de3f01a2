/*
 * Callback told when a location session starts (true) or ends (false).
 */
package com.draradex.locationengine.lib.data;

public interface ActiveStateListener
{
    void onActiveChanged(boolean active);
}
