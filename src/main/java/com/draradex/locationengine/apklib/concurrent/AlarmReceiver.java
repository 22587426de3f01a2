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

                    // runs the first queued task that was not canceled
                    while (iterator.hasNext()) {
                        QueuedTask queuedTask = (QueuedTask) iterator.next();
                        // Each broadcast removes entries up to and including one runnable task,
                        // discarding canceled ones before it. At most one task runs per alarm.
                        iterator.remove();

                        if (queuedTask.state != QueuedTask.CANCELED) {
                            queuedTask.runnable.run();
                            break;
                        }
                    }
                }
            } finally {
                keyedLock.release(action);
            }
        }

    }

}
