/*
 * release calls finish(null) and then onRelease, and refresh is update(null); each public method
 * forwards to an abstract hook.
 */
package com.draradex.locationengine.lib.core;

import java.util.Map;

public abstract class MapCallback implements Releasable {
	public void refresh() {
		update(null);
	}

	public void update(Map map) {
		onUpdate(map);
	}

	public void finish(Map map) {
		onFinish(map);
	}

	@Override
	public final void release() {
		finish(null);
		onRelease();
	}

	protected abstract void onRelease();
	protected abstract void onFinish(Map map);
	protected abstract void onUpdate(Map map);
}
