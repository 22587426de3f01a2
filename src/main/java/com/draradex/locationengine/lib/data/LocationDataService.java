/*
 * Base for the main location source, covering one session from update to finish over four listener
 * queues. update takes the wake lock, starts the subclass through onUpdate, arms a 60 second
 * timeout and tells state listeners the session is active. Each broadcastLocation cancels that
 * timeout and passes the position to broadcast listeners, then to data consumers. Adding the first
 * listener calls refresh, and removing the last one, directly or through the timeout task, ends
 * the session through finish, which releases the wake lock. After onRelease the queue and pool
 * fields are null and the listener, broadcast, update and finish methods return without effect.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockLocationDataService;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import com.draradex.locationengine.lib.util.TimeUtil;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LocationDataService extends MapCallback
{
    /**
     * Each add or remove synchronizes on this queue, and whether it is empty decides when a
     * session begins or ends.
     */
    Queue broadcastListeners;
    /**
     * Public, so other code can register listeners directly; update and finish cast every element
     * to ActiveStateListener inside the try block, so an element of another type is logged and
     * skipped.
     */
    public Queue stateListeners;
    Queue timeoutListeners;
    /**
     * Public like stateListeners; broadcastLocation casts every element to LocationDataConsumer
     * and calls them only after all broadcast listeners.
     */
    public Queue dataConsumers;
    /**
     * Holds the pending timeout: update resumes it and enqueues the task, broadcastLocation
     * cancels it, finish suspends it and onRelease releases it.
     */
    ScheduledTaskPool timeoutThreadPool;
    Runnable timeoutTask;
    WakeLockDataService wakeLock;
    /**
     * Time taken in update, after onUpdate returns, and used as the base for timeToFirstFix.
     */
    long startTimeMillis;
    /**
     * Milliseconds from the session start to its first broadcast; -1 means no fix yet, so a start
     * at 10000 with a first fix at 12500 stores 2500.
     */
    long timeToFirstFix;

    protected LocationDataService()
    {
        super();
        
        this.broadcastListeners = new ConcurrentLinkedQueue();
        this.stateListeners = new ConcurrentLinkedQueue();
        this.timeoutListeners = new ConcurrentLinkedQueue();
        this.dataConsumers = new ConcurrentLinkedQueue();
        
        this.timeoutThreadPool = ConcurrencyManager.getInstance().getDelayedPool("locationUpdateTimeoutThreadPool");
        // One task object serves every session and keeps a reference back to this service.
        this.timeoutTask = new LocationUpdateTimeoutTask(this);
        
        this.wakeLock = WakeLockDataService.getInstance();
    }
    
    public static LocationDataService getInstance()
    {
        // Returns the stored instance; with none stored it builds and stores a
        // MockLocationDataService only when SimulationConfig.mockEnabled is set, otherwise it
        // returns null.
        LocationDataService result = null;
        
        if (instance != null)
        {
             result = instance;
        }
        else if (SimulationConfig.mockEnabled)
        {
            instance = result = new MockLocationDataService();
        }
        
        return result;
    }
    /**
     * Public and writable; whatever is stored here is returned by getInstance ahead of any mock.
     */
    public static LocationDataService instance;
    
    public final void addListener(LocationDataListener listener)
    {
        Queue broadcastListeners = this.broadcastListeners;
        if (broadcastListeners != null)
        {
            synchronized (broadcastListeners)
            {
                // refresh runs only when the listener was newly added and now sits at the head of
                // the queue, which for an appending add means it is the first listener.
                if (IdentityCollections.addIfAbsent(broadcastListeners, listener)
                    && broadcastListeners.peek() == listener)
                {
                    refresh();
                }
            }
        }
    }
    
    public final void removeListener(LocationDataListener listener)
    {
        Queue broadcastListeners = this.broadcastListeners;
        if (broadcastListeners != null)
        {
            synchronized (broadcastListeners)
            {
                // finish(null) runs only when this call removed the listener and left the queue
                // empty; a listener that was not present changes nothing.
                if (IdentityCollections.removeByIdentity(broadcastListeners, listener) 
                    && broadcastListeners.peek() == null)
                {
                    finish(null);
                }
            }
        }
    }
    
    public final void addTimeoutListener(LocationUpdateTimeoutListener listener)
    {
        Queue timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null)
        {
            synchronized (timeoutListeners)
            {
                // Duplicates are ignored, and timeout listeners never start or end a session.
                IdentityCollections.addIfAbsent(timeoutListeners, listener);
            }
        }
    }
    
    public final void removeTimeoutListener(LocationUpdateTimeoutListener listener)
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
    
    public final void broadcastLocation(Position data)
    {
        // debug message is built but not logged
        new StringBuilder("broadcasting location data=").append(data.x).append(",").append(data.y);
        
        // Fields are read once into locals so every later check and use sees the same references
        // even if onRelease nulls the fields meanwhile.
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        Queue broadcastListeners = this.broadcastListeners;
        Queue dataConsumers = this.dataConsumers;
        if (timeoutThreadPool != null && broadcastListeners != null && dataConsumers != null)
        {
            // Only the first broadcast after update records the fix time, because update resets
            // the field to -1.
            if (this.timeToFirstFix == -1)
            {
                this.timeToFirstFix = TimeUtil.currentTime() - this.startTimeMillis;
            }
            // Cancels the timeout armed by update; nothing here re-arms it, so the timeout only
            // limits the wait for a session's first position.
            timeoutThreadPool.cancelAll();
            // Listeners run while this queue's lock is held; the lock is reentrant, so a listener
            // calling removeListener on the same thread does not block.
            synchronized (broadcastListeners)
            {
                for (Object peek : broadcastListeners)
                {
                    try
                    {
                        LocationDataListener listener = (LocationDataListener)peek;
                        new StringBuilder("broadcasting to ").append(listener.getClass().getName());
                        listener.onLocationBroadcast(data);
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationDataService", ex);
                    }
                }
            }
            synchronized (dataConsumers)
            {
                for (Object peek : dataConsumers)
                {
                    try
                    {
                        LocationDataConsumer consumer = (LocationDataConsumer)peek;
                        consumer.onLocationConsumed(data);
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationDataService", ex);
                    }
                }
            }            
        }
    }
    
    public abstract boolean handleState(int previous);
    
    /**
     * Nulls every field that update and finish check, so both skip their work afterwards; the
     * timeout pool is released instead of suspended.
     */
    @Override protected void onRelease()
    {
        Queue broadcastListeners = this.broadcastListeners;
        if (broadcastListeners != null)
        {
            broadcastListeners.clear();
            this.broadcastListeners = null;
        }
        Queue stateListeners = this.stateListeners;
        if (stateListeners != null)
        {
            stateListeners.clear();
            this.stateListeners = null;
        }
        Queue timeoutListeners = this.timeoutListeners;
        if (timeoutListeners != null)
        {
            timeoutListeners.clear();
            this.timeoutListeners = null;
        }        
        Queue dataConsumers = this.dataConsumers;
        if (dataConsumers != null)
        {
            dataConsumers.clear();
            this.dataConsumers = null;
        } 
        this.timeoutTask = null;
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        if (timeoutThreadPool != null)
        {
            timeoutThreadPool.release();
            this.timeoutThreadPool = null;
        }
        this.wakeLock = null;
    }
    
    @Override public final void update(Map params)
    {
        // All four fields must be non-null, so a released service never starts a session.
        WakeLockDataService wakeLock = this.wakeLock;
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        Runnable timeoutTask = this.timeoutTask;
        Queue stateListeners = this.stateListeners;
        if (wakeLock != null 
            && timeoutThreadPool != null 
            && timeoutTask != null
            && stateListeners != null)
        {
            // The wake lock is taken before onUpdate so the device stays awake while the subclass
            // starts; finish releases it under the same tag.
            wakeLock.acquire("LocationDataService");
            
            onUpdate(params);
            
            this.startTimeMillis = TimeUtil.currentTime();
            // Resetting to -1 lets the next broadcast measure the first-fix time for this session.
            this.timeToFirstFix = -1;
            // Resumed before the enqueue because finish suspends the pool at the end of each
            // session.
            timeoutThreadPool.resume();
            // 60 * 1000 = 60000 ms for a first position to arrive before the timeout task runs.
            timeoutThreadPool.enqueueDelayed(timeoutTask, 60 * ONE_SECOND);

            synchronized (stateListeners)
            {
                for (Object peek : stateListeners)
                {
                    try
                    {
                        ActiveStateListener listener = (ActiveStateListener)peek;
                        listener.onActiveChanged(true);            
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationDataService", ex);
                    }
                }
            }            
        }
    }

    /**
     * params may be null, as removeListener passes null; onFinish runs first, and only then do the
     * timeout pool, listeners and wake lock shut down.
     */
    @Override public final void finish(Map params)
    {
        ScheduledTaskPool timeoutThreadPool = this.timeoutThreadPool;
        Queue broadcastListeners = this.broadcastListeners;
        Queue stateListeners = this.stateListeners;
        WakeLockDataService wakeLock = this.wakeLock;
        if (timeoutThreadPool != null 
            && broadcastListeners != null 
            && stateListeners != null
            && wakeLock != null)
        {
            onFinish(params);
            
            timeoutThreadPool.suspend();
            // Emptying the queue means the next addListener finds it empty and calls refresh
            // again.
            broadcastListeners.clear();
            synchronized (stateListeners)
            {
                for (Object peek : stateListeners)
                {
                    try
                    {
                        ActiveStateListener listener = (ActiveStateListener)peek;
                        listener.onActiveChanged(false);            
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationDataService", ex);
                    }
                }
            }
            // Same tag as the acquire in update.
            wakeLock.release("LocationDataService");
        }
    }
    
    /**
     * Milliseconds in a second, the unit for the delays passed to enqueueDelayed.
     */
    private static final long ONE_SECOND = 1000;
}
