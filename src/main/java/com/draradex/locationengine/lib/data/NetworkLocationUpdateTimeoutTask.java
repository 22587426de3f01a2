/*
 * Runs on the timeout pool of a NetworkLocationDataService when no network position arrived within
 * 45 seconds of update. It removes every location listener through the service, so the last
 * removal ends the session through finish, and then calls each NetworkLocationTimeoutListener,
 * logging and skipping any that throw.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.util.ErrorLogger;
import java.util.Queue;

// runs when no network location arrived in time: drops all listeners and notifies timeout listeners
final class NetworkLocationUpdateTimeoutTask implements java.lang.Runnable
{
    NetworkLocationUpdateTimeoutTask(NetworkLocationDataService owner)
    {
        this.owner = owner;
    }
    
    final NetworkLocationDataService owner;
    
    @Override public final void run()
    {
        // Reads the package-private fields directly; both are null after onRelease, and then the
        // task does nothing.
        Queue locationListeners = this.owner.locationListeners;
        Queue timeoutListeners = this.owner.timeoutListeners;
        if (locationListeners != null && timeoutListeners != null)
        {
            synchronized (locationListeners)
            {
                for (Object listener : locationListeners)
                {
                    // Removal during iteration is allowed because the ConcurrentLinkedQueue
                    // iterator is weakly consistent, and the reentrant lock lets
                    // removeLocationListener synchronize on the same queue.
                    this.owner.removeLocationListener((NetworkLocationListener)listener);
                }
            }
            // Timeout listeners run only after the session has been finished.
            synchronized (timeoutListeners)
            {
                for (Object peek : timeoutListeners)
                {
                    try
                    {
                        NetworkLocationTimeoutListener listener = (NetworkLocationTimeoutListener)peek;
                        new StringBuilder("broadcasting network location update timeout=")
                                .append(listener.getClass().getName());
                        listener.onNetworkTimeout();
                    }
                    catch (Exception ex)
                    {
                        // exceptions thrown by listeners should never disturb the core service up the chain / stack
                        ex.printStackTrace();
                        ErrorLogger.logError("NetworkLocationDataService", ex);
                    }
                }
            }
        }
    }    
}
