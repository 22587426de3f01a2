package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.concurrent.TaskPool;
import com.draradex.locationengine.lib.core.ActivityRecognitionHandler;
import com.draradex.locationengine.lib.core.ActivityRecognizer;
import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import com.draradex.locationengine.lib.util.TimeUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ActivityDataService used to broadcast activity recognition results.
 * <p>
 * Buffers accelerometer and gyro samples from SensorDataService and submits them to ActivityRecognitionTask objects once per second.
 * Sends the results to all ActivityResultListener objects in its queue.
 * <p>
 * Has a 20 second timeout.
 */
public final class ActivityDataService extends MapCallback implements SensorDataListener
{

	/**
	 * Timeout in milliseconds (20000 = 20 s). It is enqueued on every update and cancelled
	 * whenever recognition results are broadcast.
	 */
	private static final long ACTIVITY_RECOGNITION_TIME = 20000;

	public static ActivityDataService instance;

	public Queue activityListeners = new ConcurrentLinkedQueue(); // activity result listener queue
	public Queue otherListeners = new ConcurrentLinkedQueue();

	Queue taskPool = new ConcurrentLinkedQueue(); // reusable recognition tasks

	TaskPool activityUpdatePool;
	ScheduledTaskPool activityTimeoutPool; // timeout queue

	Runnable timeoutTask;

	ActivityRecognizer recognizer;
	SensorDataService sensorService;
	WakeLockDataService wakeLock;

	SensorDataArray accelBuffer;
	SensorDataArray gyroBuffer;
	long nextSampleTime;

	boolean accelPending;
	boolean gyroPending;

	/**
	 * Pools and singletons are looked up once here. If any lookup returns null, update, finish and
	 * flushSamples return early and do nothing.
	 */
	public ActivityDataService()
	{
		activityUpdatePool = ConcurrencyManager.getInstance().getPool("activityUpdateThreadPool");
		activityTimeoutPool = ConcurrencyManager.getInstance().getDelayedPool("activityUpdateTimeoutThreadPool");

		timeoutTask = new ActivityDispatcher(this);

		recognizer = ActivityRecognizer.getInstance();
		sensorService = SensorDataService.getInstance();
		wakeLock = WakeLockDataService.getInstance();
	}

	@Override
	public final void onGyroData(SensorData sample)
	{
		SensorDataArray buffer = gyroBuffer;

		// this is possible if events continue to process and broadcast after release() is called (ex. during shutdown)
		if (buffer == null)
			return; // EXIT OPERATION HERE

		// add gyro buffer
		buffer.add(sample);

		// if samples are ready, process
		if (sample.timestamp > nextSampleTime && !gyroPending)
		{
			// Mark the gyro side ready for this window. The flag stays set until a flush runs, so
			// further gyro samples in the same window do not call flushSamples again.
			gyroPending = true;
			flushSamples();
		} // end if
	} // end onGyroData

	@Override
	public final void onAccelData(SensorData sample)
	{
		SensorDataArray buffer = accelBuffer;

		// this is possible if events continue to process and broadcast after release() is called (ex. during shutdown)
		if (buffer == null)
			return; // EXIT OPERATION HERE

		// add accel buffer
		buffer.add(sample);

		// if samples are ready, process
		if (sample.timestamp > nextSampleTime && !accelPending)
		{
			// Mark the accel side ready. A flush needs the accel flag, plus the gyro flag when
			// gyro is supported, so whichever sensor crosses nextSampleTime last triggers it.
			accelPending = true;
			flushSamples();
		} // end if
	} // end onAccelData

