package com.draradex.locationengine.lib.locationEngine.serviceStates;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.GeofenceDataService;
import com.draradex.locationengine.lib.data.LocationDataListener;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationUpdateTimeoutListener;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationListener;
import com.draradex.locationengine.lib.data.NetworkLocationTimeoutListener;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.SignificantMotionListener;
import com.draradex.locationengine.lib.data.SignificantMotionTimeoutListener;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.models.data.GeofenceKey;
import com.draradex.locationengine.lib.models.data.LocationSource;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.models.data.SensorDataArray;
import com.draradex.locationengine.lib.models.data.Track;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.ProviderNames;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.GeoUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the geofence update cycle. It picks GPS or network, filters the fixes, updates breaches in
 * the store and notifies listeners. It then schedules the next update or waits for significant
 * motion. The wake lock taken in update() or GeofencerUpdateTask is released in
 * scheduleGeofenceUpdate() or finish().
 */
public final class GeofenceServiceState extends ServiceState implements SignificantMotionListener, SignificantMotionTimeoutListener, LocationDataListener, LocationUpdateTimeoutListener, NetworkLocationListener, NetworkLocationTimeoutListener {

	// values for classifyAgainstThreshold result
	public static final int DISTANCE_CLASS_FAR = 0;
	public static final int DISTANCE_CLASS_MIDDLE = 1;
	public static final int DISTANCE_CLASS_NEAR = 2;

	// the fractional distance inside and outside a geofence used to decide if a geofence has been crossed (exited or entered)
	public static final double BREACH_THRESHOLD_FRACTION = 0.2; // 20% of radius

	// the speed from which the client is considered to be driving:
	public static final double DRIVING_SPEED_THRESHOLD_MPH = 10.0;
	public static final double MAX_DRIVING_SPEED_MPH = 77.67;
	/**
	 * 0.44704 converts mph to m/s. For example, 77.67 mph is about 34.72 m/s and 3.1 mph is about
	 * 1.386 m/s.
	 */
	public static final double MAX_DRIVING_SPEED_MPS = MAX_DRIVING_SPEED_MPH * 0.44704;
	public static final double MAX_WALKING_SPEED_MPH = 3.1;
	public static final double MAX_WALKING_SPEED_MPS = MAX_WALKING_SPEED_MPH * 0.44704;
	/**
	 * NETWORK_FIX_ATTEMPTS is the number of network fixes rejected before filtering ends with the
	 * best one seen. With NETWORK_EGRESS_ATTEMPTS at 2, an exit seen on a network fix is held
	 * back once and reported on the next such fix.
	 */
	public static final int NETWORK_FIX_ATTEMPTS = 3;
	public static final int NETWORK_EGRESS_ATTEMPTS = 2;
	/**
	 * Fix accuracies are compared against these limits.
	 */
	public static final int GPS_MAX_ACCURACY = 150;
	public static final int NETWORK_MAX_ACCURACY = 450;
	/**
	 * The filters compare these with Position.lastUpdate, so that field is taken as the fix age in
	 * milliseconds.
	 */
	public static final int MAX_FILTERED_AGE_GPS = 5000; // milli seconds
	public static final int MAX_FILTERED_AGE_NETWORK = 20000; // milli seconds
	/**
	 * After these delays PositionUpdateTimeoutTask ends the running request with the best fix
	 * received so far.
	 */
	public static final int MAX_UPDATE_NETWORK_TIMEOUT = 135000; // millisecond timeout for max accuracy location
	public static final int MAX_UPDATE_GPS_TIMEOUT = 180000; // millisecond timeout for max accuracy location
	/**
	 * The number of GPS fixes rejected before filtering ends with the best one seen.
	 */
	public static final int FILTER_LIMIT = 3;
	/**
	 * evaluateMovement skips fences whose center is farther than this from the new cluster
	 * position. It uses the same units as the radii it is compared with.
	 */
	public static final double MAX_BREACH_DISTANCE = 536.44;

	/**
	 * update() sets these to 20000 and 10000 ms. updateDelay also sizes the travel allowance in
	 * evaluateMovement. Driving gives 34.72 m/s * 20 s ≈ 694 m, and walking gives 1.386 m/s * 20 s
	 * ≈ 27.7 m.
	 */
	long updateDelay;  // 20 seconds default update/filter time
	long clusterUpdateDelay;  // 10 second default update/filter time
	Position bestGpsLocation;
	Position bestNetworkLocation;
	Position currentLocation;
	/**
	 * 0 only before the first request and after onRelease(). Otherwise it holds the LocationSource
	 * of the last request started, even after that request is cancelled.
	 */
	int currentState;
	int gpsFilterCount;
	int networkFilterCount;
	/**
	 * networkCluster is 1 while a GPS fix should join the cluster started by a network fix. The
	 * hints are 0 or 1, and each one makes the next request use GPS when GPS is enabled.
	 * clusterHint also shortens the next delay.
	 */
	int networkCluster;
	int clusterHint;
	int networkHint;
	int networkTimeout;
	/**
	 * Slot 0 holds the older cluster and slot 1 the newer one. Slots fill from index 0.
	 */
	Track[] gpsClusters; // When we get the new GPS clusters we refresh the network positions with these.
	/**
	 * Copies made in onMotion(). evaluateMovement gives up when gpsClusters still equal these
	 * copies.
	 */
	Track[] gpsClusterSnapshot; // Snapshot of the GPS clusters taken on significant motion.
	/**
	 * Maps a GeofenceKey to a one-element int[] counting deferred network entries. minBreaches
	 * holds the breaches tied for the smallest distance in the last update.
	 */
	Map egressCounts = new ConcurrentHashMap();
	Queue minBreaches = new ConcurrentLinkedQueue();
	public Queue entryListeners = new ConcurrentLinkedQueue();

