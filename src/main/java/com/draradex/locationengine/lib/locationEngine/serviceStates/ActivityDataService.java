/*
 * Bridges a shared activity data manager to the ActivityDataListener objects in listeners, acting
 * as a ServiceState. Message 2 registers this object in the manager's activity and other-listener
 * queues, and starts a refresh when it heads the activity queue. Each result is passed on to every
 * listener. After a result or a timeout, this object unregisters and queues ActivityTimeoutTask
 * after a 5000L delay, and that task reacquires the wake lock and pauses the state again.
 * onUpdate, onFinish and onRelease resume, suspend and release the delayed pool.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.ActivityResultListener;
import com.draradex.locationengine.lib.data.ActivityUpdateListener;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ActivityDataService extends ServiceState implements ActivityResultListener, ActivityUpdateListener
{
    public static ActivityDataService instance;

    /**
     * Raw queue: each element is cast to ActivityDataListener when results arrive, so any other
     * object raises a ClassCastException that is caught and logged there.
     */
    public Queue listeners = new ConcurrentLinkedQueue();
    ScheduledTaskPool threadPool = ConcurrencyManager.getInstance().getDelayedPool("activityDataUpdateThreadPool");
    Runnable timeoutTask = new ActivityTimeoutTask(this);
    
    /**
     * Data-layer manager taken from its static instance, or created and published there when none
     * exists, so later constructions reuse it.
     */
    com.draradex.locationengine.lib.data.ActivityDataService dataManager;
    WakeLockDataService wakeLock;

    public ActivityDataService()
    {
        com.draradex.locationengine.lib.data.ActivityDataService manager;
        if (com.draradex.locationengine.lib.data.ActivityDataService.instance != null)
        {
            manager = com.draradex.locationengine.lib.data.ActivityDataService.instance;
        }
        else
        {
            manager = new com.draradex.locationengine.lib.data.ActivityDataService();
            com.draradex.locationengine.lib.data.ActivityDataService.instance = manager;
        }

        this.dataManager = manager;
        this.wakeLock = WakeLockDataService.getInstance();
    }

    private void scheduleTimeout()
    {
        ScheduledTaskPool threadPool = this.threadPool;
        Runnable timeoutTask = this.timeoutTask;
        WakeLockDataService wakeLock = this.wakeLock;

        // onRelease nulls these fields, so after release this returns without scheduling anything
        // or releasing the wake lock.
        if (threadPool == null || timeoutTask == null || wakeLock == null)
        {
            return;
        }

        // The wake lock taken in onUpdate is released here, and ActivityTimeoutTask reacquires it
        // when the delay ends.
        threadPool.enqueueDelayed(timeoutTask, 5000L);
        wakeLock.release("LocationEngineActivityService");
    }

    private void unregister()
    {
        com.draradex.locationengine.lib.data.ActivityDataService dataManager = this.dataManager;
        if (dataManager != null)
        {
            // Removal from the other-listener queue is done by identity under the queue's monitor,
            // matching how handleMessage added it.
            dataManager.removeActivityListener(this);
            Queue otherListeners = dataManager.otherListeners;
            if (otherListeners != null)
            {
                synchronized (otherListeners)
                {
                    IdentityCollections.removeByIdentity(otherListeners, this);
                }
            }
        }
    }

    @Override
    protected final void handleMessage(int i, Object runnable)
    {
        switch (i)
        {
            case 2:
                com.draradex.locationengine.lib.data.ActivityDataService dataManager = this.dataManager;
                if (dataManager != null)
                {
                    Queue activityListeners = dataManager.activityListeners;
                    if (activityListeners != null)
                    {
                        synchronized (activityListeners)
                        {
                            // addIfAbsent gates the refresh, so a repeated message 2 for an object
                            // that is already registered does not refresh again.
                            if (IdentityCollections.addIfAbsent(activityListeners, this))
                            {
                                // only the first registered listener starts the updates
                                if (activityListeners.peek() == this) {
                                    dataManager.refresh();
                                }
                            }
                        }
                    }
                    Queue otherListeners = dataManager.otherListeners;
                    if (otherListeners != null)
                    {
                        synchronized (otherListeners)
                        {
                            IdentityCollections.addIfAbsent(otherListeners, this);
                        }
                    }
                }
                break;

            default:
                super.handleMessage(i, runnable);
                break;
        }
    }

    @Override
    protected final void onUpdate(Map metaData)
    {
        WakeLockDataService wakeLock = this.wakeLock;
        ScheduledTaskPool threadPool = this.threadPool;

        if (wakeLock == null || threadPool == null)
        {
            return;
        }

        // The wake lock is held from here until scheduleTimeout or onFinish releases it.
        wakeLock.acquire("LocationEngineActivityService");

        threadPool.resume();

        this.pause();
    }

    @Override
    public final void onActivityResult(TreeSet result)
    {
        Queue listeners = this.listeners;
        if (listeners != null)
        {
            synchronized (listeners)
            {
                for (Object activityDataListener : listeners)
                {
                    // Each listener call is guarded on its own, so one throwing listener neither
                    // stops the others nor skips the unregister and timeout scheduling below.
                    try
                    {
                        ((ActivityDataListener) activityDataListener).onActivities(result);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        ErrorLogger.logError("LocationEngineActivityService", e);
                    }
                }
            }
        }
        // Unregistering before the timeout is scheduled keeps further results from the manager
        // from reaching this object while the delayed task is pending.
        this.unregister();
        this.scheduleTimeout();
    }

    @Override
    public final void onTimeout()
    {
        // A timeout takes the same path as a result, without notifying any listener.
        this.unregister();
        this.scheduleTimeout();
    }

    @Override
    protected final void onFinish(Map metaData)
    {
        Queue listeners = this.listeners;
        ScheduledTaskPool threadPool = this.threadPool;
        WakeLockDataService wakeLock = this.wakeLock;

        if (listeners == null || threadPool == null || wakeLock == null)
        {
            return;
        }

        // Clearing listeners first drops every subscriber before this object detaches from the
        // manager and suspends the pool.
        listeners.clear();

        this.unregister();

        threadPool.suspend();
        wakeLock.release("LocationEngineActivityService");
    }

    @Override
    protected final void onRelease()
    {
        super.onRelease();

        // Nulling these fields makes scheduleTimeout, onUpdate, onFinish and ActivityTimeoutTask
        // return early if any of them runs after release.
        this.dataManager = null;
        if (this.listeners != null)
        {
            this.listeners.clear();
            this.listeners = null;
        }
        this.timeoutTask = null;

        if (this.threadPool != null)
        {
            this.threadPool.release();
            this.threadPool = null;
        }

        this.wakeLock = null;
    }
}
