package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.util.ErrorLogger;
import java.util.Queue;

/**
 * Runs when no motion result arrived within 20 s. It removes every motion listener, and the last
 * removal finishes the session; then it notifies timeout listeners.
 */
final class SignificantMotionTimeoutTask implements Runnable
{

	final SignificantMotionDataService owner;

	SignificantMotionTimeoutTask(SignificantMotionDataService owner)
	{
		this.owner = owner;
	} // end constructor

	@Override
	public final void run()
	{
		Queue queue = owner.listeners;
		Queue timeouts = owner.timeoutListeners;

		if (queue != null && timeouts != null)
		{
			// removeMotionListener locks this same queue again. Java monitors are reentrant, and
			// this queue's iterator tolerates removal during the loop.
			synchronized (queue)
			{
				// enumerate through listeners
				for (Object object : queue)
				{
					owner.removeMotionListener((SignificantMotionListener)object);
				} // end for
			} // end synchronized

			synchronized (timeouts)
			{
				// enumerate through timeout listeners
				for (Object object : timeouts)
				{
					try
					{
						SignificantMotionTimeoutListener listener = (SignificantMotionTimeoutListener)object;

						new StringBuilder("broadcasting significant motion timeout=").append(listener.getClass().getName());

						listener.onMotionTimeout();
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SignificantMotionDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end run
}
