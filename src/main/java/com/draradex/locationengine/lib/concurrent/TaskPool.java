/*
 * Named queue of Runnables handed to a TaskExecutor backend. submit wraps each Runnable in a
 * PoolTask and records it in tasks before handing it over. Each task removes its own entry when it
 * starts, so tasks holds the ones not yet started, and cancelAll cancels them by clearing it.
 * Finished wrappers come back through recycled and are reused by later submits. suspend drops
 * pending work and makes submit ignore new work until resume; release tears everything down.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Releasable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskPool implements Releasable {
    // 0 = running, 1 = suspended
    AtomicInteger suspendState = new AtomicInteger(0);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps each pending PoolTask's key to the task.
     */
    Map tasks = new ConcurrentHashMap();
    Queue recycled = new ConcurrentLinkedQueue();
    String name;
    TaskExecutor scheduler;

    public TaskPool(String paramString, TaskExecutor paramTaskExecutor) {
        this.name = paramString;
        this.scheduler = paramTaskExecutor;
    }

    public final void cancelAll() {
        Map localMap = this.tasks;
        TaskExecutor localTaskExecutor = this.scheduler;
        if ((localMap != null) && (localTaskExecutor != null)) {
            Collection localCollection = localMap.values();
            synchronized (localMap) {
                Iterator localIterator = localCollection.iterator();
                while (localIterator.hasNext()) {
                    PoolTask localPoolTask = (PoolTask) localIterator.next();
                    Object localObject2 = localPoolTask.token;
                    // The token can still be null if submit has registered the task but not yet
                    // stored the token; releasing the entry below still keeps it from running.
                    if (localObject2 != null) {
                        localTaskExecutor.cancel(localObject2);
                    }
                    // Released as well as cancelled, so if the backend still starts the task,
                    // PoolTask.run finds its pool null and does nothing.
                    localPoolTask.release();
                    new StringBuilder("cancelling[").append(this.name).append("]=").append(localPoolTask.key);
                    localIterator.remove();
                }
            }
        }
    }

    public final void release() {
        // Clearing name first is what makes ConcurrencyManager replace this pool on the next
        // lookup for that name.
        name = null;
        // With suspendState null, submit, enqueueDelayed, suspend and resume do nothing from here
        // on.
        suspendState = null;
        ExecutorService localExecutorService = executor;
        if (localExecutorService != null) {
            localExecutorService.shutdown();
            executor = null;
        }

        Map localMap = tasks;
        if (localMap != null) {
            Collection localCollection = localMap.values();
            synchronized (localMap) {
                Iterator localIterator = localCollection.iterator();
                while (localIterator.hasNext()) {
                    PoolTask localPoolTask = (PoolTask) localIterator.next();
                    Object localObject2 = localPoolTask.token;
                    if (localObject2 != null) {
                        // Pending tasks are cancelled here, before the backend is released below,
                        // so it is left with nothing it should still run.
                        TaskExecutor localTaskExecutor = scheduler;
                        if (localTaskExecutor != null) {
                            localTaskExecutor.cancel(localObject2);
                        }
                    }
                    localPoolTask.release();
                    localIterator.remove();
                }
            }
            tasks = null;
        }

        Queue localQueue = recycled;
        if (localQueue != null) {
            synchronized (localQueue) {
                Iterator localIterator = localQueue.iterator();
                while (localIterator.hasNext()) {
                    ((PoolTask) localIterator.next()).release();
                    localIterator.remove();
                }
            }
            recycled = null;
        }

        TaskExecutor localTaskExecutor = scheduler;
        if (localTaskExecutor != null) {
            localTaskExecutor.release();
            scheduler = null;
        }
    }

    public final void resume() {
        AtomicInteger localAtomicInteger = suspendState;
        // Only a suspended pool is switched back; tasks dropped or cancelled while it was
        // suspended are not restored.
        if (localAtomicInteger != null && localAtomicInteger.get() == 1) {
            localAtomicInteger.set(0);
        }
    }

    /**
     * Synchronized, so the peek and remove on recycled below cannot race another submit for the
     * last wrapper.
     */
    public final synchronized void submit(Runnable paramRunnable) {
        PoolTask localPoolTask = null;
        AtomicInteger localAtomicInteger = this.suspendState;
        Queue localQueue = this.recycled;
        Map localMap = this.tasks;
        TaskExecutor localTaskExecutor = this.scheduler;
        if ((localAtomicInteger != null) && (localQueue != null) && (localMap != null) && (localTaskExecutor != null)) {
            if (localAtomicInteger.get() == 0) {
                if (localQueue.peek() != null) {
                    localPoolTask = (PoolTask) localQueue.remove();
                    if (localPoolTask.pool == null) {
                        localPoolTask = null;
                    }
                }

                if (localPoolTask == null) {
                    localPoolTask = new PoolTask(this);
                }
                int i = localPoolTask.hashCode();
                // Registered before the hand-off; otherwise the backend thread could run the task
                // first, find no key and skip it.
                localMap.put(Integer.valueOf(i), localPoolTask);
                localPoolTask.key = i;
                localPoolTask.runnable = paramRunnable;

                localPoolTask.token = localTaskExecutor.submit(localPoolTask);
            } else {
                new StringBuilder("[").append(name).append("]suspended!!!");
            }
        }
    }

    public final void suspend() {
        AtomicInteger localAtomicInteger = this.suspendState;
        if (localAtomicInteger != null && localAtomicInteger.get() == 0) {
            // Example: with state 0, suspend sets 1 and cancels everything pending; a second
            // suspend sees 1 and does nothing; resume sets 0 again.
            localAtomicInteger.set(1);
            cancelAll();
        }
    }
}
