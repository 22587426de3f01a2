/*
 * Keeps one process-wide registry of named task pools. getPool hands out pools that run tasks at
 * once and getDelayedPool hands out pools that run them after a delay. Each pool is created on the
 * first request for its name and then shared by every caller using that name. Lookups scan each
 * map while holding a lock on that map, so two threads asking for the same new name get one pool.
 */
package com.draradex.locationengine.lib.concurrent;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrencyManager {
    public static ConcurrencyManager instance;
    Map pools = new ConcurrentHashMap();
    Map delayedPools = new ConcurrentHashMap();

    /**
     * Synchronized, so concurrent first calls still create a single manager; later calls return
     * the stored one.
     */
    public static synchronized ConcurrencyManager getInstance() {
        ConcurrencyManager localConcurrencyManager;
        if (instance != null) {
            localConcurrencyManager = instance;
        } else {
            localConcurrencyManager = new ConcurrencyManager();
            instance = localConcurrencyManager;
        }
        return localConcurrencyManager;
    }

    /**
     * Each pool gets its own single-thread backend, so its tasks run one at a time in submission
     * order. A subclass can override this and createDelayedPool to supply other pools.
     */
    protected TaskPool createPool(String paramString) {
        return new TaskPool(paramString, new SingleThreadExecutor());
    }

    protected ScheduledTaskPool createDelayedPool(String paramString) {
        return new ScheduledTaskPool(paramString, new ScheduledThreadExecutor());
    }

    public final TaskPool getPool(String paramString) {
        Map localMap = this.pools;
        if (localMap != null) {
            Set localSet = localMap.keySet();
            synchronized (localMap) {
                TaskPool localThreadPool;
                Iterator localIterator = localSet.iterator();
                while (localIterator.hasNext()) {
                    String str = (String) localIterator.next();
                    // A null name throws here, or at the put below when the map is empty, since
                    // ConcurrentHashMap rejects null keys.
                    if (!paramString.equals(str)) {
                        continue;
                    }
                    localThreadPool = (TaskPool) localMap.get(str);
                    // TaskPool.release sets name to null, so a released pool fails this test and
                    // the put below replaces it. Example: getPool("gps") twice returns one pool;
                    // after that pool is released, a third call stores and returns a new one.
                    if ((localThreadPool != null) && (localThreadPool.name != null)) {
                        return localThreadPool;
                    }
                    break;
                }
                localThreadPool = createPool(paramString);
                localMap.put(paramString, localThreadPool);
                return localThreadPool;
            }
        }
        return null;
    }

    /**
     * Same lookup as getPool, for delayed pools. Here too the new pool is created and stored inside
     * the synchronized block.
     */
    public final ScheduledTaskPool getDelayedPool(String paramString) {
        Map localMap = this.delayedPools;
        ScheduledTaskPool localThreadPool;
        if (localMap != null) {
            Set localSet = localMap.keySet();
            synchronized (localMap) {
                Iterator localIterator = localSet.iterator();
                while (localIterator.hasNext()) {
                    String str = (String) localIterator.next();
                    if (!paramString.equals(str)) {
                        continue;
                    }
                    localThreadPool = (ScheduledTaskPool) localMap.get(str);
                    if ((localThreadPool != null) && (localThreadPool.name != null)) {
                        return localThreadPool;
                    }
                    break;
                }
                localThreadPool = createDelayedPool(paramString);
                localMap.put(paramString, localThreadPool);
            }
        } else {
            localThreadPool = null;
        }
        return localThreadPool;
    }
}
