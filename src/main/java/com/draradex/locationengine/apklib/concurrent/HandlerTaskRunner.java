package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.concurrent.TaskExecutor;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a Handler looper and holds a lock keyed by the runner name from submit until the
 * task has run or is canceled.
 */
public final class HandlerTaskRunner implements TaskExecutor {

    String name;
    Context context;
    MessageHandler handler;

    WakeLockDataService keyedLock;

    /** Tasks submitted and not yet run or canceled; release gives back the lock each one holds. */
    AtomicInteger queued = new AtomicInteger();

    public HandlerTaskRunner(Context context, String name) {
        this(context, Looper.myLooper(), name);
    }

    public HandlerTaskRunner(Context context, Looper looper, String name) {
        this.context = context;
        this.name = name;
        this.handler = new MessageHandler(this, looper);
        this.keyedLock = WakeLockDataService.getInstance();
    }

    @Override
    public final Object submit(Runnable runnable) {
        Object result = null;

        WakeLockDataService keyedLock = this.keyedLock;
        String name = this.name;
        MessageHandler handler = this.handler;

        if (keyedLock != null && name != null && handler != null) {
            // One acquire per task. MessageHandler, cancel or release gives it back, so each submit
            // is paired with one of them.
            keyedLock.acquire(name);
            queued.incrementAndGet();

            Message message = Message.obtain();
            // The runnable's hash code is both the message id and the returned token.
            // cancel(token) removes every queued message with that id.
            message.what = runnable.hashCode();
            message.obj = runnable;
            handler.sendMessage(message);

            result = message.what;
        }

        return result;
    }

    @Override
    public final void release() {
        String name = this.name;
        WakeLockDataService keyedLock = this.keyedLock;
        this.context = null;

        this.name = null;

        MessageHandler h = this.handler;
        if (h != null) {
            // Queued messages are discarded, each giving back its lock, and the owner link is
            // cut, so a message dispatched afterwards runs nothing.
            h.removeCallbacksAndMessages(null);
            for (int i = queued.getAndSet(0); i > 0 && keyedLock != null; i--)
                keyedLock.release(name);
            h.owner = null;
            this.handler = null;
        }

        this.keyedLock = null;
    }

    @Override
    public final void cancel(Object token) {
        MessageHandler handler = this.handler;
        WakeLockDataService keyedLock = this.keyedLock;
        String name = this.name;

        if (handler != null && keyedLock != null && name != null) {
            // The token must be the Integer returned by submit. The lock is released only when a
            // queued message was removed.
            int what = (Integer) token;

            if (handler.hasMessages(what)) {
                handler.removeMessages(what);
                queued.decrementAndGet();
                keyedLock.release(name);
            }
        }
    }

}
