/*
 * Callback receiving each position passed to LocationDataService.broadcastLocation.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface LocationDataListener
{
    void onLocationBroadcast(Position value);
}
