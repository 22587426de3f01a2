/*
 * Reusable carrier of one (what, payload) pair that a MessageDispatcher submits to its pool. When
 * run it calls the dispatcher's handleMessage and then returns itself to the dispatcher's message
 * pool for the next sendMessage.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.core.Releasable;

import java.util.Queue;

final class Message implements Releasable, Runnable {
    Object payload;
    int what = -1;
    MessageDispatcher owner;

    Message(MessageDispatcher paramMessageDispatcher) {
        this.owner = paramMessageDispatcher;
    }

    // Clears this message and returns it to the owner's pool for reuse.
    private void recycle() {
        Queue localQueue = null;
        MessageDispatcher localMessageDispatcher = this.owner;
        // After the dispatcher is released its messagePool is null, and the message is simply
        // dropped.
        if (localMessageDispatcher != null) {
            localQueue = localMessageDispatcher.messagePool;
        }
        if (localQueue != null) {
            this.what = -1;
            this.payload = null;
            localQueue.add(this);
        }
    }

    public final void release() {
        this.owner = null;
        this.payload = null;
    }

    public final void run() {
        MessageDispatcher localMessageDispatcher = this.owner;
        if (localMessageDispatcher != null) {
            try {
                localMessageDispatcher.handleMessage(this.what, this.payload);
            } finally {
                // Done in finally, so a message whose handler throws is still returned for reuse.
                recycle();
            }
        }
    }
}
