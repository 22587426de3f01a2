/*
 * Immediate backend over one worker thread. Tasks run one at a time in submission order, submit
 * returns the Future as cancel token, and after release submit returns null.
 */
package com.draradex.locationengine.lib.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SingleThreadExecutor implements TaskExecutor {
    ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void cancel(Object paramObject) {
        ((Future) paramObject).cancel(false);
    }

    public final void release() {
        ExecutorService localExecutorService = this.executor;
        if (localExecutorService != null) {
            // shutdown lets queued tasks finish but accepts no new ones.
            localExecutorService.shutdown();
            this.executor = null;
        }
    }

    public final Object submit(Runnable paramRunnable) {
        ExecutorService localExecutorService = this.executor;
        if (localExecutorService != null)
            return localExecutorService.submit(paramRunnable);

        return null;
    }
}
