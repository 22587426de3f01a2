package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Releasable;

/**
 * Backend that runs tasks. submit returns a token, and cancel takes that token to cancel the
 * task.
 */
public interface TaskExecutor extends Releasable {
    void cancel(Object paramObject);

    Object submit(Runnable paramRunnable);
}
