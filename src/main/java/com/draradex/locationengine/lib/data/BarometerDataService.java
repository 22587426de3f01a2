package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockBarometerDataService;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton base for pressure data. getInstance creates a mock only when mock mode is on;
 * otherwise it returns null unless instance was set elsewhere.
 */
public abstract class BarometerDataService extends MapCallback
{

	public static BarometerDataService instance;

	public Float pressure;
	public Queue pressureListeners = new ConcurrentLinkedQueue();

	public static BarometerDataService getInstance()
	{
		if (instance != null)
		{
			return instance;
		} // end if
		else if (SimulationConfig.mockEnabled)
		{
			instance = new MockBarometerDataService(); // set mock data service
			return instance;
		} // end if
		else
		{
			return null;
		}
	} // end getInstance

	/**
	 * The last reading is cleared before refreshing, so pressure reads null until a new value is
	 * stored.
	 */
	@Override
	public final void refresh()
	{
		pressure = null;
		super.refresh();
	} // end refresh

	/**
	 * Removing the last listener stops the service with finish(null).
	 */
	public final void removePressureListener(PressureListener listener)
	{
		Queue listeners = pressureListeners;

		if (listeners != null)
		{
			synchronized (listeners)
			{
				// remove listener
				// if listeners are empty, finish
				if (IdentityCollections.removeByIdentity(listeners, listener) && listeners.peek() == null)
				{
					finish(null);
				} // end if
			} // end synchronized
		} // end if
	} // end removePressureListener

	/**
	 * Adds the listener at most once. A refresh happens only when it becomes the head of the
	 * queue, that is, when the queue was empty.
	 */
	public final void addPressureListener(PressureListener listener)
	{
		Queue listeners = pressureListeners;

		if (listeners != null)
		{
			synchronized (listeners)
			{
				// add listener
				// if listener is first in queue, refresh
				if (IdentityCollections.addIfAbsent(listeners, listener) && listeners.peek() == listener)
				{
					refresh();
				} // end if
			} // end synchronized
		} // end if
	} // end addPressureListener

	@Override
	protected void onRelease()
	{
		pressure = null;

		if (pressureListeners != null)
		{
			pressureListeners.clear();
			pressureListeners = null;
		} // end if
	} // end onRelease
} // end BarometerDataService
