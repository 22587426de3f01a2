/*
 * Dispatches lifecycle messages to its owning LocationEngineCore: type 0 runs onUpdate, 1
 * createSensorCore, 2 onFinish and 3 destroySensorCore. Other types are ignored.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.concurrent.MessageDispatcher;

import java.util.Map;

final class LocationEngineHandler extends MessageDispatcher
{
	LocationEngineHandler(LocationEngineCore owner)
	{
		super("locationEngineHandler");
		this.owner = owner;
	}
	
	@Override
	public final void release()
	{
		super.release();
		owner = null;
	}

	@Override
	protected final void handleMessage(int type, Object data)
	{
		// check that we are still active
		LocationEngineCore owner = this.owner;
		// release clears owner, so any message handled after release is dropped.
		if (owner != null)
		{
			switch (type)
			{
				case 1:
					owner.createSensorCore();
					break;
				case 3:
					owner.destroySensorCore();
					break;
				case 2:
					owner.onFinish((Map)data);
					break;
				case 0:
					owner.onUpdate((Map)data);
					break;
			}
		}
	}

	LocationEngineCore owner;
}
