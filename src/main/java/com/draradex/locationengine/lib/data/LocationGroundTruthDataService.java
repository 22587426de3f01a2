/*
 * Base for a source of ground-truth positions. Listeners register through addListener, and
 * broadcastGroundTruth passes each position to every listener in queue order, logging and skipping
 * any that throw. Adding the first listener calls MapCallback's refresh. onRelease empties and
 * nulls the queue, after which adding and broadcasting do nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationGroundTruthDataService extends MapCallback
{
    protected LocationGroundTruthDataService()
    {
        super();
        
        this.listeners = new ConcurrentLinkedQueue();
    }
    
    /**
     * Public static slot with no factory in this class; code that reads it must handle null.
     */
    public static LocationGroundTruthDataService instance;
    
    public Queue listeners;
    
    public final void addListener(GroundTruthListener listener)
    {
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            synchronized (listeners)
            {
                // refresh runs only when the listener was newly added and sits at the head of the
                // queue, which for an appending add means the queue was empty.
                if (IdentityCollections.addIfAbsent(listeners, listener)
                    && listeners.peek() == listener)
                {
                    refresh();
                }
            }
        }
    }
    
    public final void broadcastGroundTruth(Position data)
    {
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            // Callbacks run while this lock is held, so an add from another thread waits until the
            // broadcast ends.
            synchronized (listeners)
            {
                for (Object peek : listeners)
                {
                    try
                    {
                        GroundTruthListener listener = (GroundTruthListener)peek;
                        listener.onGroundTruth(data);
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationGroundTruthDataService", ex);
                    }
                }
            }
        }
    }

    @Override protected void onRelease()
    {
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            listeners.clear();
            this.listeners = null;
        }
    }
}
