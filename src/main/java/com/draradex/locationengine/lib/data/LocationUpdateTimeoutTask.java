/*
 * Runs on the timeout pool of a LocationDataService when no position arrived within the delay set
 * by update. It removes every broadcast listener through the service, so removing the last one
 * ends the session through finish, and only then calls each timeout listener.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.util.ErrorLogger;
import java.util.Queue;

// runs when no location arrived in time: drops all listeners and notifies timeout listeners
final class LocationUpdateTimeoutTask implements Runnable
{
    LocationUpdateTimeoutTask(LocationDataService owner)
    {
        this.owner = owner;
    }
    
    final LocationDataService owner;
    
    @Override public final void run()
    {
        // Reads the package-private fields directly; after onRelease they are null and the task
        // does nothing.
        Queue broadcastListeners = this.owner.broadcastListeners;
        Queue timeoutListeners = this.owner.timeoutListeners;
        if (broadcastListeners != null && timeoutListeners != null)
        {
            synchronized (broadcastListeners)
            {
                for (Object listener : broadcastListeners)
                {
                    // Removing while iterating is allowed because a ConcurrentLinkedQueue iterator
                    // is weakly consistent, and the reentrant lock lets removeListener synchronize
                    // on the same queue.
                    this.owner.removeListener((LocationDataListener)listener);
                }
            }
            // Timeout listeners are told only after the session has already been finished.
            synchronized (timeoutListeners)
            {
                for (Object peek : timeoutListeners)
                {
                    try
                    {
                        LocationUpdateTimeoutListener listener = (LocationUpdateTimeoutListener)peek;
                        new StringBuilder("broadcasting location update timeout=").append(listener.getClass().getName());
                        listener.onTimeout();
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("LocationDataService", ex);
                    }
                }
            }
        }
    }
}
