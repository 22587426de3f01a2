/*
 * Callback that receives the activity set passed to LocationEngineCore.notifyActivityUpdate.
 */
package com.draradex.locationengine.lib.locationEngine;

import java.util.TreeSet;

public interface ActivityListener
{
	public void onActivityUpdate(TreeSet activities);
}
