/*
 * Base for a passive location source that keeps only a listener queue. removeListener calls finish
 * once the last listener is gone, and update and finish just forward to onUpdate and onFinish,
 * with no wake lock, timeout or state notifications. getInstance returns the stored instance, or
 * with SimulationConfig.mockEnabled creates and stores a MockPassiveLocationDataService.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockPassiveLocationDataService;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PassiveLocationDataService extends MapCallback
{
    /**
     * Public queue that removeListener synchronizes on; null after onRelease.
     */
    public Queue listeners;
   
    protected PassiveLocationDataService()
    {
        super();
        
        this.listeners = new ConcurrentLinkedQueue();
    }
    
    public static PassiveLocationDataService getInstance()
    {
        // Returns null when nothing is stored and SimulationConfig.mockEnabled is off.
        PassiveLocationDataService result = null;
        
        if (instance != null)
        {
            result = instance;
        }
        else if (SimulationConfig.mockEnabled)
        {
            instance = result = new MockPassiveLocationDataService();
        }
        
        return result;
    }
    public static PassiveLocationDataService instance;    
    
    public final void removeListener(PassiveLocationListener listener)
    {
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            synchronized (listeners)
            {
                // finish(null) runs only when this call removed the listener and left the queue
                // empty.
                if (IdentityCollections.removeByIdentity(listeners, listener) 
                    && listeners.peek() == null)
                {
                    finish(null);
                }
            }
        }
    }
    
    @Override protected void onRelease()
    {
        // Once the field is null, removeListener returns without effect.
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            listeners.clear();
            this.listeners = null;
        }
    }
    
    @Override public final void update(Map params)
    {
        onUpdate(params);
    }

    @Override public final void finish(Map params)
    {
        onFinish(params);
    }
}
