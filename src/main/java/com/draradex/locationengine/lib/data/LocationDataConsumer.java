/*
 * Callback receiving each position after all location listeners have run.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface LocationDataConsumer
{
    void onLocationConsumed(Position value);
}
