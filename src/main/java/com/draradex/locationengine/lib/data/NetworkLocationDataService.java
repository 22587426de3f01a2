/*
 * Base for the network location source, which mirrors LocationDataService with its own queues,
 * pool and wake lock tag. update takes the wake lock, calls onUpdate, arms a 45 second timeout and
 * tells NetworkStateListener objects the session is active. broadcastNetworkLocation cancels that
 * timeout and passes each position to location listeners, then to consumers. The first listener
 * added calls refresh, and losing the last listener, directly or through the timeout task, calls
 * finish, which notifies state listeners and releases the wake lock. It keeps no first-fix timing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockNetworkLocationDataService;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class NetworkLocationDataService extends MapCallback
{
    /**
     * Each add or remove synchronizes on this queue, and whether it is empty decides when a
     * session begins or ends.
     */
    Queue locationListeners;
    /**
     * Public, so listeners can be registered directly; update and finish cast every element to
     * NetworkStateListener inside the try block.
     */
    public Queue stateListeners;
    Queue timeoutListeners;
    /**
     * Public; broadcastNetworkLocation casts every element to NetworkLocationDataConsumer and
     * calls them after all location listeners.
     */
    public Queue dataConsumers;
    ScheduledTaskPool timeoutThreadPool;
    java.lang.Runnable timeoutTask;
    WakeLockDataService wakeLock;
    
    protected NetworkLocationDataService()
    {
        super();
        
        this.locationListeners = new ConcurrentLinkedQueue();
        this.stateListeners = new ConcurrentLinkedQueue();
        this.timeoutListeners = new ConcurrentLinkedQueue();
        this.dataConsumers = new ConcurrentLinkedQueue();
        
        // The pool name differs from the one LocationDataService uses, so the two timeouts are
        // kept in separate pools.
        this.timeoutThreadPool = ConcurrencyManager.getInstance().getDelayedPool("networkLocationUpdateTimeoutThreadPool");
        this.timeoutTask = new NetworkLocationUpdateTimeoutTask(this);  
        this.wakeLock = WakeLockDataService.getInstance();
    }
    
    public static NetworkLocationDataService getInstance()
    {
        // Returns the stored instance, or when none is stored and SimulationConfig.mockEnabled is
        // set, creates and stores a MockNetworkLocationDataService; otherwise returns null.
        NetworkLocationDataService result = null;
        
        if (instance != null)
        {
            result = instance;
        }
        else if (SimulationConfig.mockEnabled)
        {
            instance = result = new MockNetworkLocationDataService();
        }
        
        return result;
    }
    /**
     * Public and writable; whatever is stored here is returned by getInstance ahead of any mock.
     */
    public static NetworkLocationDataService instance;
    
    public final void addLocationListener(NetworkLocationListener listener)
    {
        Queue locationListeners = this.locationListeners;
        if (locationListeners != null)
        {
            synchronized (locationListeners)
            {
                // refresh runs only when the listener was newly added and now heads the queue,
                // which for an appending add means it is the first listener.
                if (IdentityCollections.addIfAbsent(locationListeners, listener)
                    && locationListeners.peek() == listener)
                {
                    refresh();
                }
            }
        }
    }
    
    public final void removeLocationListener(NetworkLocationListener listener)
    {
        Queue locationListeners = this.locationListeners;
        if (locationListeners != null)
        {
            synchronized (locationListeners)
            {
                // finish(null) runs only when this call removed the listener and left the queue
                // empty.
                if (IdentityCollections.removeByIdentity(locationListeners, listener) 
                    && locationListeners.peek() == null)
                {
                    finish(null);
                }
            }
        }
    }
    
    public final void addTimeoutListener(NetworkLocationTimeoutListener listener)
    {
        Queue timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null)
        {
            synchronized (timeoutListeners)
            {
                // Duplicates are ignored; timeout listeners have no effect on the session.
                IdentityCollections.addIfAbsent(timeoutListeners, listener);
            }
        }
    }
    
    public final void removeTimeoutListener(NetworkLocationTimeoutListener listener)
    {
        Queue timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null)
        {
            synchronized (timeoutListeners)
            {
                IdentityCollections.removeByIdentity(timeoutListeners, listener);
            }
        }
    }
    
    public final void broadcastNetworkLocation(Position data)
    {
        // debug message is built but not logged
        new StringBuilder("broadcasting network location data=").append(data.x).append(",").append(data.y);
        
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        Queue locationListeners = this.locationListeners;
        Queue dataConsumers = this.dataConsumers;        
        if (timeoutThreadPool != null && locationListeners != null && dataConsumers != null)
        {
            // Cancels the timeout armed by update; it is not re-armed here, so it only limits the
            // wait for the first network position.
            timeoutThreadPool.cancelAll();
            // Listener callbacks run under this reentrant lock, so a listener removing itself on
            // the same thread does not block.
            synchronized (locationListeners)
            {
                for (Object peek : locationListeners)
                {
                    try
                    {
                        NetworkLocationListener listener = (NetworkLocationListener)peek;
                        new StringBuilder("broadcasting to ").append(listener.getClass().getName());
                        listener.onNetworkLocation(data);
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", ex);
                    }
                }
            }
            synchronized (dataConsumers)
            {
                for (Object peek : dataConsumers)
                {
                    try
                    {
                        NetworkLocationDataConsumer consumer = (NetworkLocationDataConsumer)peek;
                        consumer.onNetworkLocationConsumed(data);
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", ex);
                    }
                }
            }            
        }
    }
    
    /**
     * Unlike LocationDataService, it reads each field directly instead of through a local copy;
     * once they are nulled, update and finish skip their work.
     */
    @Override protected void onRelease()
    {
        if (this.locationListeners != null)
        {
            this.locationListeners.clear();
            this.locationListeners = null;
        }
        if (this.stateListeners != null)
        {
            this.stateListeners.clear();
            this.stateListeners = null;
        }
        if (this.timeoutListeners != null)
        {
            this.timeoutListeners.clear();
            this.timeoutListeners = null;
        }
        if (this.dataConsumers != null)
        {
            this.dataConsumers.clear();
            this.dataConsumers = null;
        }
        this.timeoutTask = null;
        if (this.timeoutThreadPool != null)
        {
            this.timeoutThreadPool.release();
            this.timeoutThreadPool = null;
        }
        this.wakeLock = null;
    }
    
    @Override public final void update(Map params)
    {
        WakeLockDataService wakeLock = this.wakeLock;
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        java.lang.Runnable timeoutTask = this.timeoutTask;
        Queue stateListeners = this.stateListeners; 
        // All four fields must be non-null, so a released service never starts a session.
        if (wakeLock != null 
            && timeoutThreadPool != null 
            && timeoutTask != null
            && stateListeners != null)
        {
            // Taken before onUpdate; finish releases it under the same tag.
            wakeLock.acquire("NetworkLocationDataService");

            onUpdate(params);

            // Resumed first because finish suspends the pool at the end of each session.
            timeoutThreadPool.resume();
            // 45 * 1000 = 45000 ms, shorter than the 60000 ms used by LocationDataService.
            timeoutThreadPool.enqueueDelayed(timeoutTask, 45 * ONE_SECOND);

            synchronized (stateListeners)
            {
                for (Object peek : stateListeners)
                {
                    try
                    {
                        NetworkStateListener listener = (NetworkStateListener) peek;
                        listener.onNetworkActiveChanged(true);
                    } 
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", ex);
                    }
                }
            }            
        }
    }

    /**
     * params may be null when called from removeLocationListener; onFinish runs before the pool is
     * suspended and listeners are cleared.
     */
    @Override public final void finish(Map params)
    {
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        Queue locationListeners = this.locationListeners;
        Queue stateListeners = this.stateListeners;
        WakeLockDataService wakeLock = this.wakeLock;
        if (timeoutThreadPool != null 
            && locationListeners != null 
            && stateListeners != null
            && wakeLock != null )
        {
            onFinish(params);
            
            timeoutThreadPool.suspend();
            // Emptying the queue makes the next addLocationListener call refresh again.
            locationListeners.clear();
            synchronized (stateListeners)
            {
                for (Object peek : stateListeners)
                {
                    try
                    {
                        NetworkStateListener listener = (NetworkStateListener)peek;
                        listener.onNetworkActiveChanged(false);            
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", ex);
                    }
                }
            }
            // Same tag as the acquire in update.
            wakeLock.release("NetworkLocationDataService");
        }
    }
   
    /**
     * Milliseconds in a second, the unit for the delays passed to enqueueDelayed.
     */
    private static final long ONE_SECOND = 1000;
}