	/**
	 * Builds at most one recognition task per one-second window. Fields are copied to locals first
	 * so a concurrent onRelease nulling them cannot cause a null dereference midway.
	 */
	private void flushSamples()
	{
		SensorDataService sensor = sensorService;
		ActivityRecognizer recognizer = this.recognizer;
		SensorDataArray accelBuffer = this.accelBuffer;
		Queue taskPool = this.taskPool;
		TaskPool pool = activityUpdatePool;

		if (sensor == null || recognizer == null || accelBuffer == null || taskPool == null || pool == null)
		{
			return; // EXIT OPERATION HERE
		} // end if

		synchronized (this)
		{
			// Both sensors may call in at once. This check inside the lock makes sure only one
			// caller submits a task for the window.
			if (!accelPending)
				return; // EXIT OPERATION HERE

			if (sensor.gyroSupported() && !gyroPending)
				return; // EXIT OPERATION HERE

			// get gyro buffer
			SensorDataArray gyroBuffer = this.gyroBuffer;

			// The retained window ends at nextSampleTime and reaches back getSampleWindowMs. For
			// example, nextSampleTime 6200 with a count of 5000 drops everything before 1200.
			long splitTime = nextSampleTime - recognizer.getSampleWindowMs();

			// remove data up to this point
			accelBuffer.removeBefore(splitTime);
			if (gyroBuffer != null) gyroBuffer.removeBefore(splitTime);

			new StringBuilder("accelSize=").append(accelBuffer.samples.size()).append((gyroBuffer != null) ? (", gyroSize=" + gyroBuffer.samples.size()) : "");

			// reuse a pooled task or create a new one
			ActivityRecognitionTask task = (taskPool.peek() != null) ? ((ActivityRecognitionTask)taskPool.remove()) : new ActivityRecognitionTask(this);

			task.accelSamples = accelBuffer.filterUpTo(nextSampleTime);
			task.gyroSamples = (gyroBuffer != null) ? gyroBuffer.filterUpTo(nextSampleTime) : null;

			// execute
			pool.submit(task);

			// schedule next flush time
			nextSampleTime += 1000L;

			// reset flags
			accelPending = false;
			// Clearing both flags means each sensor must cross the new deadline again before the
			// next flush.
			gyroPending = false;
		} // end synchronized
	} // end flushSamples

	/**
	 * Any result cancels the pending 20 s timeout. An exception from one listener is logged and
	 * does not stop delivery to the others.
	 */
	protected final void notifyActivityListeners(TreeSet results)
	{
		// clear timeout queue
		ScheduledTaskPool timeoutPool = activityTimeoutPool;
		Queue queue = activityListeners;

		// this is possible if events continue to process and broadcast after release() is called (ex. during shutdown)
		if (timeoutPool == null || queue == null)
			return; // EXIT OPERATION HERE

		timeoutPool.cancelAll();

		// broadcast to listeners
		synchronized (queue)
		{
			for (Object listener : queue)
			{
				try
				{
					((ActivityResultListener)listener).onActivityResult(results);
				} // end try
				catch (Exception e)
				{
					e.printStackTrace();
					ErrorLogger.logError("ActivityDataService", e);
				} // end catch
			} // end for
		} // end synchronized
	} // end notifyActivityListeners

	/**
	 * Removing the last listener stops the service through finish(null). Removing an unknown
	 * listener does nothing.
	 */
	public final void removeActivityListener(ActivityResultListener listener)
	{
		Queue listeners = activityListeners;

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
	} // end removeActivityListener

