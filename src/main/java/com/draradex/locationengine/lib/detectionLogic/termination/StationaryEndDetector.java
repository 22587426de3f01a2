/*
 * Decides when a device that has been stationary starts moving again, and reports this as
 * STATIONARY_END to the processor that sent STATIONARY_START. It watches two signals. A wakeup or
 * proximity change leads to a significant-motion check. Alongside it runs a repeating cycle of
 * wifi or GPS fixes, with accepted passive fixes between them, which are fused into one position
 * estimate, and a fix too far from that estimate ends the stationary state. StationaryCheckTask
 * drives the cycle from the scheduler: it takes the wake lock and calls checkLocationSources, and
 * each path that then waits for the next cycle releases the lock. After release() nulls the
 * fields, most handlers find a null and return.
 */
package com.draradex.locationengine.lib.detectionLogic.termination;

import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.CHECK_PROXIMITY_CHANGE;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.CHECK_SIGNIFICANT_MOTION;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.CHECK_SIGNIFICANT_MOTION_WAKEUP;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.LOCATION_DETECTION;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.PASSIVE_LOCATION_DETECTION;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.STATIONARY_END;
import static com.draradex.locationengine.lib.detectionLogic.DetectionEvent.WIFI_LOCATION_DETECTION;

import com.draradex.locationengine.lib.concurrent.ConcurrencyManager;
import com.draradex.locationengine.lib.concurrent.ScheduledTaskPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.detectionLogic.DetectionEvent;
import com.draradex.locationengine.lib.detectionLogic.DetectionProcessor;
import com.draradex.locationengine.lib.detectionLogic.features.GpsLocationFeature;
import com.draradex.locationengine.lib.detectionLogic.features.NetworkLocationFeature;
import com.draradex.locationengine.lib.detectionLogic.features.PassiveLocationFeature;
import com.draradex.locationengine.lib.detectionLogic.features.ProximityChangeFeature;
import com.draradex.locationengine.lib.detectionLogic.features.SignificantMotionFeature;
import com.draradex.locationengine.lib.models.data.LocationSource;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.maputils.GeoUtils;

public final class StationaryEndDetector extends DetectionProcessor {

	/**
	 * The same id is used for every acquire and release of the shared wake lock, both here and in
	 * StationaryCheckTask.
	 */
	static final String CONTEXT_ID = "DetectTerminationStationary";

	/**
	 * Delay before the check task runs again when no location source could be started or a
	 * location request timed out.
	 */
	private static final long LOCATION_QUIET_CHECK_PERIOD = 20000L;

	/**
	 * Delay before the next check after a fix has been taken or fused; passive fixes may be fused
	 * in between.
	 */
	private static final long LOCATION_TIMEOUT_PERIOD = 60000L;

	/**
	 * Passive fixes with an accuracy value above this are not fused.
	 */
	private static final double MAX_ACCURACY_STATIONARY = 450.0;

	/**
	 * Upper bound on a passive fix's lastUpdate value for that fix to be fused.
	 */
	private static final long FRESHEST_PREVIOUS_LOCATION_TIME = 20000L;

	/**
	 * Resumed on STATIONARY_START, suspended on STATIONARY_END and released in release().
	 */
	ScheduledTaskPool scheduler = ConcurrencyManager.getInstance().getDelayedPool("stationaryEndDetectThreadPool");
	
    /**
     * One task instance is reused for every scheduled check and holds a back-reference to this
     * detector.
     */
    Runnable timeoutTask = new StationaryCheckTask(this);
	
    GpsLocationFeature locationDetection = new GpsLocationFeature();
        
    PassiveLocationFeature passiveDetection = new PassiveLocationFeature();

    ProximityChangeFeature proximityDetection = new ProximityChangeFeature();
    
    /**
     * Runs the significant-motion check after a wakeup; a false result re-arms the wakeup and
     * proximity features.
     */
    SignificantMotionFeature motionDetection = new SignificantMotionFeature();

    /**
     * Second instance, used only for the wakeup stage, so the wakeup and the check are switched on
     * and off independently.
     */
    SignificantMotionFeature motionWakeupDetection = new SignificantMotionFeature();

    NetworkLocationFeature wifiDetection = new NetworkLocationFeature();
    
    LocationDataService providerStatus = LocationDataService.getInstance();
    
    SignificantMotionDataService motionSensor = SignificantMotionDataService.getInstance();
    
