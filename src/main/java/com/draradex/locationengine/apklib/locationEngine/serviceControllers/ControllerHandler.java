/*
 * Handler that passes each message to its controller's dispatchMessage on the thread whose Looper
 * it was created on.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.os.Handler;
import android.os.Message;

final class ControllerHandler extends Handler {

	//-----------------------------------------------------------------------------------------------------------------
	ControllerHandler(ControllerBase controller) {
		this.controller = controller;
	}

	ControllerBase controller;

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public final void handleMessage(Message msg) {
		// release sets controller to null, and after that messages are dropped.
		final ControllerBase controller = this.controller;
		if (controller != null) {
			controller.dispatchMessage(msg);
		}
	}
}
