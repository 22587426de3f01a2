/*
 * TaskPool whose tasks run after a delay. enqueueDelayed reuses or creates a wrapper, registers it
 * and hands it over as TaskPool.submit does, but through the backend's schedule. submitDelayed
 * first cancels everything pending, so only the newest task remains. Both methods lock this pool,
 * the same monitor TaskPool.submit uses.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduledTaskPool extends TaskPool {
    public ScheduledTaskPool(String paramString, DelayedTaskExecutor paramDelayedThreadExecutor) {
        super(paramString, paramDelayedThreadExecutor);
    }

    public final synchronized void enqueueDelayed(Runnable paramRunnable, long paramLong) {
        PoolTask localPoolTask = null;
        Object localObject1 = this.suspendState;
        Queue localQueue = this.recycled;
        Map localMap = this.tasks;
        TaskExecutor localTaskExecutor = this.scheduler;
        if ((localObject1 != null) && (localQueue != null) && (localMap != null) && (localTaskExecutor != null)) {
            if (((AtomicInteger) localObject1).get() == 0) {
                if (localQueue.peek() != null) {
                    localPoolTask = (PoolTask) localQueue.remove();
                    // A recycled wrapper whose pool link was cleared by release is discarded
                    // rather than reused.
                    if (localPoolTask.pool == null) {
                        localPoolTask = null;
                    }
                }

                if (localPoolTask == null) {
                    localPoolTask = new PoolTask(this);
                }
                localObject1 = localPoolTask;
                int i = localPoolTask.hashCode();
                // Registered before scheduling, so PoolTask.run finds its key even when a zero
                // delay fires the task before schedule returns.
                localMap.put(Integer.valueOf(i), localPoolTask);
                localPoolTask.key = i;
                localPoolTask.runnable = paramRunnable;
                localPoolTask.submitTime = TimeUtil.currentTime();
                // The delay after TimeUtil.convertTime, the same value the executor uses as
                // milliseconds.
                localPoolTask.delay = TimeUtil.convertTime(paramLong);
                // The raw delay is passed because ScheduledThreadExecutor applies
                // TimeUtil.convertTime itself; the cast holds because the constructor accepts only
                // a DelayedTaskExecutor.
                localPoolTask.token = ((DelayedTaskExecutor) localTaskExecutor).schedule((Runnable) localObject1, paramLong);
            } else {
                new StringBuilder("[").append(this.name).append("]suspended!!!");
            }
        }
    }

    public final synchronized void submitDelayed(Runnable paramRunnable, long paramLong) {
        // This also cancels tasks queued through plain submit on this pool, not only delayed ones.
        cancelAll();
        enqueueDelayed(paramRunnable, paramLong);
    }
}
