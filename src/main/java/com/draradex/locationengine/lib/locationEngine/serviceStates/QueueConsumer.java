package com.draradex.locationengine.lib.locationEngine.serviceStates;

import java.util.Queue;

import com.draradex.locationengine.lib.models.data.GeofenceBreach;

/**
 * Implemented by classes that drain a queue of geofence breaches passed to them.
 */
public interface QueueConsumer
{
    public void processQueue(
        Queue<GeofenceBreach> queue
    );
}
