/*
 * Base for a battery charging-state source that is kept as a process-wide singleton. update reads
 * the state through the subclass's readBatteryState, hands it to updateState and then calls
 * onUpdate. updateState stores the new state only when it differs from the stored one or nothing
 * is stored yet, and then walks stateListeners under the queue's lock. onRelease drops both stored
 * states and empties and drops the listener queue, after which updateState does nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockEmptyDataService;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BatteryDataService extends MapCallback {

    public static BatteryDataService instance;

    Queue stateListeners = new ConcurrentLinkedQueue();

    Boolean initialState;
    Boolean charging;

    /**
     * Returns the stored instance. If none is stored, it creates and stores a mock only when
     * SimulationConfig.mockEnabled is set; otherwise it returns null and stores nothing.
     */
    public static BatteryDataService getInstance() {

        BatteryDataService instance;

        if (null != BatteryDataService.instance) {
            instance = BatteryDataService.instance;
        }
        else if (SimulationConfig.mockEnabled) {
            instance = new MockEmptyDataService();
            BatteryDataService.instance = instance;
        }
        else {
            instance = null;
        }

        return instance;

    }

    @Override
    protected void onRelease() {

        this.initialState = null;

        this.charging = null;

        Queue stateListeners;

        if (null != (stateListeners = this.stateListeners)) {
            stateListeners.clear();
            this.stateListeners = null;
        }

    }

    protected abstract boolean readBatteryState();

    @Override
    public final void update(final Map args) {

        updateState(readBatteryState());

        onUpdate(args);

    }

    public final void updateState(boolean charging) {

        final Queue stateListeners = this.stateListeners;
        // After onRelease has nulled the queue, the state is no longer tracked either.
        if (null != stateListeners) {

            // if the state is changed send the event
            Boolean previousState = this.charging;
            // Example: with nothing stored, true is stored; a second call with true changes
            // nothing; a later call with false stores false.
            if (null == previousState || previousState.booleanValue() != charging) {

                // we have a new state
                this.charging = charging;

                // broadcast the event
                synchronized (stateListeners) {

                    Iterator stateListenersIter = stateListeners.iterator();
                    while (stateListenersIter.hasNext()) {

                        // If one element throws, the exception is printed and logged and the walk
                        // continues.
                        try {

                            stateListenersIter.next();

                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.logError("BatteryDataService", e);
                        }

                    }

                }

            }

        }

    }

}