    WakeLockDataService wakeLock = WakeLockDataService.getInstance();
    
    WifiScanDataService wifiState = WifiScanDataService.getInstance();

    /**
     * Last fix from an active wifi or GPS request; a passive fix identical to it is dropped.
     */
    Position lastLocation;

    /**
     * Running fused estimate: null until the first fix after STATIONARY_START, then updated in
     * place.
     */
    Position fusedPosition;
    
    /**
     * Releases the owned features and the scheduler and nulls the fields the handlers read, so
     * later events and a pending check task stop at their null checks.
     */
    @Override
    public final void release() {

    	super.release();
    	
    	this.providerStatus = null;
    	
    	if (this.locationDetection != null) {
    	
    		this.locationDetection.release();	
    		
    		this.locationDetection = null;    		
    	}
   
    	this.lastLocation = null;

    	this.fusedPosition = null;

        if (this.wifiDetection != null) {
        	
        	this.wifiDetection.release();
        	
        	this.wifiDetection = null;
    	}

        if (this.passiveDetection != null) {
        	
        	this.passiveDetection.release();
        	
        	this.passiveDetection = null;
    	}
    	
        if (this.proximityDetection != null) {
        	
        	this.proximityDetection.release();
        	
        	this.proximityDetection = null;
    	}

    	this.timeoutTask = null;
    	
        if (this.scheduler != null) {
        	
        	this.scheduler.release();
        	
        	this.scheduler = null;
    	}
        
    	if (this.motionDetection != null) {
    		
    		this.motionDetection.release();
    		
    		this.motionDetection = null;
    	}
    	
    	if (this.motionWakeupDetection != null) {
    		
    		this.motionWakeupDetection.release();
    		
    		this.motionWakeupDetection = null;
    	}

        this.motionSensor = null;

        // Released under CONTEXT_ID before the field is nulled; StationaryCheckTask reads this
        // field and returns once it is null.
        if (this.wakeLock != null) {

        	this.wakeLock.release(CONTEXT_ID);
        }

        this.wakeLock = null;
        
        this.wifiState = null;
    }

    /**
     * Starts one location request for the current cycle. It uses wifi when the scan service is
     * active, otherwise GPS when that provider is available; if neither is, it schedules itself
     * again after LOCATION_QUIET_CHECK_PERIOD. Both callers acquire the wake lock first. The
     * request paths keep it until the fix or timeout arrives, and the idle path releases it here.
     */
    final void checkLocationSources() {

        final PassiveLocationFeature passive = this.passiveDetection;
        
        final WifiScanDataService wifiState = this.wifiState;
        
        final LocationDataService providerStatus = this.providerStatus;
        
        final ScheduledTaskPool scheduler = this.scheduler;
        
        final Runnable timeoutTask = this.timeoutTask;
        
        final WakeLockDataService wakeLock = this.wakeLock;
        
        final DetectionProcessor wifiFeature = this.wifiDetection;
        
        final DetectionProcessor locationFeature = this.locationDetection;

        // Each field is read once into a local and checked, so a later nulling by release() does
        // not affect this call; any null ends the call.
        if (passive == null || wifiState == null || providerStatus == null || scheduler == null || timeoutTask == null || wakeLock == null || wifiFeature == null || locationFeature == null) {

            return;
        }

        // stop passive detection
        passive.postMessage(this, PASSIVE_LOCATION_DETECTION, Boolean.FALSE);

        // Wifi is preferred. When both sources are available only the wifi request is posted, and
        // a NETWORK_LOCATION_DETECTION_TIMEOUT later falls back to GPS.
        final boolean wifiDetectionEnabled = wifiState.isActive() ? true : false;

        final boolean locationDetectionEnabled = providerStatus.handleState(LocationSource.GPS) ? true : false;

        // if neither wifi nor the location provider is available, check again later
        if (!wifiDetectionEnabled && !locationDetectionEnabled) {

            scheduler.enqueueDelayed(timeoutTask, LOCATION_QUIET_CHECK_PERIOD);

            wakeLock.release(CONTEXT_ID);

        } else {

            if (wifiDetectionEnabled) {

                wifiFeature.postMessage(this, WIFI_LOCATION_DETECTION, null);
            } else {

                locationFeature.postMessage(this, LOCATION_DETECTION, null);
            }
        }
    }
    
