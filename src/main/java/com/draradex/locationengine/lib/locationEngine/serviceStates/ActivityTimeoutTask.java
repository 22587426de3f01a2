package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.data.WakeLockDataService;

/**
 * Runs 5 s after a cycle ends. It takes back the wake lock that scheduleTimeout released, then
 * pauses the owner.
 */
final class ActivityTimeoutTask implements Runnable
{
    final ActivityDataService owner;

    ActivityTimeoutTask(ActivityDataService owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        WakeLockDataService wakeLock = this.owner.wakeLock;
    	// wakeLock is null after onRelease, so a task still queued at that point does nothing.
    	if (wakeLock != null)
    	{
	        wakeLock.acquire("LocationEngineActivityService");
	        this.owner.pause();
    	}
    }
}
