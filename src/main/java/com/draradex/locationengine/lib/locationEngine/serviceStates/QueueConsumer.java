package com.draradex.locationengine.lib.locationEngine.serviceStates;

import java.util.Queue;

/**
 * Implemented by classes that drain a queue passed to them; elements are untyped.
 */
public interface QueueConsumer
{
    public void processQueue(
        Queue queue
    );
}
