/*
 * Reference-counts named holds and drives the service lifecycle from them. acquire adds one hold
 * for a tag and calls refresh when the first tag appears. release removes one hold and, when the
 * last tag is gone, calls finish, which clears the counts, runs onFinish and walks pendingEvents.
 * update runs onUpdate and then walks pendingEvents. getInstance returns the stored instance or,
 * in mock mode, creates and stores a mock one.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockWakeLockDataService;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *
 * holdCounts is a map of String tag -> int count[] (array of one int)
 *
 */
public abstract class WakeLockDataService extends MapCallback {

    public static WakeLockDataService instance;

    /**
     * Each value is a one-element int array, so a count can be changed in place without putting
     * the entry again.
     */
    Map holdCounts = new ConcurrentHashMap();
    Queue pendingEvents = new ConcurrentLinkedQueue();

    /**
     * Returns null when no instance is stored and mock mode is off.
     */
    public static WakeLockDataService getInstance() {

        WakeLockDataService instance;

        if (null != WakeLockDataService.instance) {
            instance = WakeLockDataService.instance;
        }
        else if (SimulationConfig.mockEnabled) {
            instance = new MockWakeLockDataService();
            WakeLockDataService.instance = instance;
        }
        else {
            instance = null;
        }

        return instance;

    }

    /**
     * Nulls both collections, after which acquire, release, update and finish all return without
     * any effect.
     */
    @Override
    protected void onRelease() {

        Map holdCounts;

        if (null != (holdCounts = this.holdCounts)) {

            holdCounts.clear();

            this.holdCounts = null;

        }

        Queue pendingEvents;

        if (null != (pendingEvents = this.pendingEvents)) {

            pendingEvents.clear();

            this.pendingEvents = null;

        }

    }

    // event callback

    @Override
    public final void update(final Map args) {

        Queue pendingEvents = this.pendingEvents;

        // onUpdate runs only while pendingEvents exists.
        if (null != pendingEvents){

            onUpdate(args);

            synchronized (pendingEvents) {

                Iterator pendingEventsIter = pendingEvents.iterator();
                while (pendingEventsIter.hasNext()) {

                    // If one element throws, the exception is printed and logged and the walk
                    // continues.
                    try {

                        pendingEventsIter.next();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("WakeLockDataService", e);
                    }

                }

            }

        }

    }

    @Override
    public final void finish(final Map args) {

        Map holdCounts = this.holdCounts;
        Queue pendingEvents = this.pendingEvents;

        // Counts are cleared before onFinish runs, so it sees no holds recorded. When release
        // calls finish, the map's lock is held through onFinish.
        if (null != holdCounts && null != pendingEvents) {

            holdCounts.clear();
            onFinish(args);

            synchronized (pendingEvents) {

                Iterator pendingEventsIter = pendingEvents.iterator();
                while (pendingEventsIter.hasNext()) {

                    try {

                        pendingEventsIter.next();

                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logError("WakeLockDataService", e);
                    }

                }

            }

        }

    }

    // simple acquire() / release() interface.
    public final void release(final String id) {

        // An unknown id changes no count, but finish still runs when no holds remain, so each
        // release on an empty map calls finish again.
        Map holdCounts = this.holdCounts;
        if (null != holdCounts){

            final Set tags = holdCounts.keySet();
            synchronized (holdCounts) {

                Iterator tagsIter = tags.iterator();
                while (tagsIter.hasNext()) {

                    final String tag = (String) tagsIter.next();

                    if (!tag.equals(id)) continue;

                    final int[] count = (int[]) holdCounts.get(tag);
                    // The count is floored at zero. Example: two acquires of "x" give 2; the first
                    // release leaves 1, and the second reaches 0, removes the tag and, if it was
                    // the only tag, calls finish(null).
                    count[0] = Math.max(count[0] - 1, 0);

                    if (0 == count[0]) {
                        tagsIter.remove();
                        break;
                    }

                }

                // are there any more holds?
                if (0 == holdCounts.size()) {
                    finish(null);
                }

            }

        }

    }

    public final void acquire(final String id) {

        Map holdCounts = this.holdCounts;
        if (null != holdCounts){

            // is there an existing hold?
            final Set tags = holdCounts.keySet();
            synchronized (holdCounts) {

                Iterator tagsIter = tags.iterator();
                // The key set is scanned with equals instead of looked up with get; holding the
                // map's lock makes the check and the put one step for callers that also lock it.
                while (tagsIter.hasNext()) {
                    final String tag = (String) tagsIter.next();
                    if (!tag.equals(id)) continue;
                    final int[] count = (int[]) holdCounts.get(tag);
                    count[0]++;
                    return;
                }

                // it's a new hold
                holdCounts.put(id, new int[] { 1 });

                // is this the first?
                if (1 == holdCounts.size()) {

                    // should we listen for events now?
                    refresh();

                }

            }

        }

    }

}
