/*
 * Base for handlers that take (int, Object) messages on a background thread. sendMessage wraps the
 * pair in a pooled Message and submits it to a TaskPool that ConcurrencyManager shares by name,
 * and that pool's thread calls handleMessage. After release, sendMessage, suspend and resume do
 * nothing.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Releasable;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageDispatcher implements Releasable {
    Queue messagePool = new ConcurrentLinkedQueue();
    TaskPool pool;

    public MessageDispatcher(String paramString) {
        // Dispatchers built with the same name share this pool and its single thread.
        this.pool = ConcurrencyManager.getInstance().getPool(paramString);
    }

    public void release() {
        TaskPool localThreadPool = this.pool;
        if (localThreadPool != null) {
            // Because the pool is shared by name, this also shuts it down for any other dispatcher
            // holding it.
            localThreadPool.release();
            this.pool = null;
        }
        Queue localQueue = this.messagePool;
        if (localQueue != null) {
            synchronized (localQueue) {
                Iterator localIterator = localQueue.iterator();
                while (localIterator.hasNext()) {
                    ((Message) localIterator.next()).release();
                    localIterator.remove();
                }
            }
            this.messagePool = null;
        }
    }

    protected abstract void handleMessage(int paramInt, Object paramObject);

    public final void resume() {
        TaskPool localThreadPool = this.pool;
        if (localThreadPool != null) {
            localThreadPool.resume();
        }
    }

    /**
     * Synchronized so that concurrent senders cannot both pass the peek and then race to remove
     * the last pooled message.
     */
    public final synchronized void sendMessage(int paramInt, Object paramObject) {
        Queue localQueue = this.messagePool;
        TaskPool localThreadPool = this.pool;
        if ((localQueue != null) && (localThreadPool != null)) {
            Message localMessage1;
            if (localQueue.peek() != null) {
                localMessage1 = (Message) localQueue.remove();
            } else {
                localMessage1 = new Message(this);
            }
            localMessage1.what = paramInt;
            localMessage1.payload = paramObject;
            // While the pool is suspended, submit drops the task, so this message is neither
            // handled nor returned to messagePool.
            localThreadPool.submit(localMessage1);
        }
    }

    public final void suspend() {
        TaskPool localThreadPool = this.pool;
        if (localThreadPool != null) {
            localThreadPool.suspend();
        }
    }
}
