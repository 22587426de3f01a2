/*
 * Implements the delayed executor on AlarmManager. At construction each runner registers an
 * AlarmReceiver for its action. Each task is queued as a QueuedTask, and one wakeup alarm is
 * re-armed, whose broadcast the receiver turns into runs under the keyed lock. The queue is shared
 * with the receiver, and both it and cancel lock on it. After release, action and the queue are
 * null, so schedule returns null and cancel does nothing.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.lib.concurrent.DelayedTaskExecutor;
import com.draradex.locationengine.lib.data.WakeLockDataService;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs tasks from one exact alarm per action. Tasks queue in order, and each alarm broadcast runs
 * those queued before it that were not canceled.
 */
public final class AlarmTaskRunner implements DelayedTaskExecutor {

    /**
     * Intent action for both the alarm and the receiver filter, and the lock key AlarmReceiver
     * uses; null after release.
     */
    String action;

    Context context;
    AlarmReceiver receiver;
    AlarmManager alarmManager;
    PendingIntent alarmIntent;
    WakeLockDataService keyedLock;

    /**
     * Raw queue of QueuedTask entries in submission order, read by AlarmReceiver through its
     * runner link.
     */
    Queue pendingTasks = new ConcurrentLinkedQueue();

    public AlarmTaskRunner(Context context, String action) {
        this.context = context;
        this.action = action;
        this.receiver = new AlarmReceiver(AlarmTaskRunner.this);
        this.context.registerReceiver(this.receiver, new IntentFilter(action));
        // The request code is the action's hashCode; with FLAG_UPDATE_CURRENT an existing matching
        // PendingIntent is reused and its extras replaced.
        this.alarmIntent = PendingIntent.getBroadcast(this.context, action.hashCode(), new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        this.keyedLock = WakeLockDataService.getInstance();
    }

    @Override
    public final Object submit(Runnable runnable) {
        // A zero delay still goes through the alarm, so the task runs when the receiver gets the
        // broadcast, not inline on the caller's thread.
        return schedule(runnable, 0);
    }

    @Override
    public final Object schedule(Runnable runnableTask, long delayMillis) {
        Object result = null;

        String action = this.action;
        Queue pendingTasks = this.pendingTasks;
        AlarmManager alarmManager = this.alarmManager;
        PendingIntent alarmIntent = this.alarmIntent;

        if (action != null && pendingTasks != null && alarmManager != null && alarmIntent != null) {
            QueuedTask queuedTask = new QueuedTask();
            queuedTask.runnable = runnableTask;
            pendingTasks.add(queuedTask);

            // Only one alarm exists per action. Scheduling A at 1000 ms and then B at 5000 ms
            // leaves one alarm at 5000 ms, and that alarm runs A and B.
            alarmManager.cancel(alarmIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                long delayMillisFinal = delayMillis;

                // geofencer updates on API 21/22 are capped at 15 seconds
                if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && "com.draradex.locationengine.apklib.concurrent.DefaultDurableThreadPoolFactory.intent.action.geofencerUpdateThreadPoolRunnerService".equals(action)) {
                    if (delayMillisFinal > 15000) {
                        delayMillisFinal = 15000;
                    }
                }

                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device; the trigger is now plus the delay.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillisFinal, alarmIntent);
            } else {
                // Before KitKat, set is used, which fires exactly on those versions, and the
                // 15-second cap is not applied.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
            }

            // The token is the runner's single PendingIntent, not the queued task, so it names the
            // alarm rather than one task.
            result = alarmIntent;
        }

        return result;
    }

    @Override
    public final void release() {
        this.action = null;

        AlarmReceiver receiver = this.receiver;

        if (receiver != null) {
            Context context = this.context;

            if (context != null) {
                context.unregisterReceiver(receiver);
            }

            // Cutting the receiver's runner link makes any later broadcast skip the queue.
            receiver.runner = null;
            this.receiver = null;
        }

        PendingIntent alarmIntent = this.alarmIntent;

        if (alarmIntent != null) {
            AlarmManager alarmManager = this.alarmManager;

            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
            }

            this.alarmIntent = null;
        }

        Queue pendingTasks = this.pendingTasks;

        if (pendingTasks != null) {
            pendingTasks.clear();
            this.pendingTasks = null;
        }

        this.keyedLock = null;

        this.context = null;
        this.alarmManager = null;
    }

    @Override
    public final void cancel(Object token) {
        Queue pendingTasks = this.pendingTasks;
        AlarmManager alarmManager = this.alarmManager;
        String action = this.action;

        if (pendingTasks != null && alarmManager != null && action != null) {
            // Locking the queue keeps the marking from interleaving with AlarmReceiver's run loop,
            // which holds the same monitor.
            synchronized (pendingTasks) {
                Iterator iterator = pendingTasks.iterator();

                // marks the first task not yet canceled, dropping canceled ones before it
                while (iterator.hasNext()) {
                    QueuedTask queuedTask = (QueuedTask) iterator.next();

                    if (queuedTask.state != QueuedTask.CANCELED) {
                        queuedTask.state = QueuedTask.CANCELED;
                        break;
                    } else {
                        iterator.remove();
                    }
                }
            }

            // The token is cast to PendingIntent, so it must be a value returned by schedule or
            // submit.
            PendingIntent alarmIntent = (PendingIntent) token;
            alarmManager.cancel(alarmIntent);
        }
    }

}