	/**
	 * Merges a new fix into fusedPosition, or ends the stationary state when the fix disagrees
	 * with it, then arms the next cycle. The gap between the two positions is measured in units of
	 * their combined accuracy, sqrt(acc0² + acc1²). At 1 or more, STATIONARY_END is posted and the
	 * method returns without rescheduling and without releasing the wake lock.
	 */
	private void fuseLocation(Position location) {
		
        final ScheduledTaskPool scheduler = this.scheduler;
        
        final Runnable timeoutTask = this.timeoutTask;
        
        final PassiveLocationFeature passive = this.passiveDetection;
        
        final WakeLockDataService wakeLock = this.wakeLock;
        
        if (scheduler == null || timeoutTask == null || passive == null || wakeLock == null) {
        	
        	return;
        }

		if (fusedPosition == null) {
			
			// The first fix is kept by reference, so the in-place updates below also change that
			// Position object, which can be the one held in lastLocation.
			fusedPosition = location;
			
		} else {

			Position p0 = fusedPosition;
			
			double x0 = p0.x;
			
			double y0 = p0.y;
			
			double acc0 = p0.accuracy;
			
			double x1 = location.x;
			
			double y1 = location.y;
			
			double acc1 = location.accuracy;
			
			double deltaDistance = GeoUtils.distance(x0, y0, x1, y1);
			
			double accDistance = Math.sqrt(acc0 * acc0 + acc1 * acc1);
			
			// Example: acc0 = 30 and acc1 = 40 give accDistance 50. A distance of 40 gives 0.8 and
			// the fixes are fused; a distance of 50 gives 1.0 and ends the stationary state.
			double deltaStdDevs = deltaDistance / accDistance;
			
			double confidenceInterval = 1;
		
			if (deltaStdDevs >= confidenceInterval) {
				
				// fused location is outside accuracy interval of new location, this is not stationary

                // post stationary end message
                postMessage(this, STATIONARY_END, null);
                
                return;
			}
				
			// Inverse-variance fusion: the fused variance is acc0²·acc1²/(acc0²+acc1²). With 30
			// and 40 that is 576, so the fused accuracy is 24, smaller than either input.
			double fusedAccuracy = Math.sqrt((acc0 * acc0 * acc1 * acc1) / (acc0 * acc0 + acc1 * acc1));
			
			double fusedVarianceXY = fusedAccuracy * fusedAccuracy;
			
			// Each coordinate is weighted by the fused variance over its own variance. With 30 and
			// 40 the weights are 576/900 = 0.64 and 576/1600 = 0.36, which sum to 1, so the result
			// is pulled toward the more accurate fix.
			double fusedX = x0 * (fusedVarianceXY / (acc0 * acc0)) + x1 * (fusedVarianceXY / (acc1 * acc1));
			
			double fusedY = y0 * (fusedVarianceXY / (acc0 * acc0)) + y1 * (fusedVarianceXY / (acc1 * acc1)); 
			
			// update the existing object in place
			p0.x = fusedX;
			p0.y = fusedY;
			p0.accuracy = fusedAccuracy;
		}

		// schedule the next location source check
		scheduler.submitDelayed(timeoutTask, LOCATION_TIMEOUT_PERIOD);
        
        // turn on passive detection
    	passive.postMessage(this, PASSIVE_LOCATION_DETECTION, Boolean.TRUE);
    	
        // Both the first fix and each fused one reach here. With the next check scheduled and
        // passive fixes re-enabled, the wake lock taken for this cycle is dropped.
        wakeLock.release(CONTEXT_ID);
	}

