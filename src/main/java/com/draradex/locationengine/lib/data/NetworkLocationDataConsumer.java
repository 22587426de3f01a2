/*
 * Callback receiving each network position after all network location listeners have run.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface NetworkLocationDataConsumer
{
    void onNetworkLocationConsumed(Position value);
}
