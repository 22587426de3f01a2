package com.draradex.locationengine.lib.concurrent;

/**
 * TaskExecutor that can also run a task after a delay. The returned token works with cancel.
 */
public abstract interface DelayedTaskExecutor extends TaskExecutor {
  public abstract Object schedule(Runnable paramRunnable, long paramLong);
}
