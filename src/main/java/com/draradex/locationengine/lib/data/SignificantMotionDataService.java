package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.mockData.data.MockSignificantMotionDataService;
import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SignificantMotionDataService used to detect significant motion from accelerometer data.
 * <p>
 * Checks the accelerometer ranges of every 15 samples and notifies all SignificantMotionListener objects in its queue.
 * <p>
 * Has a 20 second timeout.
 */
public abstract class SignificantMotionDataService extends MapCallback implements SensorDataListener
{

	/**
	 * Timeout in milliseconds (20000 = 20 s). Any motion result cancels it.
	 */
	private static final long SIGNIFICANT_MOTION_TIMEOUT = 20000;

	public static SignificantMotionDataService instance;

	Queue listeners = new ConcurrentLinkedQueue<SignificantMotionListener>();
	Queue timeoutListeners = new ConcurrentLinkedQueue<SignificantMotionTimeoutListener>();
	public Queue wakeUpListeners = new ConcurrentLinkedQueue<SignificantMotionWakeUpListener>();

	ScheduledTaskPool timeoutPool; // timeout queue

	Runnable timeoutTask;

	SensorDataService sensorService;
	WakeLockDataService wakeLock;

	SensorDataArray motionBuffer;

	Boolean supportedCache;

	/**
	 * Singletons are looked up once. If the wake lock service or timeout pool is null, update and
	 * finish return early.
	 */
	public SignificantMotionDataService()
	{
		timeoutPool = ConcurrencyManager.getInstance().getDelayedPool("significantMotionTimeoutThreadPool");

		timeoutTask = new SignificantMotionTimeoutTask(this);

		motionBuffer = new SensorDataArray();

		sensorService = SensorDataService.getInstance();
		wakeLock = WakeLockDataService.getInstance();
	} // end constructor

	static public SignificantMotionDataService getInstance()
	{
		if (instance != null)
		{
			return instance;
		} // end if
		else if (SimulationConfig.mockEnabled)
		{
			instance = new MockSignificantMotionDataService(); // set mock data service
			return instance;
		} // end if
		else
		{
			return null;
		}
	} // end getInstance

	/**
	 * Accel samples are judged in separate batches of 15. The buffer is cleared after each batch,
	 * so batches never overlap.
	 */
	@Override
	public final void onAccelData(SensorData sample)
	{
		SensorDataArray buffer = motionBuffer;

		// this is possible if events continue to process and broadcast after release() is called (ex. during shutdown)
		if (buffer == null)
			return; // EXIT OPERATION HERE

		// add accel buffer
		buffer.add(sample);

		// The size can only reach exactly 15 here, because this path clears the buffer at that
		// size.
		if (buffer.samples.size() == 15)
		{
			FeatureExtractor extractor = new FeatureExtractor(buffer);
			// Features 13, 14 and 15 are read as the x, y and z ranges reported below.
			double xRange = extractor.getFeature(13);
			double yRange = extractor.getFeature(14);
			double zRange = extractor.getFeature(15);

			new StringBuilder("acceleration range is (").append(xRange).append(", ").append(yRange).append(", ").append(zRange).append(") m/s^2");

			// Motion is large when any single axis range exceeds 0.7. A range of exactly 0.7 is
			// not large.
			double threshold = 0.7;

			// Listeners receive the live buffer and it is cleared as soon as they return. A
			// listener that keeps a reference will find it empty.
			notifyMotionListeners(buffer, xRange > threshold || yRange > threshold || zRange > threshold);

			// clear buffer
			buffer.samples.clear();
		} // end if
	} // end onAccelData

	@Override
	public final void onGyroData(SensorData sample)
	{
	} // end onGyroData

	/**
	 * Any motion result cancels the pending 20 s timeout. A listener exception is logged and does
	 * not stop the others.
	 */
	private void notifyMotionListeners(SensorDataArray data, boolean large)
	{
		// clear timeout queue
		ScheduledTaskPool timeout = timeoutPool;
		Queue queue = listeners;

		// this is possible if events continue to process and broadcast after release() is called (ex. during shutdown)
		if (timeout == null || queue == null)
			return; // EXIT OPERATION HERE

		timeout.cancelAll();

		// broadcast to listeners
		synchronized (queue)
		{
			for (Object listener : queue)
			{
				try
				{
					((SignificantMotionListener)listener).onMotion(data, large);
				} // end try
				catch (Exception e)
				{
					e.printStackTrace();
					ErrorLogger.logError("SignificantMotionDataService", e);
				} // end catch
			} // end for
		} // end synchronized
	} // end notifyMotionListeners

	/**
	 * Removing the last motion listener finishes the session with type significantMotion.
	 */
	public final void removeMotionListener(SignificantMotionListener listener)
	{
		Queue queue = listeners;

		if (queue != null)
		{
			synchronized (queue)
			{
				// remove listener
				// if listeners are empty, finish
				if (IdentityCollections.removeByIdentity(queue, listener) && queue.peek() == null)
				{
					HashMap args = new HashMap(1);
					args.put("type", "significantMotion");
					finish(args);
				} // end if
			} // end synchronized
		} // end if
	} // end removeMotionListener