	/**
	 * Starts a recognition session and holds the wake lock until finish. It does nothing when the
	 * accelerometer is not supported.
	 */
	@Override
	public final void update(Map args)
	{
		// get service reports
		SensorDataService sensorDataService = sensorService;
		WakeLockDataService wakeLockDataService = wakeLock;
		TaskPool pool = activityUpdatePool;
		ScheduledTaskPool timeoutPool = activityTimeoutPool;
		Runnable timeoutTask = this.timeoutTask;

		// if any service or the wake lock is null or the accelerometer is not supported
		if (sensorDataService == null || wakeLockDataService == null || pool == null || timeoutPool == null || timeoutTask == null || !sensorDataService.accelSupported())
			return; // EXIT OPERATION HERE

		// hold wake lock
		wakeLockDataService.acquire("ActivityDataService");

		// begin recording
		SensorDataService service = sensorService;
		ActivityRecognizer recognizer = this.recognizer;

		if (service != null && recognizer != null)
		{
			// if the gyro is supported, set the ActivityRecognizer to use it
			recognizer.gyroEnabled = service.accelSupported() && service.gyroSupported();

			// send initial message if the recognizer state is zero
			AtomicInteger state = recognizer.state;
			ActivityRecognitionHandler handler = recognizer.handler;

			// The initial message goes to the recognizer only while its state is 0, so repeated
			// updates do not resend it.
			if (state != null && handler != null && state.get() == 0)
				handler.sendMessage(0, null);

			// The first flush deadline leaves one full sample span plus 200 ms. For example, now
			// 1000 and a count of 5000 gives 6200.
			nextSampleTime = TimeUtil.currentTime() + recognizer.getSampleWindowMs() + 200L;
		} // end if

		// attach service listeners
		if (sensorDataService != null)
		{
			// instantiate data buffers
			accelBuffer = new SensorDataArray();

			if (sensorDataService.gyroSupported())
				gyroBuffer = new SensorDataArray();

			accelPending = false;
			gyroPending = false;

			// attach listeners
			sensorDataService.addSensorListener(this);
		} // end if

		// start activity processing
		pool.resume();

		// start activity timeout notification
		timeoutPool.resume();

		// schedule timeout
		timeoutPool.enqueueDelayed(timeoutTask, ACTIVITY_RECOGNITION_TIME);
	} // end update

	/**
	 * Undoes update: stops sensor callbacks, suspends both pools, drops listeners, and releases
	 * the wake lock under the same tag used to acquire it.
	 */
	@Override
	public final void finish(Map args)
	{
		// get service reports
		SensorDataService sensorDataService = sensorService;
		TaskPool pool = activityUpdatePool;
		ScheduledTaskPool timeoutPool = activityTimeoutPool;
		Queue listeners = activityListeners;
		WakeLockDataService wakeLockDataService = wakeLock;

		// if any service, the wake lock or the listener is null
		if (sensorDataService == null || pool == null || timeoutPool == null || listeners == null || wakeLockDataService == null)
			return; // EXIT OPERATION HERE

		// detach service listeners
		sensorDataService.removeSensorListener(this);

		// stop activity processing
		pool.suspend();

		// stop activity timeout notification
		timeoutPool.suspend();

		// clear listeners
		listeners.clear();

		// release wake lock
		wakeLockDataService.release("ActivityDataService");
	} // end finish

	@Override
	protected final void onUpdate(Map args)
	{
		// just do nothing here
		// activity data service does not use map, arg
	} // end onUpdate


	@Override
	protected final void onFinish(Map args)
	{
		// just do nothing here
		// activity data service does not use map, arg
	} // end onFinish

	/**
	 * Nulls fields so that callbacks arriving after release hit the null checks and return.
	 */
	@Override
	protected final void onRelease()
	{
		// null each service reference
		recognizer = null;

		if (activityUpdatePool != null)
		{
			activityUpdatePool.release();
			activityUpdatePool = null;
		} // end if

		accelBuffer = null;
		gyroBuffer = null;

		if (taskPool != null)
		{
			synchronized (taskPool)
			{
				Iterator i = taskPool.iterator();

				while (i.hasNext())
				{
					((ActivityRecognitionTask)i.next()).release();
					i.remove();
				} // end while
			} // end synchronized

			taskPool = null;
		} // end if

		if (activityListeners != null)
		{
			activityListeners.clear();
			activityListeners = null;
		} // end if

		if (otherListeners != null)
		{
			otherListeners.clear();
			otherListeners = null;
		} // end if

		timeoutTask = null;

		if (activityTimeoutPool != null)
		{
			activityTimeoutPool.release();
			activityTimeoutPool = null;
		} // end if

		sensorService = null;
		wakeLock = null;
	} // end onRelease
} // end ActivityDataService
