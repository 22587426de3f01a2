/*
 * Hub of the location engine. It forwards data-service callbacks (passive and network fixes,
 * ground truth, activity and state changes) to registered LocationEngineListener objects. It also
 * pushes activity sets and positions to two public listener queues. update and finish post
 * messages that LocationEngineHandler turns into onUpdate and onFinish. These refresh or finish
 * the battery service, attach to or detach from ground truth, and create or tear down the sensor
 * core. Subscription to the location, network and sensor services starts with the first listener
 * and ends after the last. After onRelease, references are null and most calls do nothing.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.core.SimulationConfig;
import com.draradex.locationengine.lib.data.ActiveStateListener;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.GroundTruthListener;
import com.draradex.locationengine.lib.data.LocationDataConsumer;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataConsumer;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.NetworkStateListener;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCore;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.mockData.MockDataSet;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.locationengine.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationEngineCore extends MapCallback implements com.draradex.locationengine.lib.data.ActivityListener, ActiveStateListener, LocationDataConsumer, GroundTruthListener, NetworkStateListener, NetworkLocationDataConsumer
{
	/**
	 * Services are looked up once here and cached in fields. mockData is set only when simulation
	 * mode is on at construction time; otherwise onUpdate skips mock time alignment.
	 */
	public LocationEngineCore(SensorCoreFactory factory, EngineProperties properties)
	{
		this.sensorCoreFactory = factory;
		this.properties = properties;
		
		if (SimulationConfig.mockEnabled)
		{
			this.mockData = MockDataSet.instance;			
		}

		batteryService = BatteryDataService.getInstance();
		locationService = LocationDataService.getInstance();
		groundTruthService = LocationGroundTruthDataService.instance;
		networkLocationService = NetworkLocationDataService.getInstance();		
		sensorService = SensorDataService.getInstance();
	}

	/**
	 * Adds the listener once, by identity. If the queue was empty before, the new listener becomes
	 * its head, and this engine subscribes itself as data consumer, state listener and activity
	 * listener of the location, network location and sensor services. Subscribing needs all three
	 * services; if any is missing, nothing is subscribed. The listeners lock is held throughout,
	 * while each service queue is locked on its own.
	 */
	public final void addListener(LocationEngineListener listener)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				if (IdentityCollections.addIfAbsent(listeners, listener))
				{
					// if this is the first listener, register for receiving notifications
					if (listeners.peek() == listener)
					{
						LocationDataService locationService = this.locationService;
						NetworkLocationDataService networkLocationService = this.networkLocationService;
						SensorDataService sensorService = this.sensorService;
						if (locationService != null && networkLocationService != null && sensorService != null)
						{
							Queue dataConsumers = locationService.dataConsumers;
							if (dataConsumers != null)
								synchronized (dataConsumers) {IdentityCollections.addIfAbsent(dataConsumers, this);}

							Queue stateListeners = locationService.stateListeners;
							if (stateListeners != null)
								synchronized (stateListeners) {IdentityCollections.addIfAbsent(stateListeners, this);}

							dataConsumers = networkLocationService.dataConsumers;
							if (dataConsumers != null)
								synchronized (dataConsumers) {IdentityCollections.addIfAbsent(dataConsumers, this);}

							stateListeners = networkLocationService.stateListeners;
							if (stateListeners != null)
								synchronized (stateListeners) {IdentityCollections.addIfAbsent(stateListeners, this);}

							Queue activityListeners = sensorService.activityListeners;
							if (activityListeners != null)
								synchronized (activityListeners) {IdentityCollections.addIfAbsent(activityListeners, this);}
						}
					}
				}
			}
		}
	}

	/**
	 * Mirror of addListener: removes the listener by identity, and only when that empties the
	 * queue does it unsubscribe this engine from the same five service queues. Removing a listener
	 * that was never added changes nothing.
	 */
	public final void removeListener(LocationEngineListener listener)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				if (IdentityCollections.removeByIdentity(listeners, listener))
				{
					// if no listeners remain, unregister from receiving notifications
					if (listeners.peek() == null)
					{
						LocationDataService locationService = this.locationService;
						NetworkLocationDataService networkLocationService = this.networkLocationService;
						SensorDataService sensorService = this.sensorService;
						if (locationService != null && networkLocationService != null && sensorService != null)
						{
							Queue dataConsumers = locationService.dataConsumers;
							if (dataConsumers != null)
								synchronized (dataConsumers) {IdentityCollections.removeByIdentity(dataConsumers, this);}

							Queue stateListeners = locationService.stateListeners;
							if (stateListeners != null)
								synchronized (stateListeners) {IdentityCollections.removeByIdentity(stateListeners, this);}

							dataConsumers = networkLocationService.dataConsumers;
							if (dataConsumers != null)
								synchronized (dataConsumers) {IdentityCollections.removeByIdentity(dataConsumers, this);}

							stateListeners = networkLocationService.stateListeners;
							if (stateListeners != null)
								synchronized (stateListeners) {IdentityCollections.removeByIdentity(stateListeners, this);}
							Queue activityListeners = sensorService.activityListeners;
							if (activityListeners != null)
								synchronized (activityListeners) {IdentityCollections.removeByIdentity(activityListeners, this);}
						}
					}
				}
			}
		}
	}

	/**
	 * Releases and forgets the current sensor core so the next createSensorCore builds a fresh
	 * one. With no core present it does nothing. Reached through handler message type 3 or through
	 * onFinish.
	 */
	final void destroySensorCore()
	{
		SensorCore sensorCore = this.sensorCore;
		if (sensorCore != null)
		{
			sensorCore.release();
			this.sensorCore = null;
		}
	}

	/**
	 * Runs through the handler after finish posts message type 2, and skips everything once
	 * onRelease has cleared the battery service or the handler. It finishes the battery service,
	 * detaches from ground truth, destroys the sensor core and suspends the handler. Only then
	 * does it notify a ShutdownListener passed under the "shutdownListener" key, so that listener
	 * hears only after teardown.
	 */
	@Override
	protected void onFinish(final Map data)
	{
		final MapCallback batteryService = this.batteryService;
		final LocationEngineHandler handler = this.handler;
		if (batteryService != null && handler != null)
		{
			// instruct the data collector to finish
			batteryService.finish(null);

			// Undoes the addListener made in onUpdate; the ground truth service is finished only
			// when this engine was its last listener.
			if (groundTruthService != null)
			{
				LocationGroundTruthDataService groundTruthService = this.groundTruthService;
				Queue listeners = groundTruthService.listeners;
				if (listeners != null)
				{
					synchronized (listeners)
					{
						if (IdentityCollections.removeByIdentity(listeners, this))
							if (listeners.peek() == null)
								groundTruthService.finish(null);
					}
				}
			}

			// tear down the sensor core
			destroySensorCore();

			// Paired with update, which resumes the handler before posting its message.
			handler.suspend();

			// notify listener (if any) that the shutdown is complete
			ShutdownListener l = (data != null) ? (ShutdownListener)data.get("shutdownListener") : null;
			if (l != null)
				l.onShutdown();
		}
	}

	/**
	 * Delivers activities to each queued ActivityListener while holding the queue's lock, so
	 * listeners run on the caller's thread. An exception from one listener is printed and logged,
	 * and the remaining listeners still run.
	 */
	public final void notifyActivityUpdate(TreeSet activities)
	{
		Queue activityListeners = this.activityListeners;
		if (activityListeners != null)
		{
			synchronized (activityListeners)
			{
				if (activityListeners.peek() != null)
				{
					new StringBuilder("activityUpdate = ").append(activities);

					Iterator listenerIterator = activityListeners.iterator();
					while (listenerIterator.hasNext())
					{
						try
						{
							((ActivityListener)listenerIterator.next()).onActivityUpdate(activities);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.logError("LocationEngine", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Same delivery pattern as notifyActivityUpdate, for the EngineLocationListener queue. When
	 * any listener is queued, position must be non-null, because its fields are read before
	 * delivery.
	 */
	public final void notifyLocationUpdate(Position position)
	{
		Queue locationListeners = this.locationListeners;
		if (locationListeners != null)
		{
			synchronized (locationListeners)
			{
				if (locationListeners.peek() != null)
				{
					new StringBuilder("locationUpdate = ").append(position.timestamp).append(", ").append(ProviderNames.providerName(position.sensorType)).
						append(", ").append(position.x).append(", ").append(position.y).append(", ").
						append(position.altitude).append(", ").append(position.speed).append(", ").
						append(position.heading).append(", ").append(position.accuracy).
						append((position.attributes != null) ? ", " + position.attributes : "");

					Iterator listenerIterator = locationListeners.iterator();
					while (listenerIterator.hasNext())
					{
						try
						{
							((EngineLocationListener)listenerIterator.next()).onLocation(position);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.logError("LocationEngine", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Forwards the activity state to each LocationEngineListener as onActivityStateChanged under
	 * the listeners lock; a failing listener is logged and skipped.
	 */
	@Override
	public final void onActivityChanged(boolean state)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				Iterator listenerIterator = listeners.iterator();
				while (listenerIterator.hasNext())
				{
					try
					{
						((LocationEngineListener)listenerIterator.next()).onActivityStateChanged(state);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.logError("LocationEngine", ex);
					}
				}
			}
		}
	}

	/**
	 * Same pattern, forwarding as onNetworkStateChanged.
	 */
	@Override
	public final void onNetworkActiveChanged(boolean state)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				Iterator listenerIterator = listeners.iterator();
				while (listenerIterator.hasNext())
				{
					try
					{
						((LocationEngineListener)listenerIterator.next()).onNetworkStateChanged(state);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.logError("LocationEngine", ex);
					}
				}
			}
		}
	}

	/**
	 * Same pattern, forwarding as onActiveStateChanged.
	 */
	@Override
	public final void onActiveChanged(boolean state)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				Iterator listenerIterator = listeners.iterator();
				while (listenerIterator.hasNext())
				{
					try
					{
						((LocationEngineListener)listenerIterator.next()).onActiveStateChanged(state);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						ErrorLogger.logError("LocationEngine", ex);
					}
				}
			}
		}
	}

	/**
	 * Forwards a network fix to each listener as onPassiveNetworkLocation; addListener makes the
	 * network service subscription that supplies these fixes.
	 */
	@Override
	public final void onNetworkLocationConsumed(Position data)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				if (listeners.peek() != null)
				{
					new StringBuilder("passiveNetworkLocationData = ").append(data.timestamp).append(", ").append(ProviderNames.providerName(data.sensorType)).
						append(", ").append(data.x).append(", ").append(data.y).append(", ").
						append(data.altitude).append(", ").append(data.speed).append(", ").
						append(data.heading).append(", ").append(data.accuracy);

					Iterator listenerIterator = listeners.iterator();
					while (listenerIterator.hasNext())
					{
						try
						{
							((LocationEngineListener)listenerIterator.next()).onPassiveNetworkLocation(data);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.logError("LocationEngine", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Forwards a ground-truth position as onGroundTruthLocationUpdate. The ground truth
	 * subscription comes from onUpdate, not addListener, so a position may arrive with an empty
	 * queue, in which case nothing happens.
	 */
	@Override
	public final void onGroundTruth(Position position)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				if (listeners.peek() != null)
				{
					new StringBuilder("groundTruthLocationUpdate = ").append(position.timestamp).append(", ").append(position.sensorType).
						append(", ").append(position.x).append(", ").append(position.y).append(", ").
						append(position.altitude).append(", ").append(position.speed).append(", ").
						append(position.heading).append(", ").append(position.accuracy);

					Iterator listenerIterator = listeners.iterator();
					while (listenerIterator.hasNext())
					{
						try
						{
							((LocationEngineListener)listenerIterator.next()).onGroundTruthLocationUpdate(position);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.logError("LocationEngine", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Forwards a location-service fix to each listener as onPassiveLocationUpdate, logging and
	 * skipping any listener that throws.
	 */
	@Override
	public final void onLocationConsumed(Position data)
	{
		Queue listeners = this.listeners;
		if (listeners != null)
		{
			synchronized (listeners)
			{
				if (listeners.peek() != null)
				{
					new StringBuilder("passiveLocationUpdate = ").append(data.timestamp).append(", ").
						append(ProviderNames.providerName(data.sensorType)).
						append(", ").append(data.x).append(", ").append(data.y).append(", ").
						append(data.altitude).append(", ").append(data.speed).append(", ").
						append(data.heading).append(", ").append(data.accuracy);

					Iterator listenerIterator = listeners.iterator();
					while (listenerIterator.hasNext())
					{
						try
						{
							((LocationEngineListener)listenerIterator.next()).onPassiveLocationUpdate(data);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							ErrorLogger.logError("LocationEngine", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * Posts message type 2 so onFinish runs through the handler instead of directly here; ignored
	 * once onRelease has cleared the handler.
	 */
	@Override
	public final void finish(Map data)
	{
		LocationEngineHandler handler = this.handler;
		if (handler != null)
			handler.sendMessage(2, data);
	}

	/**
	 * Resumes the handler, which onFinish suspends, then posts message type 0 so onUpdate runs
	 * through it; ignored after onRelease.
	 */
	@Override
	public final void update(Map data)
	{
		LocationEngineHandler handler = this.handler;
		if (handler != null)
		{
			handler.resume();
			handler.sendMessage(0, data);
		}
	}
	
	/**
	 * Runs through the handler for message type 0 and does nothing once the battery service is
	 * cleared. In simulation mode it first rewinds the mock data and aligns its clock. It then
	 * refreshes the battery service, attaches to ground truth and creates the sensor core if none
	 * exists.
	 */
	@Override
	protected void onUpdate(Map data)
	{
		final BatteryDataService batteryService = this.batteryService;
		if (batteryService != null)
		{
			if (this.mockData != null)
			{
				MockDataSet mockData = this.mockData;
				
				final long baseTime = TimeUtil.currentTime();
				final long playbackStart = SimulationConfig.startTime;
				
				// Each update restarts playback from the first sample of every series.
				mockData.accelIndex.set(0);
				mockData.gpsIndex.set(0);
				mockData.groundTruthIndex.set(0);
				mockData.pressureIndex.set(0);
				mockData.gyroIndex.set(0);
				mockData.networkIndex.set(0);
				
				ArrayList<Long> startTimes = new ArrayList<Long>();
				
				if (mockData.accelSeries != null && mockData.accelSeries.samples.size() > 0)
				{
					startTimes.add(mockData.accelSeries.get(0).timestamp);					
				}
				
				if (mockData.gyroSeries != null && mockData.gyroSeries.samples.size() > 0)
				{
					startTimes.add(mockData.gyroSeries.get(0).timestamp);
				}
				
				if (mockData.pressureSeries != null && mockData.pressureSeries.samples.size() > 0)
				{
					startTimes.add(mockData.pressureSeries.get(0).timestamp);
				}
				
				if (mockData.gpsFixes != null && mockData.gpsFixes.size() > 0)
				{
					startTimes.add(((Position) mockData.gpsFixes.get(0)).timestamp);
				}
				
				if (mockData.networkFixes != null && mockData.networkFixes.size() > 0)
				{
					startTimes.add(((Position) mockData.networkFixes.get(0)).timestamp);
				}
				
				// At least one series must hold a sample, otherwise Collections.min throws
				// NoSuchElementException. Example: with earliest sample 1000, current time 50000
				// and playback start 200, timeOffset is 1000 - 50000 + 200 = -48800.
				Long firstTime = Collections.min(startTimes);
				mockData.timeOffset = firstTime - baseTime + playbackStart;
				mockData.baseTime = baseTime;
				mockData.playbackStart = playbackStart;
			}
			
			// instruct the data collector to refresh itself
			batteryService.refresh();
			
			// Balanced by the removal in onFinish.
			if (groundTruthService != null)
				groundTruthService.addListener(this);

			// create a new sensor core if there isn't one
			createSensorCore();
		}
	}

	/**
	 * Drops every reference so later calls become no-ops. The handler and sensor core are released
	 * directly here, and the three listener queues are emptied before being nulled.
	 */
	@Override
	protected void onRelease()
	{
		sensorCoreFactory = null;
		properties = null;
		batteryService = null;
		if (handler != null)
		{
			handler.release();
			handler = null;
		}
		locationService = null;
		groundTruthService = null;
		mockData = null;
		networkLocationService = null;

		if (activityListeners != null)
		{
			activityListeners.clear();
			activityListeners = null;
		}
		if (locationListeners != null)
		{
			locationListeners.clear();
			locationListeners = null;
		}
		if (listeners != null)
		{
			listeners.clear();
			listeners = null;
		}
		if (sensorCore != null)
		{
			sensorCore.release();
			sensorCore = null;
		}
		sensorService = null;
	}

	/**
	 * Builds a core from the factory only when none exists and both factory and properties are
	 * still set, so repeated updates keep a single core. Reached from onUpdate or handler message
	 * type 1.
	 */
	final void createSensorCore()
	{
		SensorCoreFactory factory = this.sensorCoreFactory;
		EngineProperties props = this.properties;
		if (factory != null && props != null)
			if (sensorCore == null)
				sensorCore = factory.createCore(this);
	}

	/**
	 * Created with this engine as owner during field initialization, so the handler already exists
	 * when the constructor body runs.
	 */
	LocationEngineHandler handler = new LocationEngineHandler(this);
	/**
	 * Public queues, filled by callers directly and read by notifyActivityUpdate and
	 * notifyLocationUpdate.
	 */
	public Queue<ActivityListener> activityListeners = new ConcurrentLinkedQueue<ActivityListener>();
	public Queue<EngineLocationListener> locationListeners = new ConcurrentLinkedQueue<EngineLocationListener>();
	SensorCoreFactory sensorCoreFactory;
	public EngineProperties properties;
	BatteryDataService batteryService;
	LocationDataService locationService;
	LocationGroundTruthDataService groundTruthService;
	MockDataSet mockData;
	NetworkLocationDataService networkLocationService;
	/**
	 * Null until createSensorCore runs; owned by this engine, which releases it in
	 * destroySensorCore and onRelease.
	 */
	SensorCore sensorCore;
	SensorDataService sensorService;
	/**
	 * The number of LocationEngineListener objects here drives service subscription in addListener
	 * and removeListener.
	 */
	Queue<LocationEngineListener> listeners = new ConcurrentLinkedQueue<LocationEngineListener>();
}
