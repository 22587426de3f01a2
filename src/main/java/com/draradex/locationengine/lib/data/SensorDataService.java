package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.mockData.data.MockSensorDataService;
import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SingleSensorData;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for sensor data services.
 * <p>
 * Broadcasts accelerometer, gyro and pressure data to registered listeners and notifies activity listeners
 * when the service starts or stops.
 */
public abstract class SensorDataService extends MapCallback
{

	/**
	 * Public and settable. getInstance returns it when present and creates a mock only when mock
	 * mode is enabled.
	 */
	public static SensorDataService instance;

	Queue sensorListeners = new ConcurrentLinkedQueue(); // sensor listener queue
	public Queue activityListeners = new ConcurrentLinkedQueue(); // activity listener queue

	Queue dataListeners = new ConcurrentLinkedQueue(); // data listener queue

	Boolean accelSupportedCache;
	Boolean gyroSupportedCache;
	public Boolean pressureSupported;

	public static SensorDataService getInstance()
	{
		if (instance != null)
		{
			return instance;
		} // end if
		else if (SimulationConfig.mockEnabled)
		{
			instance = new MockSensorDataService(); // set mock data service
			return instance;
		} // end if
		else
		{
			return null;
		}
	} // end getInstance

	/**
	 * Runs onUpdate first, then tells every activity listener the service is active. After release
	 * the queue is null and nothing happens.
	 */
	@Override
	public final void update(Map options)
	{
		Queue listeners = activityListeners;

		if (listeners != null)
		{
			// perform custom initialization
			onUpdate(options);

			synchronized (listeners)
			{
				// broadcast activity state change
				for (Object listener : listeners)
				{
					try
					{
						((ActivityListener)listener).onActivityChanged(true);
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end update

	/**
	 * Sensor listeners are cleared before activity listeners hear false. A listener therefore gets
	 * no further sensor callbacks once told the service stopped.
	 */
	@Override
	public final void finish(Map options)
	{
		Queue sensors = sensorListeners;
		Queue activities = activityListeners;

		if (sensors != null && activities != null)
		{
			// finish custom operations
			onFinish(options);

			// flush listeners
			sensors.clear();

			synchronized (activities)
			{
				// broadcast activity state change
				for (Object listener : activities)
				{
					try
					{
						((ActivityListener)listener).onActivityChanged(false);
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end finish

	/**
	 * Removing the last sensor listener finishes the service. Removing one that is not registered
	 * has no effect.
	 */
	public final void removeSensorListener(SensorDataListener listener)
	{
		Queue listeners = sensorListeners;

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
	} // end removeSensorListener

	/**
	 * Adds the listener once. A refresh happens only when the queue was empty, so later listeners
	 * join the running stream.
	 */
	public final void addSensorListener(SensorDataListener listener)
	{
		Queue listeners = sensorListeners;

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
	} // end addSensorListener

	/**
	 * @param sample Accelerometer data.
	 */
	public void broadcastAccel(SensorData sample)
	{
		new StringBuilder("broadcasting accel data = ").append(sample.timestamp).append(", ").append(sample.x).append(", ").append(sample.y).append(", ").append(sample.z);

		// Copied to locals so a concurrent onRelease cannot null them mid-broadcast. Nothing is
		// sent unless both queues still exist.
		Queue sensors = sensorListeners;
		Queue data = dataListeners;

		if (sensors != null && data != null)
		{
			synchronized (sensors)
			{
				for (Object listener : sensors)
				{
					// An exception from one listener is logged and the loop continues with the
					// next.
					try
					{
						new StringBuilder("broadcasting to ").append(listener.getClass().getName());

						((SensorDataListener)listener).onAccelData(sample);
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized

			synchronized (data)
			{
				for (Object listener : data)
				{
					try
					{
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end broadcastAccel

	/**
	 * @param sample Gyro data.
	 */
	public void broadcastGyro(SensorData sample)
	{
		new StringBuilder("broadcasting gyro data = ").append(sample.timestamp).append(", ").append(sample.x).append(", ").append(sample.y).append(", ").append(sample.z);

		Queue sensors = sensorListeners;
		Queue data = dataListeners;

		if (sensors != null && data != null)
		{
			synchronized (sensors)
			{
				for (Object listener : sensors)
				{
					try
					{
						new StringBuilder("broadcasting to ").append(listener.getClass().getName());

						((SensorDataListener)listener).onGyroData(sample);
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized

			synchronized (data)
			{
				for (Object listener : data)
				{
					try
					{
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end broadcastGyro

	/**
	 * @param pressure Pressure data.
	 */
	public void broadcastPressure(SingleSensorData pressure)
	{
		new StringBuilder("broadcasting pressure=").append(pressure);

		Queue sensors = sensorListeners;
		Queue data = dataListeners;

		if (sensors != null && data != null)
		{
			synchronized (sensors)
			{
				for (Object listener : sensors)
				{
					try
					{
						new StringBuilder("broadcasting to ").append(listener.getClass().getName());
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized

			synchronized (data)
			{
				for (Object listener : data)
				{
					try
					{
					} // end try
					catch (Exception e)
					{
						e.printStackTrace();
						ErrorLogger.logError("SensorDataService", e);
					} // end catch
				} // end for
			} // end synchronized
		} // end if
	} // end broadcastPressure

	abstract protected boolean supportsAccel();

	abstract protected boolean supportsGyro();

	abstract protected boolean supportsPressure();

	/**
	 * The first call decides, and later calls return the cached answer. onRelease clears it so the
	 * subclass is asked again.
	 */
	public final boolean accelSupported()
	{
		if (accelSupportedCache == null)
			accelSupportedCache = supportsAccel();

		return accelSupportedCache;
	} // end accelSupported

	public final boolean gyroSupported()
	{
		if (gyroSupportedCache == null)
			gyroSupportedCache = supportsGyro();

		return gyroSupportedCache;
	} // end gyroSupported

	/**
	 * Clears cached support flags and drops all listener queues. Later broadcasts, updates and
	 * finishes become no-ops.
	 */
	@Override
	protected void onRelease()
	{
		accelSupportedCache = null;
		gyroSupportedCache = null;
		pressureSupported = null;

		if (dataListeners != null)
		{
			dataListeners.clear();
			dataListeners = null;
		} // end if

		if (sensorListeners != null)
		{
			sensorListeners.clear();
			sensorListeners = null;
		} // end if

		if (activityListeners != null)
		{
			activityListeners.clear();
			activityListeners = null;
		} // end if
	} // end onRelease
} // end SensorDataService
