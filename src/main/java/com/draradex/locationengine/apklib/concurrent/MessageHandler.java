/*
 * Runs each submitted Runnable on its looper for HandlerTaskRunner, lowering the owner's pending
 * count and releasing the keyed lock that submit acquired, even when the task throws.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draradex.locationengine.lib.data.WakeLockDataService;

final class MessageHandler extends Handler {

    HandlerTaskRunner owner;

    MessageHandler(HandlerTaskRunner owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        HandlerTaskRunner owner = this.owner;
        WakeLockDataService keyedLock = (owner != null) ? owner.keyedLock : null;
        String name = (owner != null) ? owner.name : null;

        // Once release has cleared the owner, name or lock, a late message runs nothing and
        // releases nothing.
        if (owner != null && keyedLock != null && name != null) {
            owner.queued.decrementAndGet();
            try {
                Runnable runnable = (Runnable) message.obj;
                runnable.run();
            } finally {
                keyedLock.release(name);
            }
        }
    }

}