	/**
	 * Acts only on STATIONARY_START. It clears the location state and attaches the sender. It then
	 * arms the wakeup and proximity features or, when significant motion is not supported, starts
	 * the location cycle at once under the wake lock.
	 */
	@Override
   	protected final void handleEventStart(DetectionProcessor sender, DetectionEvent event, Object parameters) {

		switch (event) {
		
		case STATIONARY_START:
			
            final ScheduledTaskPool scheduler = this.scheduler;
            
            final SignificantMotionDataService motionSensor = this.motionSensor;
            
            final SignificantMotionFeature motionWakeupDetection = this.motionWakeupDetection;
            
            final ProximityChangeFeature proximityDetection = this.proximityDetection;
            
            final WakeLockDataService wakeLock = this.wakeLock;
            
            if (scheduler == null || motionSensor == null || motionWakeupDetection == null || proximityDetection == null || wakeLock == null) {
            	
            	break;
            }
            
            // reset location state
            this.lastLocation = null;
            
            this.fusedPosition = null;
            
            // Undone with attach(null, null) when STATIONARY_END is handled.
            this.attach(sender, event);

    		// The pool is suspended on STATIONARY_END, so it is resumed for each new stationary
    		// period before anything is scheduled on it.
    		scheduler.resume();

            // if significant motion sensing is supported
            if (motionSensor.supported()) {

                //Start significant motion wakeup and proximity detection
                motionWakeupDetection.postMessage(this, CHECK_SIGNIFICANT_MOTION_WAKEUP, Boolean.TRUE);

                proximityDetection.postMessage(this, CHECK_PROXIMITY_CHANGE, Boolean.TRUE);

            } else {
            	
                // acquire wakelock
            	wakeLock.acquire(CONTEXT_ID);

                checkLocationSources();
            }
			
			break;
			
		default:
			
			break;
		}
	}

