/*
 * Delayed backend over a one-thread ScheduledThreadPoolExecutor. Tasks run one at a time, and
 * schedule and submit return the Future as the cancel token. After release both return null.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScheduledThreadExecutor implements DelayedTaskExecutor {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public final Object schedule(Runnable paramRunnable, long paramLong) {
        ScheduledThreadPoolExecutor localScheduledThreadPoolExecutor = this.executor;
        // The delay passes through TimeUtil.convertTime and the result is read as milliseconds.
        if (localScheduledThreadPoolExecutor != null)
            return localScheduledThreadPoolExecutor.schedule(paramRunnable, TimeUtil.convertTime(paramLong), TimeUnit.MILLISECONDS);

        return null;
    }

    /**
     * cancel(false) does not interrupt a task that has already started; the token must be a Future
     * from this executor.
     */
    public final void cancel(Object paramObject) {
        ((Future) paramObject).cancel(false);
    }

    public final void release() {
        ScheduledThreadPoolExecutor localScheduledThreadPoolExecutor = this.executor;
        if (localScheduledThreadPoolExecutor != null) {
            // shutdown refuses new tasks, but by default ScheduledThreadPoolExecutor still runs
            // tasks already queued, delayed ones included.
            localScheduledThreadPoolExecutor.shutdown();
            this.executor = null;
        }
    }

    public final Object submit(Runnable paramRunnable) {
        ScheduledThreadPoolExecutor localScheduledThreadPoolExecutor = this.executor;
        if (localScheduledThreadPoolExecutor != null)
            return localScheduledThreadPoolExecutor.submit(paramRunnable);

        return null;
    }
}