	/**
	 * Only the first listener starts a session. Later listeners join the running one.
	 */
	public final void addMotionListener(SignificantMotionListener listener)
	{
		Queue queue = listeners;

		if (queue != null)
		{
			synchronized (queue)
			{
				// add listener
				// if listener is first in queue, update
				if (IdentityCollections.addIfAbsent(queue, listener) && queue.peek() == listener)
				{
					HashMap args = new HashMap(1);
					args.put("type", "significantMotion");
					update(args);
				} // end if
			} // end synchronized
		} // end if
	} // end addMotionListener

	/**
	 * Timeout listeners neither start nor stop a session. They are only notified when the timeout
	 * fires.
	 */
	public final void addTimeoutListener(SignificantMotionTimeoutListener listener)
	{
		Queue queue = timeoutListeners;

		if (queue != null)
		{
			synchronized (queue)
			{
				// add listener
				IdentityCollections.addIfAbsent(queue, listener);
			} // end synchronized
		} // end if
	} // end addTimeoutListener

	public final void removeTimeoutListener(SignificantMotionTimeoutListener listener)
	{
		Queue queue = timeoutListeners;

		if (queue != null)
		{
			synchronized (queue)
			{
				// remove listener
				IdentityCollections.removeByIdentity(queue, listener);
			} // end synchronized
		} // end if
	} // end removeTimeoutListener

	/**
	 * Removing the last wake-up listener finishes with type significantMotionWakeUp.
	 */
	public final void removeWakeUpListener(SignificantMotionWakeUpListener listener)
	{
		Queue queue = wakeUpListeners;

		if (queue != null)
		{
			synchronized (queue)
			{
				// remove listener
				// if listeners are empty, finish
				if (IdentityCollections.removeByIdentity(queue, listener) && queue.peek() == null)
				{
					HashMap args = new HashMap(1);
					args.put("type", "significantMotionWakeUp");
					finish(args);
				} // end if
			} // end synchronized
		} // end if
	} // end removeWakeUpListener

	protected abstract boolean isSupported();

	public final boolean supported()
	{
		if (supportedCache == null)
			supportedCache = isSupported();

		return supportedCache;
	} // end supported

	/**
	 * options must be non-null and carry a type. An unrecognised type does nothing.
	 */
	@Override
	public final void update(Map options)
	{
		// get service reports
		WakeLockDataService wakeLockDataService = wakeLock;
		ScheduledTaskPool timeout = timeoutPool;
		Runnable task = timeoutTask;

		// if any service or the wake lock is null
		if (wakeLockDataService == null || timeout == null || task == null)
		{
			return; // EXIT OPERATION HERE
		} // end if

		String type = (String)options.get("type");

		// if significant motion is not supported, skip wake up notifications
		if ("significantMotionWakeUp".equals(type) && !supported())
			return; // EXIT OPERATION HERE

		if ("significantMotion".equals(type))
		{
			// hold wake lock
			wakeLockDataService.acquire("SignificantMotionDataService");

			SensorDataArray buffer = motionBuffer;
			SensorDataService service = sensorService;

			if (buffer != null && service != null)
			{
				// clear data buffer
				buffer.samples.clear();

				// attach listeners
				service.addSensorListener(this);
			} // end if

			// start timeout notification
			timeout.resume();

			// schedule timeout
			timeout.enqueueDelayed(task, SIGNIFICANT_MOTION_TIMEOUT);
		} // end if
		else if ("significantMotionWakeUp".equals(type))
		{
			// notify wake up
			onSignificantMotion();
		} // end else
	} // end update

	abstract protected void onSignificantMotion();

	/**
	 * The type must match the one used in update, so the wake lock is released only for
	 * significantMotion.
	 */
	@Override
	public final void finish(Map options)
	{
		// get service reports
		ScheduledTaskPool timeout = timeoutPool;
		Queue queue = listeners;
		WakeLockDataService wakeLockDataService = wakeLock;

		// if any service, the wake lock or the listener is null
		if (timeout == null || queue == null || wakeLockDataService == null)
		{
			return; // EXIT OPERATION HERE
		} // end if

		String type = options == null ? null : (String)options.get("type");

		if ("significantMotion".equals(type))
		{
			SensorDataService service = sensorService;

			// detach service listeners
			if (service != null)
				service.removeSensorListener(this);

			// stop timeout notification
			timeout.suspend();

			// clear listeners
			queue.clear();

			// release wake lock
			wakeLockDataService.release("SignificantMotionDataService");
		} // end if
		else if ("significantMotionWakeUp".equals(type))
		{
			onWakeUp();
		} // end else
	} // end finish

	abstract protected void onWakeUp();

	@Override
	protected final void onUpdate(Map args)
	{
		// just do nothing here
	} // end onUpdate

	@Override
	protected final void onFinish(Map args)
	{
		// just do nothing here
	} // end onFinish

	/**
	 * Nulls fields so that late sensor callbacks and timeouts find nothing and return.
	 */
	@Override
	protected void onRelease()
	{
		supportedCache = null;

		motionBuffer = null;

		if (listeners != null)
		{
			listeners.clear();
			listeners = null;
		} // end if

		if (timeoutListeners != null)
		{
			timeoutListeners.clear();
			timeoutListeners = null;
		} // end if

		if (wakeUpListeners != null)
		{
			wakeUpListeners.clear();
			wakeUpListeners = null;
		} // end if

		timeoutTask = null;

		if (timeoutPool != null)
		{
			timeoutPool.release();
			timeoutPool = null;
		} // end if

		sensorService = null;
		wakeLock = null;
	} // end onRelease
} // end SignificantMotionDataService
