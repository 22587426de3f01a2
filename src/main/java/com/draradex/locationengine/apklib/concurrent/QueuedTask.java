/*
 * Queue entry for AlarmTaskRunner; any state other than CANCELED lets it run.
 */
package com.draradex.locationengine.apklib.concurrent;

final class QueuedTask {

    static final int CANCELED = 1;

    Runnable runnable;
    int state;
}