	public static GeofenceServiceState instance;
	public Queue exitListeners = new ConcurrentLinkedQueue();
	public Queue breachListeners = new ConcurrentLinkedQueue();
	public Queue minBreachListeners = new ConcurrentLinkedQueue();

	// Schedules the periodic geofence updates and the position update timeouts
	ScheduledTaskPool geofencerThreadPool = ConcurrencyManager.getInstance().getDelayedPool("geofencerUpdateThreadPool");
	/**
	 * Both tasks keep a reference back to this state.
	 */
	Runnable geofencerUpdateTask = new GeofencerUpdateTask(this);
	ScheduledTaskPool positionTimeoutThreadPool = ConcurrencyManager.getInstance().getDelayedPool("positionUpdateTimeoutThreadPool");
	Runnable positionTimeoutTask = new PositionUpdateTimeoutTask(this);

	// Data services
	GeofenceDataService geofenceStore = GeofenceDataService.getInstance();
	LocationDataService locationProvider = LocationDataService.getInstance();
	NetworkLocationDataService networkProvider = NetworkLocationDataService.getInstance();
	SignificantMotionDataService activityMonitor = SignificantMotionDataService.getInstance();
	WakeLockDataService serviceLock = WakeLockDataService.getInstance();
	WifiScanDataService wifiStatus = WifiScanDataService.getInstance();

	/*
	Classifies a value against a threshold widened and narrowed by an allowance.
	@param value the value to classify
	@param threshold the threshold to compare against
	@param allowance the allowance around the threshold
	@return DISTANCE_CLASS_FAR above threshold + allowance, DISTANCE_CLASS_MIDDLE at or below threshold - allowance,
	DISTANCE_CLASS_NEAR in between
	*/
	private static int classifyAgainstThreshold(double value, double threshold, double allowance) {

		int result;

		// Example with threshold 100 and allowance 27.7: above 127.7 is FAR, at or below 72.3 is
		// MIDDLE, and anything in between is NEAR.
		if (value > threshold + allowance) {

			result = DISTANCE_CLASS_FAR;

		} else if (value <= threshold - allowance) {

			result = DISTANCE_CLASS_MIDDLE;

		} else {

			result = DISTANCE_CLASS_NEAR;
		}

		return result;
	}

/**
	Calls the onGeofenceEntry() method on the GeofenceEntryListener list.
	@param breach the breach of the geofence that was entered.
 */
	private void notifyEntryListeners(GeofenceBreach breach) {

		// validate the entry listeners
		Queue entryListeners = this.entryListeners;

		if (entryListeners != null) {

			// Each listener's exception is caught and logged, so one failing listener does not
			// stop the rest.
			synchronized (entryListeners) {

				Iterator listenerIterator = entryListeners.iterator();

				while (listenerIterator.hasNext()) {

					try {

						GeofenceEntryListener listener = (GeofenceEntryListener) listenerIterator.next();
						listener.onGeofenceEntry(breach);

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError("LocationEngineGeofenceService", ex);
					}
				}
			}
		}
	}

	/**
	 Calls the onGeofenceExit() method on the GeofenceExitListener list.
	 @param breach the breach of the geofence that was exited.
	 */
	private void notifyExitListeners(GeofenceBreach breach) {

		// validate the exit listeners
		Queue exitListeners = this.exitListeners;

		if (exitListeners != null) {

			synchronized (exitListeners) {

				Iterator listenerIterator = exitListeners.iterator();

				while (listenerIterator.hasNext()) {

					try {

						GeofenceExitListener listener = (GeofenceExitListener) listenerIterator.next();
						listener.onGeofenceExit(breach);

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError("LocationEngineGeofenceService", ex);
					}
				}
			}
		}
	}

	/**
	 * Called for every evaluated geofence, before its exit or entry notification.
	 */
	private void notifyBreachListeners(GeofenceBreach breach) {

		// validate the listeners
		Queue breachListeners = this.breachListeners;

		if (breachListeners != null) {

			synchronized (breachListeners) {

				Iterator listenerIterator = breachListeners.iterator();

				while (listenerIterator.hasNext()) {

					try {

						GeofenceBreachListener listener = (GeofenceBreachListener) listenerIterator.next();
						listener.onGeofenceBreach(breach);

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError("LocationEngineGeofenceService", ex);
					}
				}
			}
		}
	}


/**
 * Hands the live minBreaches queue to each QueueConsumer. The next update clears and refills it,
 * and it may be empty.
 */
private void notifyMinBreachListeners() {

	Queue minBreachListeners = this.minBreachListeners;
	Queue minBreaches = this.minBreaches;

	// validate the listeners
	if (minBreachListeners != null && minBreaches != null) {

		synchronized (minBreachListeners) {

			Iterator listenerIterator = minBreachListeners.iterator();

			while (listenerIterator.hasNext()) {

				try {

					QueueConsumer listener = (QueueConsumer) listenerIterator.next();
					listener.processQueue(minBreaches);

				} catch (Exception ex) {

					ex.printStackTrace();
					ErrorLogger.logError("LocationEngineGeofenceService", ex);
				}
			}
		}
	}
}

