package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.concurrent.MessageDispatcher;
import com.draradex.locationengine.lib.util.ResourceManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * async handler for updating activity recognition model
 */
public final class ActivityRecognitionHandler extends MessageDispatcher {
	// members
	ActivityRecognizer owner;

	// constructor
	ActivityRecognitionHandler(ActivityRecognizer owner) {
		super("ActivityRecognitionHandler");
		this.owner = owner;
	}

	// release resources
	@Override
	public final void release() {
		super.release();
		owner = null;
	}

	// core handler for async messages
	@Override
	protected final void handleMessage(int messageId, Object payload) {
		// Read once so release() clearing the field mid-message does not affect this run.
		ActivityRecognizer owner = this.owner;
		if (owner == null) {
			return;
		}
		switch (messageId) {
			// load activity model
			case 0:
				AtomicInteger state = owner.state;
				if (state == null) {
					break;
				}
				// gyroEnabled must be set before message 0; state turns 1 only after loading and
				// clearing vehicle states.
				owner.classifier = owner.gyroEnabled ? ResourceManager.getInstance().loadModel() : ResourceManager.getInstance().loadArmaoModel();
				// clear activity states for vehicle
				owner.clearVehicleStates();
				// transition to running state
				state.set(1);
				break;
		}
	}
}
