/*
 * Callback receiving each ground-truth position broadcast by LocationGroundTruthDataService.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.models.data.Position;

public interface GroundTruthListener
{
    void onGroundTruth(Position value);
}
