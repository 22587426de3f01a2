package com.draradex.locationengine.apklib.concurrent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Iterator;
import java.util.Queue;

final class AlarmReceiver extends BroadcastReceiver {

    AlarmTaskRunner runner;

    AlarmReceiver(AlarmTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        new StringBuilder().append("onReceive:").append(intent.getAction());

        AlarmTaskRunner runner = this.runner;

        WakeLockDataService keyedLock = (runner != null) ? runner.keyedLock : null;
        String action = (runner != null) ? runner.action : null;
        Queue pendingTasks = (runner != null) ? runner.pendingTasks : null;

        // After release the runner link is null, so late broadcasts do nothing.
        if (runner != null && keyedLock != null && action != null && pendingTasks != null) {
            // The lock keyed by the action is held while the task runs and is released even if the
            // task throws.
            keyedLock.acquire(action);

            try {
                synchronized (pendingTasks) {
                    Iterator iterator = pendingTasks.iterator();

                    // runs every task queued when the alarm fired that was not canceled
                    for (int n = pendingTasks.size(); n > 0 && iterator.hasNext(); n--) {
                        QueuedTask queuedTask = (QueuedTask) iterator.next();
                        // Each broadcast removes the entries queued before it, discarding canceled
                        // ones. A task that a running task queues waits for the alarm it sets.
                        iterator.remove();

                        if (queuedTask.state != QueuedTask.CANCELED) {
                            queuedTask.runnable.run();
                        }
                    }
                }
            } finally {
                keyedLock.release(action);
            }
        }

    }

}
