/*
 * Supplies the concurrency manager's pools on Android. Immediate pools run on a HandlerTaskRunner
 * and delayed pools on an AlarmTaskRunner. The three mock sensor pools are the exception and fall
 * back to the superclass's delayed pool. Without a context, both factory methods return null.
 */
package com.draradex.locationengine.apklib.concurrent;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.concurrent.TaskPool;
import com.draradex.locationengine.lib.util.TimeUtil;

public final class DefaultThreadPoolFactory extends ConcurrencyManager {

    Context context;

    public DefaultThreadPoolFactory(Context context) {
        this.context = context;
    }

    @Override
    protected final TaskPool createPool(String name) {
        TaskPool taskPool = null;

        Context context = this.context;

        if (context != null) {
            HandlerTaskRunner handlerTaskRunner;

            // Only the activity recognition pool gets its own started HandlerThread, named with
            // the current time appended; every other pool binds to the calling thread's looper.
            if ("ActivityRecognitionHandler".equals(name)) {
                HandlerThread handlerThread = new HandlerThread("activityRecognitionHandlerThread" + TimeUtil.currentTime());
                handlerThread.start();
                handlerTaskRunner = new HandlerTaskRunner(context, handlerThread.getLooper(), name);
            } else {
                handlerTaskRunner = new HandlerTaskRunner(context, name);
            }

            taskPool = new TaskPool(name, handlerTaskRunner);
        }

        return taskPool;
    }

    @Override
    protected final ScheduledTaskPool createDelayedPool(String name) {
        ScheduledTaskPool delayedTaskPool;

        Context context = this.context;

        if (context != null) {
            if ("mockAccelThreadPool".equals(name) || "mockGyroThreadPool".equals(name) || "mockPressureThreadPool".equals(name)) {
                delayedTaskPool = super.createDelayedPool(name);
            } else {
                // Each delayed pool gets its own alarm action built from its name; the name
                // geofencerUpdateThreadPool yields the action that AlarmTaskRunner caps at 15
                // seconds on API 21 and 22.
                AlarmTaskRunner alarmTaskRunner = new AlarmTaskRunner(context, "com.draradex.locationengine.apklib.concurrent.DefaultDurableThreadPoolFactory.intent.action." + name + "RunnerService");
                delayedTaskPool = new ScheduledTaskPool(name, alarmTaskRunner);
            }
        } else {
            delayedTaskPool = null;
        }

        return delayedTaskPool;
    }

}
