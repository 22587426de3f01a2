/*
 * Base class for the sensor cores: it keeps a name, the owning engine and the current SensorState,
 * and subclasses supply routing. The event start and stop handlers are final no-ops. setState
 * changes nothing once release has cleared state and name, so a released core cannot change phase.
 */
package com.draradex.locationengine.lib.detectionLogic.sensorCore;

import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;

public abstract class SensorCore extends DetectionProcessor {

    String name;
    LocationEngineCore engine;
    SensorState state;

    public SensorCore(String name, LocationEngineCore parent, SensorState state) {
        this.name = name;
        this.engine = parent;
        this.state = state;
    }

    @Override
    public void release() {
        super.release();
        this.name = null;
        this.engine = null;
        this.state = null;
    }

    @Override
    protected final void handleEventStart(DetectionProcessor source, DetectionEvent messageType, Object messageInfo) {
    }

    protected final void setState(SensorState destState) {

        SensorState sourceState = this.state;
        String name = this.name;

        if (sourceState == null || name == null) {
            return;
        }

        // Setting the state the core already holds returns without change.
        if (sourceState == destState) {
            return;
        }

        this.state = destState;

        new StringBuilder("sourceState=").append(sourceState.name()).append(",destState=").append(destState.name());
    }

    @Override
    protected final void handleEventStop(DetectionProcessor source, DetectionEvent messageType, Object messageInfo) {
    }
}
