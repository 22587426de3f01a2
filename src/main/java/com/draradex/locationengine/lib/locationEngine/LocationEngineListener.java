/*
 * Callbacks that LocationEngineCore makes to each registered listener: passive, network and
 * ground-truth positions, plus activity, active and network state flags, each forwarded from a
 * data-service event.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.models.data.Position;

public interface LocationEngineListener
{
	public abstract void onGroundTruthLocationUpdate(Position position);
	public abstract void onPassiveLocationUpdate(Position position);
	public abstract void onPassiveNetworkLocation(Position position);
	public abstract void onActiveStateChanged(boolean state);
	public abstract void onNetworkStateChanged(boolean state);
	public abstract void onActivityStateChanged(boolean state);
}
