/*
 * Callback that onFinish invokes after teardown, when one is passed under the "shutdownListener"
 * key.
 */
package com.draradex.locationengine.lib.locationEngine;

public interface ShutdownListener
{
	public void onShutdown();
}