	/**
	 * Routes the results of the features this detector started. Location fixes go to fuseLocation.
	 * Request timeouts lead to a delayed recheck or a fallback to GPS. Motion events move through
	 * the wakeup, check and end stages.
	 */
	@Override
	protected final void handleEventStop(DetectionProcessor sender, DetectionEvent event, Object parameters) {

		switch (event) {
		
		case WIFI_LOCATION_DETECTION:
		case LOCATION_DETECTION:
		
			// Active fixes are recorded before fusing, so a later passive copy of the same fix is
			// recognised and skipped.
			lastLocation = (Position)parameters;

			fuseLocation(lastLocation);
			
			break;
		
		case PASSIVE_LOCATION_DETECTION: {
			
	        final Position p0 = this.lastLocation;
			
			// A passive fix equal to lastLocation in sensor type, x, y and accuracy is skipped so
			// the same fix is not fused twice; the comparison uses exact double equality.
			final Position p1 = (Position)parameters;
			
			// ignore duplicate updates
	        if (p0 == null || p1.sensorType != p0.sensorType || p1.x != p0.x || p1.y != p0.y || p1.accuracy != p0.accuracy) {
	    		
		        // if location is recent and is accurate to within MAX_ACCURACY_STATIONARY meters, use it
	    		final double accuracy = p1.accuracy;
	    		
		        final long lastUpdate = p1.lastUpdate;
	    		
	            // Example: a fix with accuracy 300 and lastUpdate 5000 is fused, but accuracy 500
	            // or lastUpdate 25000 is dropped. Passive fixes never update lastLocation.
	            if (accuracy <= MAX_ACCURACY_STATIONARY && lastUpdate <= FRESHEST_PREVIOUS_LOCATION_TIME) {

        			fuseLocation(p1);
	            }
	        }
	        
			break;
		}
			
		// The GPS request gave no fix. There is no fallback here: the whole check is retried after
		// LOCATION_QUIET_CHECK_PERIOD, without the wake lock in the meantime.
		case LOCATION_DETECTION_TIMEOUT: {
			
            final ScheduledTaskPool scheduler = this.scheduler;
            
            final Runnable timeoutTask = this.timeoutTask;
            
            final WakeLockDataService wakeLock = this.wakeLock;
            
    		if (scheduler == null || timeoutTask == null || wakeLock == null) {
    			
    			break;
    		}
            
            // start timer that will check for network and provider adequacy once the location is quiet
            scheduler.enqueueDelayed(timeoutTask, LOCATION_QUIET_CHECK_PERIOD);
            
            wakeLock.release(CONTEXT_ID);

			break;
		}
			
		// The wifi request timed out. If GPS is available the cycle switches to GPS and keeps the
		// wake lock; otherwise it waits and retries as on a GPS timeout.
		case NETWORK_LOCATION_DETECTION_TIMEOUT: {

            final LocationDataService providerStatus = this.providerStatus;
        	
        	final DetectionProcessor locationFeature = this.locationDetection;

            final ScheduledTaskPool scheduler = this.scheduler;
            
            final Runnable timeoutTask = this.timeoutTask;
            
            final WakeLockDataService wakeLock = this.wakeLock;

            if (providerStatus == null || locationFeature == null || scheduler == null || timeoutTask == null || wakeLock == null) {

            	break;
            }
        	
            // if gps is enabled, switch back to gps detection
            final boolean statusEnabled = providerStatus.handleState(LocationSource.GPS) ? true : false;
        	
            if (statusEnabled) {
            	
                locationFeature.postMessage(this, LOCATION_DETECTION, null);
                
            } else {
            	
                // start timer that will check for network and provider adequacy once the location is quiet
                scheduler.enqueueDelayed(timeoutTask, LOCATION_QUIET_CHECK_PERIOD);
                
                wakeLock.release(CONTEXT_ID);
            }
    	
			break;
		}
		
		// This timeout ends the stationary state directly, with no null checks on any field.
		case SIGNIFICANT_MOTION_TIMEOUT:
			
			// post stationary end message
			postMessage(this, STATIONARY_END, null);
			
			break;
		
		// Result of the significant-motion check started by a wakeup or proximity change. The
		// checker is switched off first; then a true result ends the stationary state and a false
		// one re-arms the wakeup stage.
		case CHECK_SIGNIFICANT_MOTION: {

            final SignificantMotionFeature detector = this.motionDetection;        	
        	
            final SignificantMotionFeature motionWakeupFeature = this.motionWakeupDetection;
            
            final ProximityChangeFeature proximityFeature = this.proximityDetection;
            
            if (detector == null || motionWakeupFeature == null || proximityFeature == null) {
            	
            	break;
            }

            // stop listening for significant motion or timeout
            detector.postMessage(this, CHECK_SIGNIFICANT_MOTION, Boolean.FALSE);

			// if significant motion has been detected
	        final boolean stationaryEnd = (Boolean)parameters;

            // parameters must be a non-null Boolean here, because unboxing null throws
            // NullPointerException.
            if (stationaryEnd) {

                // post stationary end message
                postMessage(this, STATIONARY_END, null);

            } else {

                // Start significant motion wakeup and proximity detection
                motionWakeupFeature.postMessage(this, CHECK_SIGNIFICANT_MOTION_WAKEUP, Boolean.TRUE);

                proximityFeature.postMessage(this, CHECK_PROXIMITY_CHANGE, Boolean.TRUE);

            }
			
			break;
		}
			
		// Either trigger switches off both triggers and starts the significant-motion check;
		// CHECK_SIGNIFICANT_MOTION re-arms them if no motion is found.
		case CHECK_SIGNIFICANT_MOTION_WAKEUP:
		case CHECK_PROXIMITY_CHANGE: {

            // shut off motion wakeup sensor
            final SignificantMotionFeature motionWakeupFeature = this.motionWakeupDetection;
            
            final ProximityChangeFeature proximityFeature = this.proximityDetection;
            
            final SignificantMotionFeature motionFeature = this.motionDetection;

            if (motionWakeupFeature == null || proximityFeature == null || motionFeature == null) {
            	
            	break;
            }
            
            // a wakeup has been detected, stop the wakeup detection
            motionWakeupFeature.postMessage(this, CHECK_SIGNIFICANT_MOTION_WAKEUP, Boolean.FALSE);

            // shut off proximity sensor
            proximityFeature.postMessage(this, CHECK_PROXIMITY_CHANGE, Boolean.FALSE);

            // start listening for significant motion or timeout
            motionFeature.postMessage(this, CHECK_SIGNIFICANT_MOTION, Boolean.TRUE);
			
			break;
		}

		// Ends the stationary period: passive fixes are switched off, the scheduler is suspended,
		// the detector is detached, the event is forwarded to the sender and the wake lock is
		// released.
		case STATIONARY_END: {
			
            final PassiveLocationFeature passive = this.passiveDetection;
            
            final ScheduledTaskPool scheduler = this.scheduler;
           
            final WakeLockDataService wakeLock = this.wakeLock;
            
            if (passive == null || scheduler == null || wakeLock == null) {
            	
            	break;
            }
            
        	// stop passive detection
        	passive.postMessage(this, PASSIVE_LOCATION_DETECTION, Boolean.FALSE);
        
         	// Stays suspended until the next STATIONARY_START resumes it.
         	scheduler.suspend();
         	
         	this.attach(null, null);

         	// pass event and payload back to the sender
        	sender.postMessage(sender, event, parameters);

            wakeLock.release(CONTEXT_ID);

        	break;
		}

		default:
			
			break;
		}
	}
}
