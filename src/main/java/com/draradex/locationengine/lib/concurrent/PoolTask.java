/*
 * Wraps one submitted Runnable for TaskPool. The pool records the wrapper in its tasks map under
 * key, and run executes the Runnable only if it can remove that key. Because cancelAll clears the
 * map, a task that is already queued then does nothing when it runs. After a successful run the
 * wrapper puts itself on the pool's recycled queue for reuse.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Releasable;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Map;
import java.util.Queue;

final class PoolTask implements Releasable, Runnable {
    /**
     * Set from hashCode(), which this class does not override, so it is the object's identity
     * hash.
     */
    int key;
    Runnable runnable;
    /**
     * The value the backend's submit or schedule returned; TaskPool passes it to cancel.
     */
    Object token;
    /**
     * submitTime and delay are set only by ScheduledTaskPool.enqueueDelayed.
     */
    long submitTime;
    long delay;
    TaskPool pool;

    PoolTask(TaskPool paramTaskPool) {
        this.pool = paramTaskPool;
    }

    public final void release() {
        this.pool = null;
        this.runnable = null;
        this.token = null;
    }

    public final void run() {
        Queue localQueue = null;
        TaskPool localTaskPool = this.pool;
        Runnable localRunnable = this.runnable;
        Map localMap = null;
        if (localTaskPool != null) {
            localMap = localTaskPool.tasks;
        }
        if ((localTaskPool != null) && (localRunnable != null) && (localMap != null)) {
            try {
                // Only run if the task was not cancelled in the meantime
                if (localMap.remove(Integer.valueOf(this.key)) != null) {
                    localRunnable.run();
                    // Re-read after the runnable, since the pool may have been released while it
                    // ran; release clears recycled, so in that case the task is not reused.
                    TaskPool localCurrentPool = this.pool;
                    if (localCurrentPool != null) {
                        localQueue = localCurrentPool.recycled;
                    }
                    if (localQueue != null) {
                        this.runnable = null;
                        this.token = null;
                        localQueue.add(this);
                    }
                }
            } catch (Exception e) {
                // Only Exception is caught here, and a task that threw is not recycled; Errors
                // from the runnable propagate.
                e.printStackTrace();
                ErrorLogger.logError("DurableThreadPool", e);
            }
        } else {
            if (localTaskPool != null) {
                new StringBuilder("runnable=").append(this.key).append("|threadPool=").append(localTaskPool.name);
            } else {
                new StringBuilder("runnable=").append(this.key).append("|threadPool=null");
            }
            if (localRunnable == null) {
                new StringBuilder("runnable=").append(this.key).append("|runnable=null");
            }
            if (localMap == null) {
                new StringBuilder("runnable=").append(this.key).append("|pending=null");
            }
        }
    }
}
