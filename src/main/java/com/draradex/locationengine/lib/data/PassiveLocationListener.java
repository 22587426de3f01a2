/*
 * Callback receiving positions from a passive location source.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface PassiveLocationListener
{
    void onPassiveLocation(Position value);
}
