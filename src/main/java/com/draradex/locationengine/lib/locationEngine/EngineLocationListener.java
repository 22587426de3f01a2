/*
 * Callback that receives each Position passed to LocationEngineCore.notifyLocationUpdate.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.models.data.Position;

public interface EngineLocationListener
{
	public void onLocation(Position position);
}
