/*
 * Callback receiving each position passed to broadcastNetworkLocation.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface NetworkLocationListener
{
    void onNetworkLocation(Position value);
}