		/**
	Checks whether the client moves relative to a nearby geofence in a way that lets the next update wait for significant motion.
	If so, the significant motion listener and timeout listener are attached and they schedule the next update.
	@return true if the listeners were attached and false otherwise.
	 */
	private boolean evaluateMovement() {

		// Needs both GPS cluster slots filled. A true return means the motion listeners now own
		// scheduling the next update.
		Track[] gpsClusters = this.gpsClusters;
		Track[] gpsClusterSnapshot = this.gpsClusterSnapshot;
		GeofenceDataService store = this.geofenceStore;
		SignificantMotionDataService monitor = this.activityMonitor;

		// validate the clusters and the data services
		if (gpsClusters != null && gpsClusterSnapshot != null && store != null && monitor != null) {

			// validate the GPS clusters
			Track oldTrack = gpsClusters[0];
			Track newTrack = gpsClusters[1];

			if (oldTrack != null && newTrack != null) {

				// the snapshot taken on the last significant motion
				Track oldSnapshot = gpsClusterSnapshot[0];
				Track newSnapshot = gpsClusterSnapshot[1];

				// check for stale client location
				if (oldSnapshot != null && oldSnapshot.timestamp == oldTrack.timestamp && oldSnapshot.getX() == oldTrack.getX() && oldSnapshot.getY() == oldTrack.getY()
					&& newSnapshot != null && newSnapshot.timestamp == newTrack.timestamp && newSnapshot.getX() == newTrack.getX() && newSnapshot.getY() == newTrack.getY()) {

					// the gps clusters have not changed since the last significant motion
					return false;
				}

				long oldTime = oldTrack.timestamp;
				long newTime = newTrack.timestamp;
				double p0X = oldTrack.getX();
				double p0Y = oldTrack.getY();
				double p1X = newTrack.getX();
				double p1Y = newTrack.getY();
				// This is the distance between the two cluster positions. Divided by their
				// timestamp gap it gives a speed.
				double distanceMeters = GeoUtils.distance(p0X, p0Y, p1X, p1Y);

				String logMsg = "p0=" + p0X + "," + p0Y;
				logMsg = "p1=" + p1X + "," + p1Y;

				if (distanceMeters > 0.0) {

					// Example: 200 m over 20000 ms is 0.01 m/ms, times 1000 gives 10 m/s, and 10 *
					// 2.23693629 ≈ 22.4 mph, which counts as driving.
					float speedMetersPerSecond = (float) (distanceMeters / (newTime - oldTime)) * 1000.0F; // seconds
					final double speedMph = speedMetersPerSecond * 2.23693629;
					boolean hasDrivingMove = speedMph >= DRIVING_SPEED_THRESHOLD_MPH;
					double updateDelayAllowance;

					logMsg = "speed=" + speedMph + "," + "driving=" + hasDrivingMove;

					// the distance the client may travel until the next update
					if (hasDrivingMove) {

						// The farthest distance the client could cover before the next regular
						// update.
						updateDelayAllowance = MAX_DRIVING_SPEED_MPS * updateDelay / 1000.0;

					} else {

						updateDelayAllowance = MAX_WALKING_SPEED_MPS * updateDelay / 1000.0;
					}


					// the geofences evaluated at the last breach update
					Queue geofencesEvaluatedByXY = store.breachedGeofences;

					for (Object item : geofencesEvaluatedByXY) {

						// reference the geofence
						Geofence geofence = (Geofence) item;
						// The fence center is passed in the same x,y order as the track positions.
						double fenceX = geofence.latitude;
						double fenceY = geofence.longitude;
						int fenceRadiusMeters = geofence.radius;

						// compute the threshold distance from the radius required for a geofence status change
						double breachThreshold = fenceRadiusMeters * BREACH_THRESHOLD_FRACTION;

						// get the distances from the geofence for the old and new locations
						double oldDistance = GeoUtils.distance(fenceX, fenceY, p0X, p0Y);
						double newDistance = GeoUtils.distance(fenceX, fenceY, p1X, p1Y);

						// only check for clients within the range of the fence
						if (newDistance <= MAX_BREACH_DISTANCE) {

							if (store.isActive(geofence)) {

								// check for moving away from the geofence
								if (newDistance - oldDistance >= breachThreshold) {

									int distanceClass = classifyAgainstThreshold(newDistance, fenceRadiusMeters, updateDelayAllowance);

									if (distanceClass != DISTANCE_CLASS_MIDDLE) {

										// onMotion() or onMotionTimeout() detaches both listeners
										// and schedules the next update.
										monitor.addMotionListener(this);
										monitor.addTimeoutListener(this);

										// the motion listeners schedule the next update
										return true;
									}
								}

							} else { // not isActive

								// check for approaching the geofence from the outside
								if (oldDistance - newDistance >= breachThreshold) {

									int distanceClass = classifyAgainstThreshold(newDistance, fenceRadiusMeters, updateDelayAllowance);

									if (distanceClass != DISTANCE_CLASS_FAR) {

										monitor.addMotionListener(this);
										monitor.addTimeoutListener(this);

										// the motion listeners schedule the next update
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		// no movement relevant to a nearby geofence
		return false;
	}

	/**
	 Updates the geofence breaches for the current location and the gps clusters.
	 Calls the breach, entry, exit and min breach listeners according to the new geofence statuses.
	 */
	private void processGeofenceUpdate() {

		// Adds the fix to the GPS clusters, reports each evaluated breach and refreshes
		// minBreaches. It ends by scheduling or by handing off to motion.
		GeofenceDataService store = this.geofenceStore;
		Position currentLocation = this.currentLocation;
		Map egressCounts = this.egressCounts;
		Queue minBreaches = this.minBreaches;

		// validate the store, the current location and the breach state
		if (store != null && currentLocation != null && egressCounts != null && minBreaches != null) {

			// evaluate the breaches for the current location
			Queue geofencesEvaluatedByDistance = store.updateBreaches(currentLocation);
			Position location = this.currentLocation;
			Track[] gpsClusters = this.gpsClusters;
			Track[] gpsClusterSnapshot = this.gpsClusterSnapshot;

			// validate the current location, the gps clusters and network clusters
			if (location != null && gpsClusters != null && gpsClusterSnapshot != null) {

				// get the most recent gps cluster
				int size = 0;

				// The slots fill from 0, so the latest cluster is at size - 1.
				for (int indexer = 0; indexer < gpsClusters.length; indexer++) {

					if (gpsClusters[indexer] != null) {

						size++;
					}
				}

				// validate the cluster
				Track cluster;

				if (size > 0) {

					cluster = gpsClusters[size - 1];

				} else {

					cluster = null;
				}

				// keep adding to the latest cluster while a network cluster is open or the cluster is empty, else start a new cluster
				if (cluster != null && (this.networkCluster != 0 || cluster.getPointCount() <= 0)) {

					String logMsg = "networkCluster=" + this.networkCluster + "," + "clusterDataSize=" + cluster.getPointCount();

				} else {

					// start a new cluster
					cluster = new Track();
					cluster.timestamp = location.timestamp;

					// shuffle the gps clusters if necessary
					if (size > 1) {

						for (int indexer = 0; indexer < size - 1; indexer++) {

							gpsClusters[indexer] = gpsClusters[indexer + 1];
						}

						size = 1;
					}

					// stash the new cluster
					gpsClusters[size] = cluster;
				}

				// extend the cluster bounds with the new geopoint
				if (cluster.position == null) {

					cluster.position = new BoundingBox();
				}

				BoundingBox bounds = cluster.position;
				Double x = location.x;
				Double y = location.y;

				// All four bounds null marks a box with no points yet.
				if (bounds.minY == null && bounds.minX == null && bounds.maxY == null && bounds.maxX == null) {

					bounds.maxY = y;
					bounds.minY = y;
					bounds.maxX = x;
					bounds.minX = x;

				} else {

					// else-if is enough because minX <= maxX always holds once a point is set.
					if (x < bounds.minX) {

						bounds.minX = x;

					} else if (x > bounds.maxX) {

						bounds.maxX = x;
					}

					if (y < bounds.minY) {

						bounds.minY = y;

					} else if (y > bounds.maxY) {

						bounds.maxY = y;
					}
				}

				// update the cluster segment lengths
				int clusterDataSize = cluster.points.size();

				// The new point is measured against the last stored point. This happens only once
				// the cluster holds one or more points.
				if (clusterDataSize > 0) {

					Position oldPosition = (Position) cluster.points.get(clusterDataSize - 1);
					double distance = GeoUtils.distance(oldPosition.x, oldPosition.y, location.x, location.y);

					if (distance > cluster.maxValue) {

						cluster.maxValue = distance;
					}

					if (distance < cluster.minValue) {

						cluster.minValue = distance;
					}

					cluster.length += distance;
				}

				// add the new position
				cluster.points.add(location);
				// The next fix starts a new cluster unless a hint sets this again.
				this.networkCluster = 0;
			}

			Queue geofencesEvaluatedByXY = geofencesEvaluatedByDistance;

			// An empty queue means no geofence was evaluated.
			if (geofencesEvaluatedByXY.peek() != null) {

				// iterate the current geofence breach list
				Iterator geofenceKeyIterator = geofencesEvaluatedByXY.iterator();

				// the lowest of the breach distances of all breached keys
				double minDist = Long.MAX_VALUE;

				// whether the current location came from the network provider
				boolean isNetwork;

				if (currentLocation.getSource() == LocationSource.NETWORK) {

					isNetwork = true;

				} else {

					isNetwork = false;
				}

				// report the breaches, entries and exits
				while (geofenceKeyIterator.hasNext()) {

					Geofence geofence = (Geofence) geofenceKeyIterator.next();
					GeofenceKey key = geofence.getKey();
					GeofenceBreach breach = geofence.breach;

					// notify the breach listeners
					notifyBreachListeners(breach);

					// call entry or exit listeners
					if (geofence.active) {

						notifyEntryListeners(breach);

					} else if (geofence.expired) {

						// An exit from a network fix is reported only when the count has reached
						// NETWORK_EGRESS_ATTEMPTS - 1.
						if (isNetwork) {

							int[] egressConfidence = (int[]) egressCounts.get(key);

							// initialize the egress confidence value
							if (egressConfidence == null) {

								egressConfidence = new int[]{0};
								egressCounts.put(key,  egressConfidence);
							}

							String logMsg = "egressConfidence=" + egressConfidence[0];

							if (egressConfidence[0] + 1 < NETWORK_EGRESS_ATTEMPTS) {

								egressConfidence[0]++;

								// restore the geofence and confirm the change with another location first
								store.addActive(geofence);
								networkHint = 1;
								pause();

								return;

							}
						}

						notifyExitListeners(breach);

					} else {

						// reset the egress count
						egressCounts.remove(key);
					}

					// adjust the minimum breach
					if (breach.distance < minDist) {

						minDist = breach.distance;
					}
				}

				// find all distances that are equal to the minimum and put them on the min list
				synchronized (minBreaches) {

					// Cleared and refilled under its lock. Exact equality collects every breach
					// tied at the minimum.
					minBreaches.clear();

					geofenceKeyIterator = geofencesEvaluatedByXY.iterator();

					while (geofenceKeyIterator.hasNext()) {

						Geofence fence = (Geofence) geofenceKeyIterator.next();
						GeofenceBreach breach = fence.breach;

						if (minDist == breach.distance) {

							minBreaches.add(breach);
							String logMsg = "minBreach=" + breach;
						}
					}
				}

				notifyMinBreachListeners();

				// When evaluateMovement() attached the motion listeners, they do the scheduling
				// instead.
				if (!evaluateMovement()) {

					// schedule the next update
					scheduleGeofenceUpdate();
				}

			} else {

				// An empty queue is still sent so listeners learn there is no nearest breach.
				minBreaches.clear();

				// send empty queue to min breach listeners
				notifyMinBreachListeners();

				// schedule the next update
				scheduleGeofenceUpdate();
			}
		}
	}

	/**
	 * Queues the next update and ends the cycle by releasing the wake lock. It does nothing if
	 * onRelease() has cleared the pool, task or lock.
	 */
	private void scheduleGeofenceUpdate() {

		ScheduledTaskPool geofencerThreadPool = this.geofencerThreadPool;
		Runnable geofencerUpdateTask = this.geofencerUpdateTask;
		WakeLockDataService serviceLock = this.serviceLock;

		if (geofencerThreadPool != null && geofencerUpdateTask != null && serviceLock != null) {

			long delay = updateDelay;

			// clusterHint stays set until the next request starts, so the shorter 10 s delay
			// applies until then.
			if (clusterHint == 1) {

				delay = clusterUpdateDelay;
			}

			// schedule the next update, sooner after a cluster hint
			geofencerThreadPool.enqueueDelayed(geofencerUpdateTask, delay);

			// completed one filter update cycle so release the update states wake lock
			serviceLock.release("LocationEngineGeofenceService");

		}
	}

	/**
	 * Starts one location request and its timeout. If neither wifi nor GPS is available it only
	 * schedules the next update.
	 */
	private void startLocationDataUpdates() {

		WifiScanDataService wifiStatus = this.wifiStatus;
		LocationDataService locationProvider = this.locationProvider;
		NetworkLocationDataService networkProvider = this.networkProvider;
		ScheduledTaskPool positionTimeoutThreadPool = this.positionTimeoutThreadPool;
		Runnable positionTimeoutTask = this.positionTimeoutTask;

		// validate the position providers
		if (wifiStatus != null && locationProvider != null && networkProvider != null && positionTimeoutThreadPool != null && positionTimeoutTask != null) {

			// check whether or not the network and GPS are enabled
			boolean hasWifiEnabled = wifiStatus.isActive();
			boolean hasGpsEnabled = locationProvider.handleState(LocationSource.GPS);
			String logMsg = "wifiScan=" + (hasWifiEnabled ? 1 : 0) + "," + "gps=" + (hasGpsEnabled ? 1 : 0);

			if (!hasWifiEnabled && !hasGpsEnabled) {

				// no location provider is available, so try again at the next scheduled update
				scheduleGeofenceUpdate();

			} else {

				logMsg = "startLocationDataUpdates:" + "wifiScan=" + (hasWifiEnabled ? 1 : 0) + "," + "networkHint=" + networkHint + "," + "networkTimeout=" + networkTimeout + "," + "clusterHint=" + clusterHint;

				// use gps if available and wifi is off or a hint asks for it, else network
				if (hasGpsEnabled && (!hasWifiEnabled || networkHint == 1 || networkTimeout == 1 || clusterHint == 1)) {

					// update the current cluster flag so that the location data can be added to the cluster correctly
					if (networkHint == 1 || clusterHint == 1) {

						Position location = currentLocation;

						if (location != null && location.getSource() == LocationSource.NETWORK) {

							networkCluster = 1;
						}
					}

					// reset the hints because we're about to use them
					networkHint = 0;
					networkTimeout = 0;
					clusterHint = 0;
					gpsFilterCount = 0;
					// The seed has maximum accuracy and age, so the first real fix replaces it.
					// The other best location is set to null so its handler ignores stray
					// callbacks.
					bestGpsLocation = new Position();
					bestGpsLocation.accuracy = Double.MAX_VALUE;
					bestGpsLocation.lastUpdate = Long.MAX_VALUE;
					bestNetworkLocation = null;

					// cancel the network broadcast and timeout listeners
					networkProvider.removeLocationListener(this);
					networkProvider.removeTimeoutListener(this);

					// start listening for broadcasted gps location data updates
					locationProvider.addListener(this);
					locationProvider.addTimeoutListener(this);

					// start listening for a gps timeout
					positionTimeoutThreadPool.enqueueDelayed(positionTimeoutTask, MAX_UPDATE_GPS_TIMEOUT);

					currentState = LocationSource.GPS;

				} else {

					// use the network provider
					networkFilterCount = 0;
					bestNetworkLocation = new Position();
					bestNetworkLocation.accuracy = Double.MAX_VALUE;
					bestNetworkLocation.lastUpdate = Long.MAX_VALUE;
					bestGpsLocation = null;

					// cancel the gps broadcast and timeout listeners
					locationProvider.removeListener(this);
					locationProvider.removeTimeoutListener(this);

					// start listening for broadcasted network location data updates and potential timeouts
					networkProvider.addLocationListener(this);
					networkProvider.addTimeoutListener(this);

					// listen for timeout to update the network location
					positionTimeoutThreadPool.enqueueDelayed(positionTimeoutTask, MAX_UPDATE_NETWORK_TIMEOUT);

					currentState = LocationSource.NETWORK;

				}

			}

		}
	}

	@Override
	protected void handleMessage(int what, Object messageData) {

		switch (what) {

			// Message 2 starts a location request. All other messages go to ServiceState.
			case 2: {

				startLocationDataUpdates();

				break;
			}

			default: {

				super.handleMessage(what, messageData);

				break;
			}
		}
	}

	/**
	 * Accepts a fix at once when it is within 150 m and 5000 ms old. Otherwise it keeps the best
	 * fix until FILTER_LIMIT rejections or the timeout.
	 */
	@Override
	public void onLocationBroadcast(Position location) {

		String logMsg = "onLocationData:" + gpsFilterCount;
		Position bestGpsLocation = this.bestGpsLocation;

		if (bestGpsLocation != null) {

			// filter the location: max accuracy requirement: 150 meters
			if (location != null) {

				double accuracy = location.accuracy;
				long lastUpdate = location.lastUpdate;

				if (accuracy <= (double) GPS_MAX_ACCURACY && lastUpdate <= MAX_FILTERED_AGE_GPS) {

					// update the best location
					bestGpsLocation = location;
					this.bestGpsLocation = bestGpsLocation;

					// the location is good enough, stop filtering
					gpsFilterCount = FILTER_LIMIT;

				} else {

					logMsg = "filtered gps location:" + "accuracy=" + accuracy + "," + "age=" + lastUpdate;

					// A rejected fix replaces the best one only if it is at least as accurate and
					// newer.
					if (accuracy <= bestGpsLocation.accuracy && lastUpdate < bestGpsLocation.lastUpdate) {

						bestGpsLocation = location;
						this.bestGpsLocation = bestGpsLocation;
					}

					gpsFilterCount++;
				}
			}

			// Reached on a good fix, after FILTER_LIMIT rejections, or from
			// PositionUpdateTimeoutTask with a null location.
			if (gpsFilterCount == FILTER_LIMIT) {

				bestGpsLocation = this.bestGpsLocation;

				// cancel the data updates
				cancelLocationUpdates();

				// The best fix is checked against the limits again. If it fails, onTimeout()
				// starts a new request with the hints unchanged.
				if (bestGpsLocation.accuracy <= GPS_MAX_ACCURACY && bestGpsLocation.lastUpdate <= MAX_FILTERED_AGE_GPS) {

					currentLocation = bestGpsLocation;

					// report the position for debugging
					logMsg = "currentPosition=" + bestGpsLocation.timestamp + ", " + ProviderNames.providerName(bestGpsLocation.sensorType) + ", " + bestGpsLocation.x + ", " + bestGpsLocation.y + ", " + bestGpsLocation.altitude + ", " + bestGpsLocation.speed + ", " + bestGpsLocation.heading + ", " + bestGpsLocation.accuracy + ", " + bestGpsLocation.lastUpdate;

					// update the geofence status
					processGeofenceUpdate();

				} else {

					logMsg = "filtered best gps location:" + "accuracy=" + bestGpsLocation.accuracy + "," + "age=" + bestGpsLocation.lastUpdate;

					// restart the location data updates
					onTimeout();
				}
			}
		}
	}

	/**
	 * Takes significant motion or no motion. Either way both listeners are detached and the next
	 * update is scheduled.
	 */
	@Override
	public void onMotion(SensorDataArray sensorDataArray, boolean motionStatus) {

		SignificantMotionDataService activityMonitor = this.activityMonitor;
		Track[] gpsClusters = this.gpsClusters;
		Track[] gpsClusterSnapshot = this.gpsClusterSnapshot;

		// detach the significant motion listeners
		if (activityMonitor != null && gpsClusters != null && gpsClusterSnapshot != null) {

			activityMonitor.removeMotionListener(this);
			activityMonitor.removeTimeoutListener(this);

			// on motion, snapshot the gps clusters and ask for a clustered update
			if (motionStatus) {

				// get the gps clusters
				Track gpsCluster1 = gpsClusters[0];
				Track gpsCluster2 = gpsClusters[1];

				// The copies are made with new Track(...), so later changes to gpsClusters can be
				// told apart from them.
				if (gpsCluster1 != null && gpsCluster2 != null) {

					clusterHint = 1;
					gpsClusterSnapshot[0] = new Track(gpsCluster1);
					gpsClusterSnapshot[1] = new Track(gpsCluster2);
				}
			}

			// schedule the next update
			scheduleGeofenceUpdate();
		}
	}

	@Override
	protected void onUpdate(Map settings) {

		// Starts the service. It takes the wake lock, resets the clusters, hints and delays,
		// resumes both pools and calls pause().
		WakeLockDataService serviceLock = this.serviceLock;
		ScheduledTaskPool geofencerThreadPool = this.geofencerThreadPool;
		Runnable geofencerUpdateTask = this.geofencerUpdateTask;
		ScheduledTaskPool positionTimeoutThreadPool = this.positionTimeoutThreadPool;

		// validate the thread pools, the update task and the wake lock
		if (serviceLock != null && geofencerThreadPool != null && geofencerUpdateTask != null && positionTimeoutThreadPool != null) {

			// acquire a wakelock for the process update
			serviceLock.acquire("LocationEngineGeofenceService");


			// initialize the current cluster and movement hints
			gpsClusters = new Track[2];
			gpsClusterSnapshot = new Track[2];
			networkHint = 0;
			clusterHint = 0;
			networkCluster = 0;
			networkTimeout = 0;
			updateDelay = 20000;
			clusterUpdateDelay = 10000;

			geofencerThreadPool.resume();
			positionTimeoutThreadPool.resume();

			pause();
		}
	}

	/**
	 * Restarts a request after a GPS fix fails the limits, without changing any hint.
	 */
	@Override
	public void onTimeout() {

		// cancel location updates
		cancelLocationUpdates();

		startLocationDataUpdates();
	}

	/**
	 * Same filtering as the GPS handler, with limits of 450 m and 20000 ms and
	 * NETWORK_FIX_ATTEMPTS.
	 */
	@Override
	public void onNetworkLocation(Position location) {

		String logMsg = "onNetworkLocationData:" + networkFilterCount;
		Position bestNetworkLocation = this.bestNetworkLocation;

		if (bestNetworkLocation != null) {

			// filter the location: max accuracy requirement: 450 meters
			if (location != null) {

				double accuracy = location.accuracy;
				long lastUpdate = location.lastUpdate;

				if (accuracy <= (double) NETWORK_MAX_ACCURACY && lastUpdate <= MAX_FILTERED_AGE_NETWORK) {

					// update the best location
					bestNetworkLocation = location;
					this.bestNetworkLocation = bestNetworkLocation;

					// the location is good enough, stop filtering
					networkFilterCount = NETWORK_FIX_ATTEMPTS;

				} else {

					logMsg = "filtered network location:" + "accuracy=" + accuracy + "," + "age=" + lastUpdate;

					if (accuracy <= bestNetworkLocation.accuracy && lastUpdate < bestNetworkLocation.lastUpdate) {

						bestNetworkLocation = location;
						this.bestNetworkLocation = bestNetworkLocation;
					}

					networkFilterCount++;
				}
			}

			// Reached on a good fix, after NETWORK_FIX_ATTEMPTS rejections, or from
			// PositionUpdateTimeoutTask with a null location.
			if (networkFilterCount == NETWORK_FIX_ATTEMPTS) {

				bestNetworkLocation = this.bestNetworkLocation;

				// cancel the data updates
				cancelLocationUpdates();

				if (bestNetworkLocation.accuracy <= NETWORK_MAX_ACCURACY && bestNetworkLocation.lastUpdate <= MAX_FILTERED_AGE_NETWORK) {

					currentLocation = bestNetworkLocation;

					// report the position for debugging
					logMsg = "currentPosition=" + bestNetworkLocation.timestamp + ", " + ProviderNames.providerName(bestNetworkLocation.sensorType) + ", " + bestNetworkLocation.x + ", " + bestNetworkLocation.y + ", " + bestNetworkLocation.altitude + ", " + bestNetworkLocation.speed + ", " + bestNetworkLocation.heading + ", " + bestNetworkLocation.accuracy + ", " + bestNetworkLocation.lastUpdate;

					// update the geofence status
					processGeofenceUpdate();

				} else {

					logMsg = "filtered best network location:" + "accuracy=" + bestNetworkLocation.accuracy + "," + "age=" + bestNetworkLocation.lastUpdate;

					// restart the location data updates after a network timeout
					onNetworkTimeout();
				}
			}
		}
	}

	/**
	 * Stops the cycle. It empties the listener queues, detaches from every provider, suspends both
	 * pools and releases the wake lock.
	 */
	@Override
	protected void onFinish(Map settings) {

		Queue minBreaches = this.minBreaches;
		Queue entryListeners = this.entryListeners;
		Queue exitListeners = this.exitListeners;
		Queue breachListeners = this.breachListeners;
		Queue minBreachListeners = this.minBreachListeners;
		SignificantMotionDataService activityMonitor = this.activityMonitor;
		ScheduledTaskPool geofencerThreadPool = this.geofencerThreadPool;
		ScheduledTaskPool positionTimeoutThreadPool = this.positionTimeoutThreadPool;
		WakeLockDataService serviceLock = this.serviceLock;

		// validate the listeners, the data services and the thread pools
		if (minBreaches != null && entryListeners != null && exitListeners != null && breachListeners != null && minBreachListeners != null && activityMonitor != null && geofencerThreadPool != null && positionTimeoutThreadPool != null && serviceLock != null) {

			minBreaches.clear();
			entryListeners.clear();
			exitListeners.clear();
			breachListeners.clear();
			minBreachListeners.clear();
			activityMonitor.removeMotionListener(this);
			activityMonitor.removeTimeoutListener(this);
			cancelLocationUpdates();
			geofencerThreadPool.suspend();
			positionTimeoutThreadPool.suspend();

			// the last process update didn't occur, so release the wake lock
			serviceLock.release("LocationEngineGeofenceService");
		}
	}

	/**
	 * Drops every reference. After this the null checks make the other methods skip their work.
	 */
	@Override
	protected void onRelease() {
		super.onRelease();

		geofenceStore = null;
		locationProvider = null;
		Map egressCounts = this.egressCounts;

		if (egressCounts != null) {

			egressCounts.clear();
			this.egressCounts = null;
		}

		Track[] gpsClusters = this.gpsClusters;

		if (gpsClusters != null) {

			if (gpsClusters[0] != null) {

				gpsClusters[0] = null;
			}

			if (gpsClusters[1] != null) {

				gpsClusters[1] = null;
			}

			this.gpsClusters = null;
		}

		Track[] gpsClusterSnapshot = this.gpsClusterSnapshot;

		if (gpsClusterSnapshot != null) {

			if (gpsClusterSnapshot[0] != null) {

				gpsClusterSnapshot[0] = null;
			}

			if (gpsClusterSnapshot[1] != null) {

				gpsClusterSnapshot[1] = null;
			}

			this.gpsClusterSnapshot = null;
		}

		bestGpsLocation = null;
		bestNetworkLocation = null;
		currentLocation = null;
		currentState = 0;
		networkProvider = null;
		Queue minBreaches = this.minBreaches;

		if (minBreaches != null) {

			minBreaches.clear();
			this.minBreaches = null;
		}

		Queue entryListeners = this.entryListeners;

		if (entryListeners != null) {

			entryListeners.clear();
			this.entryListeners = null;
		}

		Queue exitListeners = this.exitListeners;

		if (exitListeners != null) {

			exitListeners.clear();
			this.exitListeners = null;
		}

		Queue breachListeners = this.breachListeners;

		if (breachListeners != null) {

			breachListeners.clear();
			this.breachListeners = null;
		}

		Queue minBreachListeners = this.minBreachListeners;

		if (minBreachListeners != null) {

			minBreachListeners.clear();
			this.minBreachListeners = null;
		}

		geofencerUpdateTask = null;
		positionTimeoutTask = null;
		ScheduledTaskPool geofencerThreadPool = this.geofencerThreadPool;

		if (geofencerThreadPool != null) {

			geofencerThreadPool.release();
			this.geofencerThreadPool = null;
		}

		ScheduledTaskPool positionTimeoutThreadPool = this.positionTimeoutThreadPool;

		if (positionTimeoutThreadPool != null) {

			positionTimeoutThreadPool.release();
			this.positionTimeoutThreadPool = null;
		}

		activityMonitor = null;
		serviceLock = null;
		wifiStatus = null;
	}

	@Override
	public void onNetworkTimeout() {

		// cancel location update
		cancelLocationUpdates();

		// update the hint so the next request prefers gps
		networkTimeout = 1;

		startLocationDataUpdates();
	}

	/**
	 * No significant motion came before the monitor's timeout, so schedule with the current delay.
	 */
	@Override
	public void onMotionTimeout() {

		SignificantMotionDataService activityMonitor = this.activityMonitor;

		if (activityMonitor != null) {

			activityMonitor.removeMotionListener(this);
			activityMonitor.removeTimeoutListener(this);
			scheduleGeofenceUpdate();
		}
	}

	/**
	 * Detaches only the provider named by currentState and cancels every pending position timeout.
	 * currentState itself is left unchanged.
	 */
	void cancelLocationUpdates() {

		int currentState = this.currentState;
		NetworkLocationDataService networkProvider = this.networkProvider;
		LocationDataService locationProvider = this.locationProvider;
		ScheduledTaskPool positionTimeoutThreadPool = this.positionTimeoutThreadPool;

		// validate the current position data source and the providers
		if (currentState != 0 && networkProvider != null && locationProvider != null && positionTimeoutThreadPool != null) {

			if (currentState == LocationSource.NETWORK) {

				networkProvider.removeLocationListener(this);
				networkProvider.removeTimeoutListener(this);

			} else if (currentState == LocationSource.GPS) {

				locationProvider.removeListener(this);
				locationProvider.removeTimeoutListener(this);

			}

			// cancel the pending position timeout
			positionTimeoutThreadPool.cancelAll();

		}
	}
}
