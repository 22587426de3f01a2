package com.draradex.locationengine.lib.core;

/**
 * Implemented by components that free their resources.
 */
public interface Releasable {
	public void release(); // callback to release resources
}
