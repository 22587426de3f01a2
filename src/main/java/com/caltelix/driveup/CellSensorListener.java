/*
 * Collects motion-sensor data on Android, turns it into fixed-rate samples, and combines them with
 * the latest GPS fix to log enriched location rows and to decide whether the user is walking.
 * beginGPSDataCollection registers five sensors on a private handler thread, and onSensorChanged
 * feeds processEvent, which cuts the stream into roughly one-second batches for
 * ProcessSensorEventsThread. That thread splits each batch by sensor type, downsamples every type
 * to 36 samples and queues them. ProcessQueuedEventsThread then pops one sample of each type at a
 * time into processMotion. updatePreviousLocation supplies the GPS fix and stopped flag that
 * processMotion reads, and deactivate unregisters the sensors and lets both threads end.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Only one live instance is expected: the constructor stores itself in the static
 * cellSensorListener, and sensor registration and unregistration both go through that static
 * rather than this.
 */
public class CellSensorListener implements SensorEventListener {
	static CellSensorListener cellSensorListener=null;
	/**
	 * Partial enhanced rows, shared statically. processMotion or ProcessedSavedInfo creates the
	 * store lazily. It is cleared and set to null once speed reaches Policy.sumZSpeedThreshold
	 * with partial data on, so the next slower sample starts a fresh store that first replays the
	 * 200-sample ring.
	 */
	static DataStore partialEnhancedBuffer=null;
	/**
	 * Count of accepted walking windows since the last reset. beginGPSDataCollection and
	 * deactivate reset it to 0, as do speeds above resetWalkSpeed or above
	 * Policy.sumZSpeedThreshold.
	 */
	public static volatile int hadWalkingEvents=0;
	
	/**
	 * At least one of the two quarter-swing bands in the walking check must exceed this value;
	 * accelerations are in g at that point.
	 */
	static volatile double minWalkThreshold=0.06;
	
	/**
	 * Bounds for the walking acceptance test in processMotion: goldenRatio must lie strictly
	 * between goldenRatioThreshabove and goldenRatioThreshBelow, the summed acceleration distance
	 * between walkDistTotalAbove and walkDistTotalBelow, and the switch count between
	 * walkCumCounterAbove and walkCumCounterBelow.
	 */
	static volatile double goldenRatioThreshBelow=15;
	static volatile double goldenRatioThreshabove=0.3;
	static volatile double walkDistTotalAbove=2;
	static volatile int walkCumCounterAbove=5;
	
	static volatile double walkDistTotalBelow=50;
	static volatile double tot3ThreshAbove=10;
	static volatile double tot3ThreshBelow=1000;
	static volatile int walkCumCounterBelow=100;
	
	private SensorManager sensorManager=null;
	private Sensor gravitySensor=null;
	private Sensor accelSensor=null;
	private Sensor magSensor=null;
	private Sensor rotateSensor=null;
	private Sensor gyroSensor=null;
	private Sensor orientationSensor=null;
	
	/**
	 * Set only after all five sensors register. While it is false, onSensorChanged drops events
	 * and deactivate does nothing beyond the GPS hand-off.
	 */
	private boolean active=false;
	/**
	 * GPS rows recorded by updatePreviousLocation while no sensor event has arrived. If that is
	 * still so, deactivate hands them to CellService.service.bulkGps; they are dropped as soon as
	 * a sensor event is seen.
	 */
	private DataStore bulkGpsNoSensorData=null;
	
	Context context=null;
	
    
    /**
     * Partial wake lock taken in beginGPSDataCollection so the CPU keeps running while sensors
     * stream; it is released in deactivate or when registration fails.
     */
    private PowerManager.WakeLock sensorWakeLock;

	long lastTick=0;
	/**
	 * Events of the batch being filled by processEvent. The field is replaced by a fresh list each
	 * time a batch is handed off, so the handed-off list is never written again.
	 */
	ArrayList<SensorData> sensorEvents1=new ArrayList<SensorData>();
    Location location=null;

	
	boolean firstArray=true;
	
	
    String deviceMac="";
	
    StringBuilder reportString=new StringBuilder("");
    
    /**
     * Per-type queues of downsampled samples. processSensorEvents appends 36 of each type per
     * batch and ProcessQueuedEventsThread polls them in lockstep, so position k of each queue
     * belongs to the same time slot. They are concurrent queues because the polling thread takes
     * no lock.
     */
    Queue<SensorData> gravEventsQueue = new ConcurrentLinkedQueue<SensorData>();
    Queue<SensorData> rotateEventsQueue = new ConcurrentLinkedQueue<SensorData>();
    Queue<SensorData> accelEventsQueue = new ConcurrentLinkedQueue<SensorData>();
    Queue<SensorData> gyroEventsQueue = new ConcurrentLinkedQueue<SensorData>();
    Queue<SensorData> orientationEventsQueue = new ConcurrentLinkedQueue<SensorData>();
    
    
    /**
     * Set by every onSensorChanged call. deactivate and updatePreviousLocation use it to tell
     * whether sensor data arrived since collection began.
     */
    boolean gotFirstSensorEvent = false;
    
    ProcessQueuedEventsThread processQueuedEventsThread = null;
    
    /**
     * Wall-clock time in milliseconds at which the current batch started; 0 means no batch yet.
     */
    long lastTimestamp=0;
    /**
     * Wall-clock time of device boot in milliseconds, found by subtracting the time since boot
     * from the current time.
     */
    public long bootTime=0;

	int n=0;
	/**
	 * Batches waiting for ProcessSensorEventsThread, oldest first; read and written only inside
	 * synchronized methods of this instance.
	 */
	public List<List<SensorData>> processSensorEventsThreadQueue=new ArrayList<List<SensorData>>();
	/**
	 * Run flags for the two worker threads. deactivate clears the first, and
	 * ProcessSensorEventsThread clears the second when it leaves its loop, so the queue thread
	 * stops after the batch thread.
	 */
	private volatile boolean mProcessSensorEventsThreadRunning=false;
	private volatile boolean mProcessQueuedEventsThreadRunning=false;

    /**
     * Looks up the five sensors but registers nothing. getDefaultSensor returns null on a device
     * lacking one, and registration of a null sensor later fails in beginGPSDataCollection.
     */
    public CellSensorListener(Context c){
    	try{
    		debug("create sensor listener");
    		context = c;
    		cellSensorListener = this;
    		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    		gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    		rotateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    		bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    		debug("bootTime: " + bootTime);
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    }

    /**
     * Consumer of the one-second batches: it starts the queue-draining thread first, then every
     * 100 ms drains all pending batches, oldest first, through processSensorEvents.
     */
    class ProcessSensorEventsThread extends Thread{
    	@Override
    	public void run(){
    		try{
				new ProcessQueuedEventsThread().start();
				
				mProcessSensorEventsThreadRunning = true;
				
				while(mProcessSensorEventsThreadRunning){
					List<SensorData> batch;
					while((batch = pollProcessSensorEventsThreadQueue()) != null){
						// A copy is passed because processSensorEvents empties the list it is
						// given.
						ArrayList<SensorData> eventsToProcess = new ArrayList<SensorData>(batch);
						processSensorEvents(eventsToProcess);
					}
					Thread.sleep(100);
				}
				// Ends ProcessQueuedEventsThread, which leaves after finishing its current pass
				// over the per-type queues.
				mProcessQueuedEventsThreadRunning = false;
    			
    		}catch(Exception e){
    			ExceptionTracker.log(e);
    		}
    	}
    }
    
    /**
     * Turns the per-type queues into processMotion calls, one call per time slot with one sample
     * of each type. It waits in 100 ms steps until all five queues hold a sample, so a type that
     * falls behind holds back the others.
     */
    class ProcessQueuedEventsThread extends Thread{
    	@Override
    	public void run(){
    		try{
    			mProcessQueuedEventsThreadRunning = true;
    			
				while(mProcessQueuedEventsThreadRunning){
					try{
						// One sample of each type per call; the pass stops as soon as any queue
						// runs dry.
						while(accelEventsQueue.size() > 0 
							&& rotateEventsQueue.size() > 0 
							&& gravEventsQueue.size() > 0 
							&& orientationEventsQueue.size() > 0 
							&& gyroEventsQueue.size() > 0){
							processMotion(
								accelEventsQueue.poll()
								,rotateEventsQueue.poll()
								,gravEventsQueue.poll()
								,orientationEventsQueue.poll()
								,gyroEventsQueue.poll());
						}
						Thread.sleep(100);
					}catch(Exception except){
						ExceptionTracker.log(except);
						GeneralInfo("Exceptionin ProcessQueuedEventsThread");
					}
				}
				GeneralInfo("leaving processqueuedevents thread");
    			
    		}catch(Exception e){
    			ExceptionTracker.log(e);
    		}
    	}
    }
    
    
    /**
     * Value holder for one reading: three axis values, the Android sensor type, and a timestamp in
     * whole seconds of wall-clock time. add and scale return new objects and leave both operands
     * unchanged.
     */
    class SensorData {
    	public float[] values = {0,0,0};
    	int type = -1;
    	public double timestamp=0;

    	public SensorData(float x, float y, float z, int type, double timestamp){
    		this.values[0] = x;
    		this.values[1] = y;
    		this.values[2] = z;
    		this.type = type;
    		this.timestamp = timestamp;
    		
    	}
    	
    	public SensorData(SensorData sensorData){
    		this.values[0] = sensorData.values[0];
    		this.values[1] = sensorData.values[1];
    		this.values[2] = sensorData.values[2];
    		this.type = sensorData.type;
    		this.timestamp = sensorData.timestamp;
    		
    	}

    	/**
    	 * Component-wise sum. The result keeps this object's type but takes the other's timestamp,
    	 * so a running sum carries the time of the last sample added.
    	 */
    	public SensorData add(SensorData other){
    		SensorData retVal = new SensorData(this.values[0], this.values[1], this.values[2], this.type, this.timestamp);
    		retVal.values[0]+=other.values[0];
    		retVal.values[1]+=other.values[1];
    		retVal.values[2]+=other.values[2];
    		retVal.timestamp=other.timestamp;
    		return retVal;
    	}
    	
    	/**
    	 * Multiplies the three values and keeps type and timestamp.
    	 */
    	public SensorData scale(double scalar){
    		SensorData retVal = new SensorData(this.values[0], this.values[1], this.values[2], this.type, this.timestamp);
    		retVal.values[0]*=scalar;
    		retVal.values[1]*=scalar;
    		retVal.values[2]*=scalar;
    		return retVal;
    	}
    	
    	@Override
    	public String toString(){
    		return "SensorData: " + values[0] + "," + values[1] + "," + values[2] + " " + type;
    	}
    }
	
    public boolean isActive(){
    	return active;
    }

    /**
     * Forwards to CellService.service when it exists and otherwise drops the message; failures are
     * logged, never thrown.
     */
    public static void GeneralInfo(String s){
   		try{
   			if(CellService.service!=null){
   				CellService.service.GeneralInfo(s);
   			}
   		}
    	catch (Exception pE){
    		ExceptionTracker.log(pE);

    	}
   		
    }	


    /**
     * Same pattern as GeneralInfo, routed to the service's critical channel.
     */
    public static void CriticalInfo(String s){
   		try{
   			if(CellService.service!=null){
   				CellService.service.CriticalInfo(s);
   			}
   		}
    	catch (Exception pE){
    		ExceptionTracker.log(pE);

    	}
   		
    }
    
    /**
     * Stops collection. It is synchronized, so it cannot interleave with processEvent, the batch
     * queue methods or updatePreviousLocation on the same instance.
     */
    public synchronized void deactivate(){
    	try{
	    	//if gotFirstSensorEvent was not set after going to BeginCollection
	    	//it means we have not gotten any sensor data/events and can use gps locations
	    	if(!gotFirstSensorEvent){
	    		// No sensor data came in, so the GPS-only rows gathered by updatePreviousLocation
	    		// become the service's bulk GPS data.
	    		CellService.service.bulkGps = bulkGpsNoSensorData;
	    	}else{
	    		// Reset so that the next session again records GPS-only rows until a sensor event
	    		// arrives.
	    		gotFirstSensorEvent = false;
	    	}
	    	
	        if(active){
	        
	        	try{
	                sensorWakeLock.release();
	             }catch (Exception e){
	   				ExceptionTracker.log(e);
	             }
	        
	            hadWalkingEvents = 0;
	            deviceMac="";
	            // The listener is unregistered from every sensor before the handler thread that
	            // receives its callbacks is quit.
	            sensorManager.unregisterListener(cellSensorListener);
	            mSensorThread.quit();
	            
	     	    // With the fix cleared, processMotion falls back to lat and lon of -9999 and to
	     	    // the service speed.
	     	    previousLocation=null;
				active = false;
				
				lastTick=0;
				// Ends ProcessSensorEventsThread's loop, which in turn stops
				// ProcessQueuedEventsThread; the new list below discards any partly filled batch.
				mProcessSensorEventsThreadRunning = false;
				sensorEvents1 = new ArrayList<SensorData>();
			
	        }
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    		debug("exception in deactivate: " + e);
    	}
	}
    
    /**
     * Wraps one event and adds it to the current batch, running on the sensor handler thread. When
     * more than 999 ms have passed since the batch started, the batch is queued first and the
     * event opens the next one. Example: a batch starts at 10 000 ms; an event at 10 999 stays in
     * it, while one at 11 000 queues the batch and becomes the first of a new batch starting at 11
     * 000.
     */
    private synchronized void processEvent(SensorEvent event){
    	try{
    		long ts = System.currentTimeMillis();
    		if(lastTimestamp==0)lastTimestamp=ts;
    		// The timestamp is whole seconds of wall-clock time from integer division, not the
    		// event's own sensor time, so 10 999 ms becomes 10.
    		SensorData sensorData = new SensorData(event.values[0], event.values[1], event.values[2], event.sensor.getType(),ts/1000);
			if(ts-lastTimestamp>999){
				lastTimestamp=ts;
				// A copy is queued and a fresh list is made, so the consumer never sees later
				// additions.
				queueProcessSensorEventsThread(new ArrayList<SensorData>(sensorEvents1));
				sensorEvents1 = new ArrayList<SensorData>();
			}
			sensorEvents1.add(sensorData);
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    }

	public static void nickDebug(String text){
		Log.d("nickDebug", text);
	}
	
  	/**
  	 * processEvent calls this with the instance lock already held; the same lock guards the poll
  	 * below.
  	 */
  	public synchronized void queueProcessSensorEventsThread(List<SensorData> sensorEvents){
  		processSensorEventsThreadQueue.add(sensorEvents);
	}

  	/**
  	 * Returns the oldest batch, or null when none is waiting, which ends the consumer's drain
  	 * loop.
  	 */
  	private synchronized List<SensorData> pollProcessSensorEventsThreadQueue(){
  		return processSensorEventsThreadQueue.isEmpty() ? null : processSensorEventsThreadQueue.remove(0);
  	}
    
    /**
     * Splits one batch by sensor type, keeping arrival order. The batch is passed on only if every
     * type has at least 36 events, because each type is then reduced to exactly 36 samples so that
     * slot k of each list lines up. A batch short on any type is dropped with a log line.
     */
    private void processSensorEvents(ArrayList<SensorData> sensorEvents){
    	try{
			debug("beginning to process sensor events");
    		List<SensorData> gravEvents = new ArrayList<SensorData>();
    		List<SensorData> rotateEvents = new ArrayList<SensorData>();
    		List<SensorData> accelEvents = new ArrayList<SensorData>();
    		List<SensorData> gyroEvents = new ArrayList<SensorData>();
    		List<SensorData> orientationEvents = new ArrayList<SensorData>();
    		
			// Consumes the list from the front; types other than the five registered ones are
			// discarded.
			while(sensorEvents.size() > 0){
				SensorData currentData = sensorEvents.get(0);
				switch(currentData.type){
					case Sensor.TYPE_LINEAR_ACCELERATION:
						accelEvents.add(currentData);
						break;
					case Sensor.TYPE_GRAVITY:
						gravEvents.add(currentData);
						break;
					case Sensor.TYPE_ROTATION_VECTOR:
						rotateEvents.add(currentData);
						break;
					case Sensor.TYPE_GYROSCOPE:
						gyroEvents.add(currentData);
						break;
					case Sensor.TYPE_ORIENTATION:
						orientationEvents.add(currentData);
						break;
				}
				sensorEvents.remove(currentData);
			}
			
			if(accelEvents.size() > 35
					&& rotateEvents.size() > 35
					&& gravEvents.size() > 35
					&& orientationEvents.size() > 35
					&& gyroEvents.size() > 35){
				
				// CellService.service and its policy must exist here; a null service throws, and
				// the catch below drops the whole batch.
				if(CellService.service.policy.debugGPS >= 5){
					GeneralInfo("enough events: " + accelEvents.size() + " " + rotateEvents.size() + " "
							+ gravEvents.size() + " " + orientationEvents.size() + " " + gyroEvents.size());
				}
				
				// Acceleration and gravity are converted to g; rotation vector, orientation and
				// gyroscope keep their native units.
				accelEvents = downsampleSensorData(36, accelEvents);
				accelEvents = convertMpsToGAccel(accelEvents);
				rotateEvents = downsampleSensorData(36, rotateEvents);
				gravEvents = downsampleSensorData(36, gravEvents);
				gravEvents = convertMpsToGAccel(gravEvents);
				orientationEvents = downsampleSensorData(36, orientationEvents);
				gyroEvents = downsampleSensorData(36, gyroEvents);
				lastLocationUpdate = 0;
				
				queueUpEvents(accelEvents, rotateEvents, gravEvents, orientationEvents, gyroEvents);

				debug("done processing sensor events");
			}
			else {
				if(CellService.service.policy.debugGPS >= 1){
					GeneralInfo("not enough events: " + accelEvents.size() + " " + rotateEvents.size() + " "
							+ gravEvents.size() + " " + orientationEvents.size() + " " + gyroEvents.size());
				}
			}
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
	}
    
    /**
     * Appends one batch to the five queues. All five lists hold 36 entries when called from
     * processSensorEvents, which keeps the queues aligned. The method is synchronized on the
     * instance, while the polling thread takes no lock.
     */
    public synchronized void queueUpEvents(List<SensorData> accelEvents, List<SensorData> rotateEvents, List<SensorData> gravEvents, List<SensorData> orientationEvents, List<SensorData> gyroEvents){
    	try{
    		debug("starting queuing events");
    		accelEventsQueue.addAll(accelEvents);
    		rotateEventsQueue.addAll(rotateEvents);
    		gravEventsQueue.addAll(gravEvents);
    		orientationEventsQueue.addAll(orientationEvents);
    		gyroEventsQueue.addAll(gyroEvents);
    		debug("events queued");
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
	}
    //convert m/s^2 to g
    private List<SensorData> convertMpsToGAccel(List<SensorData> input){
    	// Each value is multiplied by 0.10197…, the reciprocal of standard gravity 9.80665 m/s²,
    	// so 9.80665 becomes 1.0. On an exception, the samples converted so far are returned.
    	List<SensorData> retVal = new ArrayList<SensorData>();
    	try{
	    	for(SensorData data : input){
	    		retVal.add(data.scale(0.10197161883115768));
	    	}
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    	return retVal;
    }
    
    //resamples sensor datapoints to be evenly spaced
    private List<SensorData> upsampleSensorData(int samples, List<SensorData> input){
    	// Linear interpolation to evenly spaced points, keeping the first and last inputs exactly.
    	// Example with 3 inputs and 5 samples: ratio is 0.5 and the output is in0, the mean of in0
    	// and in1, in1, the mean of in1 and in2, then in2. An empty input throws on get(0), and
    	// the catch returns an empty list.
    	List<SensorData> retVal = new ArrayList<SensorData>();
    	try{
	    	float ratio = (float)(input.size() - 1) / (float)(samples - 1);
	    	float start = ratio;
	    	int lowIndex = 0;
	    	
	    	retVal.add(input.get(0));
	    	for(int sampleIndex = 1;sampleIndex < samples - 1;sampleIndex++){
	    		float end = start + ratio;
	    		
	    		// dA0 is the fraction past lowIndex and dA1 its complement, so a point at position
	    		// 1.25 takes 0.75 of in1 and 0.25 of in2.
	    		float dA0 = (start - lowIndex);
	    		float dA1 = (lowIndex + 1 - start);
	    		
	    		try{
	    			retVal.add(input.get(lowIndex).scale(dA1).add(input.get(lowIndex + 1).scale(dA0)));
	    		}catch(Exception e){
	    			ExceptionTracker.log(e);
	    		}
	    		
	    		start = end;
	    		if(end >= lowIndex + 1){
	    			lowIndex++;
	    		}
	    	}
	    	
	    	retVal.add(input.get(input.size() - 1));
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    	return retVal;
    }
    
    /**
     * Box-averages the input into the requested number of outputs. Each output is the mean over a
     * window of ratio = size / samples inputs, and an input straddling a window edge is split by
     * its fractional overlap. Example with 72 inputs and 36 samples: ratio is 2, and the outputs
     * are the means of inputs 0–1, 2–3, … 70–71. Each output carries the timestamp of the last
     * input added.
     */
    private List<SensorData> downsampleSensorData(int samples, List<SensorData> input){
    	List<SensorData> retVal = new ArrayList<SensorData>();
    	try{
	    	float ratio = (float)input.size() / (float)(samples);
	    	float current = ratio;
	    	
	    	SensorData sensorData = new SensorData(input.get(0));
	    	
	    	for(int i = 1;i < input.size() - 1;i++){
	    		float diff = current - i;
	    		
	    		// diff > 1 means input i lies wholly inside the current window. Otherwise it is
	    		// split, with diff of it going to this window and 1 - diff carried into the next.
	    		if(diff > 1){
	    			sensorData = sensorData.add(input.get(i));
	    		}
	    		else if(diff <= 1){
	    			sensorData = sensorData.add(input.get(i).scale(diff));
	    			sensorData = sensorData.scale(1f/ratio);
	    			
	    			retVal.add(sensorData);

	    			sensorData = input.get(i).scale(1f - diff);

	    			current+=ratio;
	    		}
	    	}
	    	
	    	// The last input closes the final window at full weight, because the loop stops one
	    	// short of it.
	    	sensorData = sensorData.add(input.get(input.size() - 1));
	    	sensorData = sensorData.scale(1f/ratio);
	    	retVal.add(sensorData);
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    	return retVal;
    }
    
    /**
     * Logs the count and then each sample on the nickDebug tag.
     */
    public void printSensorDatas(List<SensorData> SensorDatas){
    	nickDebug("SensorDatas: " + SensorDatas.size());
    	for(SensorData dp : SensorDatas){
    		nickDebug("  " + dp);
    	}
    }
    
    
	volatile double gravityX[]=new double[100];
	volatile double gravityY[]=new double[100];
	volatile double gravityZ[]=new double[100];
	
	volatile double accelX[]=new double[100];
	volatile double accelY[]=new double[100];
	volatile double accelZ[]=new double[100];
	
    volatile double pitch[]=new double[100];// rotation about X axis
    volatile double roll[]=new double[100];// rotation about Y axis
    volatile double yaw[]=new double[100];// rotation about Z axis
    
	volatile int motionIndex=0;
	/**
	 * 36 matches the samples per batch, so the accelZ ring always holds the latest 36
	 * processMotion samples, about one second.
	 */
	volatile int motionBufferSize=36;
	
	/**
	 * Rings of the last 200 processMotion samples, each written at savedIndex % 200 before
	 * savedIndex advances. ProcessedSavedInfo replays them when a partial store starts, and the
	 * walking test reads back 70 entries. A slot whose savedCAMediatime is still 0 has never been
	 * written.
	 */
	volatile int savedsimSelected[]=new int[200];
	volatile double savedCAMediatime[]=new double[200];
	
	volatile double headingX=0;
	volatile double headingY=0;
	volatile double headingZ=0;
	
	volatile double savedGPSTime[]=new double[200];
	
	volatile double savedMoving[]=new double[200];
	volatile double savedTrueZRotate[]=new double[200];
	volatile double savedPitch[]=new double[200];
	volatile double savedRoll[]=new double[200];
	volatile double savedYaw[]=new double[200];
	volatile double savedaccelX[]=new double[200];
	volatile double savedaccelY[]=new double[200];
	volatile double savedaccelZ[]=new double[200];
	volatile double savedgravityX[]=new double[200];
	volatile double savedgravityY[]=new double[200];
	volatile double savedgravityZ[]=new double[200];
	
	volatile double savedqX[]=new double[200];
	volatile double savedqY[]=new double[200];
	volatile double savedqZ[]=new double[200];
	volatile double savedqW[]=new double[200];
	
	volatile int savedCurSimIndex[]=new int[200];
	
	volatile double savedmagX[]=new double[200];
	volatile double savedmagY[]=new double[200];
	volatile double savedmagZ[]=new double[200];
	
	volatile double savedrotX[]=new double[200];
	volatile double savedrotY[]=new double[200];
	volatile double savedrotZ[]=new double[200];

	/**
	 * Gyroscope rate projected on the gravity direction, updated on each processMotion call.
	 */
	double trueZRotation=0;
	
	
	/**
	 * Dot product of the first three components only.
	 */
	double dot_product_3(double[] vec1, double[] vec2) {
	    double   sum = 0;
	    for (int i = 0; i < 3; i++)
	        sum = sum+(vec1[i] * vec2[i]);
	    
	    return sum;
	}

	/**
	 * Returns the signed length of vector's component along axis. axis need not be unit length,
	 * but a zero axis gives NaN from 0/0.
	 */
	double calculate_rotation_component_around_axis_3(double[] vector, double[] axis)
	{
	    // Measure the amount of rotation around the provided axis

	    // Normalize the rotation axis.
	    double axisLength = Math.sqrt(axis[0]*axis[0]+axis[1]*axis[1]+axis[2]*axis[2]);
	    double[] axisNormalized = new double[3];
	    axisNormalized[0] = axis[0]/axisLength;
	    axisNormalized[1] = axis[1]/axisLength;
	    axisNormalized[2] = axis[2]/axisLength;

	    // Component of the vector along the normalized axis
	    double projectedVector = dot_product_3(vector,axisNormalized);

	    return projectedVector;
	}
	
	volatile int savedIndex=0;
	volatile int savedBufferSize=200;
	volatile double savedSumZ[]=new double[200];
	volatile long savedHadWalk[]=new long[200];
	volatile double savedScourse[]=new double[200];
	
	volatile long savedLongNow[]=new long[200];
	volatile double savedLat[]=new double[200];
	volatile double savedLon[]=new double[200];
	volatile double savedTrueDirection[]=new double[200];
	
	volatile double savedTempGPSSpeed[]=new double[200];
	volatile double savedAccuracy[]=new double[200];
	

	/**
	 * The arrays hold 1000 slots, but indices are taken modulo walkingBufferSize (200), so only
	 * slots 0–199 are used. walkingArray holds the acceleration on the axis that gravity
	 * dominates; the others hold the gravity components.
	 */
	volatile double[] walkingArray=new double[1000];
	volatile double[] walkingGravityX=new double[1000];
	volatile double[] walkingGravityY=new double[1000];
	volatile double[] walkingGravityZ=new double[1000];
	volatile int walkingBufferSize=200;
	volatile int walkingIndex=0;

	/**
	 * 1 when were_we_stopped last returned true, else 0. It is set in updatePreviousLocation and
	 * copied into each logged row.
	 */
	volatile double stoppedResult=0;
	/**
	 * Samples since the last walking analysis. The analysis runs at the ninth sample if the sumZ
	 * condition holds; otherwise the count restarts.
	 */
	volatile int countSinceWrite=0;
	
	/**
	 * Index before Cur_Index in a ring of BufferSize, wrapping 0 to BufferSize - 1.
	 */
	public int PREV_INDEX(int Cur_Index, int BufferSize)
	{
	    if (Cur_Index == 0)
	    {
	       return BufferSize - 1;
	    }
	    
	    return Cur_Index-1;
	}
	  
	/**
	 * Mean of period values starting at start. A negative index is raised to 0. If an index runs
	 * past the array, the sum so far is returned without dividing.
	 */
	double AVG_WALKING(double [] myArray,int period, int start)

	{
	   double Result = 0;
	   
	   int LoopEnd = period;
	   for(int i=0 + start; i<LoopEnd+start; i++)
	   {
	       if(i < 0)
	       {
	          i = 0;
	       }
	       
	       try{
	    	   Result += myArray[i];
	       }
	       catch(Exception exception){
	    	   ExceptionTracker.log(exception);
	    	   return Result;
	       }
	   }
	   
	   Result = Result / LoopEnd;
	   
	   
	   return Result;
	}

	// writes the buffered samples into the partial enhanced buffer
	void ProcessedSavedInfo(){
		// Replays the 200-slot saved ring into partialEnhancedBuffer, oldest slot first, starting
		// at the slot savedIndex will overwrite next. It uses the same row layout as the live
		// partial rows in processMotion, except that the final field is fixed at -1.0. Unwritten
		// slots are skipped, and nothing is logged when Policy.recordNewAppData is -1.
		try{
			GeneralInfo("inside processedSavedInfo " + savedBufferSize);
			for(int i=0;i<savedBufferSize;i++){
				// Example: a savedIndex of 205 starts at slot 5 and wraps through 199 back to 4,
				// the newest.
				int ind=(savedIndex+i)%savedBufferSize;
				if(savedCAMediatime[ind]!=0){
					String additionalInfo="7,";
					// Whole seconds modulo 100, so 1234567 becomes 67.000.
					double tCA=savedCAMediatime[ind]%100;
					additionalInfo=String.format(Locale.ENGLISH,"%s%d,%.3f,",additionalInfo,savedsimSelected[ind],tCA);
					additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,savedPitch[ind],savedRoll[ind],savedYaw[ind]);
					additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,savedaccelX[ind],savedaccelY[ind],savedaccelZ[ind]);
					additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,savedgravityX[ind],savedgravityY[ind],savedgravityZ[ind]);
					additionalInfo=String.format(Locale.ENGLISH,"%s%d,",additionalInfo,savedCurSimIndex[ind]);
					additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,savedmagX[ind],savedmagY[ind],savedmagZ[ind]);
					additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,savedrotX[ind],savedrotY[ind],savedrotZ[ind]);
					double tGPSCA=savedGPSTime[ind]%100;
					additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%d,%.1f,%.0f,%.3f,%.1f",additionalInfo,
							savedSumZ[ind],savedHadWalk[ind],savedScourse[ind],savedMoving[ind],tGPSCA,-1.0);
					// The store is created lazily on the first row written, so a ring with no
					// filled slots creates nothing.
					if(Policy.recordNewAppData!=-1){
						if(partialEnhancedBuffer==null){
							partialEnhancedBuffer=new DataStore(context,"partialEnhancedBuffer");
						}
						partialEnhancedBuffer.log(String.format(Locale.ENGLISH,"%d,%f,%f,%.1f,%.1f,%.0f,%s!",
								savedLongNow[ind],savedLat[ind],savedLon[ind],
								savedTrueDirection[ind],savedTempGPSSpeed[ind],
								savedAccuracy[ind],additionalInfo));
					}
				}
			}
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
    
	
	/**
	 * The sum of |accelZ| over the 36-slot ring must exceed 1.5 g for a sample to count toward
	 * sumZCount.
	 */
	volatile double sumZThreshold=1.5;
	volatile   double sumZCountThreshold=300;
	volatile double sumZCountMinThreshold=150;
	
	
	volatile double maxSumZCount=0;
	volatile double maxSumZSkippingEnd=0;
	volatile int simSelected=0;
	
	volatile int useMotionActivity=0;
	volatile int walkingDirection=0;// 0 - not walking or unknown, 1 - walking
	
	
	volatile int inStoppedSim=0;
	/**
	 * Time of the first sample processed, set once.
	 */
	volatile long firstBulkGPS=0;
	
	/**
	 * Consecutive samples whose sumZ exceeded sumZThreshold; the walking analysis needs at least
	 * 4.
	 */
	volatile  int sumZCount=0;
	volatile   double sumZValues=0;


	/**
	 * Countdown decremented once per sample in processMotion; when it drops to 1 it is cleared and
	 * currentSimIndex advances.
	 */
	volatile  int pendingSimIndex=0;
	volatile  int currentSimIndex=0;
	
	/**
	 * Running sums for the recordNewAppData == 9 path, averaged, logged and zeroed every 36 /
	 * Policy.recordNewAppDataRate samples.
	 */
	volatile double recordNewAppAccelX=0;
	volatile double recordNewAppAccelY=0;
	volatile double recordNewAppAccelZ=0;

	volatile double recordNewAppGravX=0;
	volatile double recordNewAppGravY=0;
	volatile double recordNewAppGravZ=0;

	volatile double recordNewAppHeadX=0;
	volatile double recordNewAppHeadY=0;
	volatile double recordNewAppHeadZ=0;

	volatile double recordNewAppRotX=0;
	volatile double recordNewAppRotY=0;
	volatile double recordNewAppRotZ=0;
	
	volatile int recordNewAppCounter=0;

	
	volatile double calculateSpeed=0;
	volatile double calculateSpeedMin=0;
	volatile double resetBasedCalculateSpeed=0.5;
	volatile double calcSpeedResetNeeded=3.5;
	volatile  int countSpeedGPSNeeded=3;
	/**
	 * Speed above which walking counts are reset. It is compared with tempGPSSpeed, which is in
	 * miles per hour when a fix exists.
	 */
	volatile   double resetWalkSpeed=5;
	
	volatile  int gpsSpeedCount=5;
	
	/**
	 * Processes one time slot made of one downsampled sample of each type. It updates the rings,
	 * optionally logs averaged rows to bulkGps, and logs a partial row unless speed is high. It
	 * also tracks vertical motion in sumZ, and on a ninth sample with enough motion runs the
	 * walking analysis that updates hadWalkingEvents and walkingDirection. It runs on
	 * ProcessQueuedEventsThread without holding the instance lock.
	 */
	public void processMotion(
			SensorData linearAcceleration
			,SensorData rotation
			,SensorData gravity
			,SensorData orientation
			,SensorData gyro){
		
		try {
	    	// Whole seconds of wall-clock time, as set by processEvent.
	    	double eventTime=linearAcceleration.timestamp;
			
			// Fresh cross-over trackers are made per call; the walking analysis feeds and checks
			// them within the same call, so none of their state carries to the next sample.
			CrossOver gravityXCross = new CrossOver();
			CrossOver gravityYCross = new CrossOver();
			CrossOver gravityZCross = new CrossOver();
			
			// work on inverted copies of the gravity and acceleration readings
	    	gravity=gravity.scale(-1.0);
	    	// The sign flip applies to everything below: rings, logged rows and walking tests.
	    	linearAcceleration=linearAcceleration.scale(-1.0);
			
			// Written before motionIndex advances at the end, so the sumZ loop below, which starts
			// at motionIndex, includes this sample.
			accelZ[motionIndex % motionBufferSize]=linearAcceleration.values[2];

	        double[] gyroscope_reading = new double[3];
	        gyroscope_reading[0] = gyro.values[0];
	        gyroscope_reading[1] = gyro.values[1];
	        gyroscope_reading[2] = gyro.values[2];
	        
	        double[] gravity_vector = new double[3];
	        gravity_vector[0] = gravity.values[0];
	        gravity_vector[1] = gravity.values[1];
	        gravity_vector[2] = gravity.values[2];

	        // Measure the amount of rotation around the axis of the walkers body
			trueZRotation=calculate_rotation_component_around_axis_3(gyroscope_reading,gravity_vector);
			
			double absGravityX=Math.abs(gravity.values[0]);
			double absGravityY=Math.abs(gravity.values[1]);
			double absGravityZ=Math.abs(gravity.values[2]);
			

			// Picks the acceleration on the axis with the largest absolute gravity. Ties go to the
			// later test, so with |gx| = |gy| = 0.7 and |gz| = 0.1 the Y value is stored.
			if(absGravityX>=absGravityY && absGravityX>=absGravityZ){
				walkingArray[walkingIndex%walkingBufferSize]=linearAcceleration.values[0];
			}
			if(absGravityY>=absGravityX && absGravityY>=absGravityZ){
				walkingArray[walkingIndex%walkingBufferSize]=linearAcceleration.values[1];
			}
			if(absGravityZ>=absGravityY && absGravityZ>=absGravityX){
				walkingArray[walkingIndex%walkingBufferSize]=linearAcceleration.values[2];			
			}

			walkingGravityX[walkingIndex%walkingBufferSize]=gravity.values[0];
			walkingGravityY[walkingIndex%walkingBufferSize]=gravity.values[1];
			walkingGravityZ[walkingIndex%walkingBufferSize]=gravity.values[2];

			
	    	walkingIndex=walkingIndex+1;
	    	
	        // Example: pendingSimIndex 3 becomes 2; on the next call it becomes 1, which is
	        // cleared to 0 with currentSimIndex increased. When the remaining count is a multiple
	        // of 36, such as 72, the number of 36-sample slots left (2) is logged.
	        if(pendingSimIndex>0){
	        	pendingSimIndex=pendingSimIndex-1;
	        	if(pendingSimIndex==1){
	        		pendingSimIndex=0;
	        		currentSimIndex=currentSimIndex+1;
	        	}
	        	else{

	            	if((pendingSimIndex%36)==0){
	 	        		int number=pendingSimIndex/36;
	 	        		GeneralInfo("Number is: "+ number);
	            	}
	        	}
	        }
	 		
		    // The service speed is the fallback; a stored fix overrides it below.
		    double tempGPSSpeed=0;
		    
		    if(CellService.service!=null){
		    	tempGPSSpeed=CellService.service.globalSavedSpeed;
		    }
		    
			double gpsTrueSpeed = 0;	    	
			double lat = -9999;	    	
			double lon = -9999;	    	
			double accuracy = 0;
			double scourse=0;
	
	    	// The fix supplies position and speed. Its speed is multiplied by 2.2369… for miles
	    	// per hour (tempGPSSpeed) and by 3.6 for km/h (gpsTrueSpeed). Without a fix, lat and
	    	// lon stay -9999 and accuracy stays 0.
	    	if(previousLocation!=null){
	    		lat = previousLocation.latitude;	    	
	    		lon = previousLocation.longitude;	    	
	            tempGPSSpeed=previousLocation.speed*2.2369362920544;
	            gpsTrueSpeed=previousLocation.speed*3.6; 
				accuracy = previousLocation.horizontalAccuracy;
				scourse=previousLocation.course;

	    	}

	    	
	    	
	        // The empty branch means the averaged rows below are written only when partial
	        // enhanced data is on or enhanced data is off, and Policy.recordNewAppData is 9.
	        if(!((Policy.partialEnhancedData==1)||Policy.enhanceData==0))
			{
			}
	        else if ((Policy.recordNewAppData==9)){
		        // Samples per averaged row, by integer division. A rate of 4 gives 9, so a
		        // 36-sample batch yields 4 rows. A rate above 36 gives 0, which logs every sample,
		        // and a rate of 0 throws, which the outer catch logs.
		        int gpsRecordThresh=(36/Policy.recordNewAppDataRate);
		        recordNewAppCounter++;
		        
		        recordNewAppAccelX += linearAcceleration.values[0];
		        recordNewAppAccelY += linearAcceleration.values[1];
		        recordNewAppAccelZ += linearAcceleration.values[2];
		        
		        
		        recordNewAppGravX += gravity.values[0];
		        recordNewAppGravY += gravity.values[1];
		        recordNewAppGravZ += gravity.values[2];
		        
		        
		        recordNewAppHeadX += headingX;
		        recordNewAppHeadY += headingY;
		        recordNewAppHeadZ += headingZ;
		        
		        
		        recordNewAppRotX += gyro.values[0];
		        recordNewAppRotY += gyro.values[1];
		        recordNewAppRotZ += gyro.values[2];
               
		        // This is a full set of data
		        if(recordNewAppCounter>=gpsRecordThresh){
		        	// Set to an average
		        	recordNewAppAccelX=recordNewAppAccelX/(double) recordNewAppCounter;
		        	recordNewAppAccelY=recordNewAppAccelY/(double) recordNewAppCounter;
		        	recordNewAppAccelZ=recordNewAppAccelZ/(double) recordNewAppCounter;
		        	
		        	
		        	recordNewAppGravX=recordNewAppGravX/(double) recordNewAppCounter;
		        	recordNewAppGravY=recordNewAppGravY/(double) recordNewAppCounter;
		        	recordNewAppGravZ=recordNewAppGravZ/(double) recordNewAppCounter;
		        	
		        	
		        	recordNewAppHeadX=recordNewAppHeadX/(double) recordNewAppCounter;
		        	recordNewAppHeadY=recordNewAppHeadY/(double) recordNewAppCounter;
		        	recordNewAppHeadZ=recordNewAppHeadZ/(double) recordNewAppCounter;
		        	
		        	
		        	recordNewAppRotX=recordNewAppRotX/(double) recordNewAppCounter;
		        	recordNewAppRotY=recordNewAppRotY/(double) recordNewAppCounter;
		        	recordNewAppRotZ=recordNewAppRotZ/(double) recordNewAppCounter;
		        	
			        // Row fields: time, lat, lon, true direction or -9999, speed in km/h,
			        // accuracy, then the averaged values; each row ends with '!'.
			        long longnow=(long) eventTime;
			        
	        	    String additionalInfo="";
	        	    double tCA=eventTime%100;
	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%d,%.3f,",additionalInfo,Policy.recordNewAppData,tCA);
					
	        	    double mytrueDirection=-9999;
	        	    if(CellService.hasTrueDirection){
	        	    	mytrueDirection=CellService.trueDirection;
	        	    }

	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,recordNewAppAccelX,recordNewAppAccelY,recordNewAppAccelZ);
	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,recordNewAppGravX,recordNewAppGravY,recordNewAppGravZ);
	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,recordNewAppHeadX,recordNewAppHeadY,recordNewAppHeadZ);
	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,recordNewAppRotX,recordNewAppRotY,recordNewAppRotZ);
	        	    // GPS collection time modulo 100, like tCA.
	        	    double tGPSCA=CellService.lastCollectGPS%100.0;
	        	    additionalInfo=String.format(Locale.ENGLISH,"%s%d,%.1f,%.3f",additionalInfo,hadWalkingEvents,scourse,tGPSCA);
					
		            // The service's bulk GPS store is created on first use.
		            if(CellService.service.bulkGps==null){
		            	CellService.service.bulkGps=new DataStore(context,"bulkGps");
		            }
		            
		            CellService.service.bulkGps.log(String.format(Locale.ENGLISH,"%d,%f,%f,%.1f,%.1f,%.0f,%s!",
		            		longnow,lat,lon,mytrueDirection,gpsTrueSpeed,accuracy,additionalInfo));
					
		            	// Sums and counter restart together, so the next row averages only new
		            	// samples.
		            	recordNewAppAccelX=0;
			        	recordNewAppAccelY=0;
			        	recordNewAppAccelZ=0;
			        	
			        	
			        	recordNewAppGravX=0;
			        	recordNewAppGravY=0;
			        	recordNewAppGravZ=0;
	
			        	
			        	recordNewAppHeadX=0;
			        	recordNewAppHeadY=0;
			        	recordNewAppHeadZ=0;
			        	
			        	
			        	recordNewAppRotX=0;
			        	recordNewAppRotY=0;
			        	recordNewAppRotZ=0;
	
			        	recordNewAppCounter=0;
		        }
	      	}
	      	
	    	// At or above Policy.sumZSpeedThreshold with partial data on, this sample is not
	    	// logged to the partial store, and the existing partial store is cleared and dropped.
	    	boolean skipSavingPartial=false;
	    	if(tempGPSSpeed>=Policy.sumZSpeedThreshold&&Policy.partialEnhancedData==1)
	    	{
	    		skipSavingPartial=true;
	    		if(partialEnhancedBuffer!=null){
	    	        if(CellService.service.allowGPSBlockMode==1||CellService.service.policy.debugGPS>=1||Policy.enhanceData>=1){
	   					GeneralInfo(String.format(Locale.ENGLISH,"Clearing Partial Data: %.1f CalcSpeed: %.1f %.1f Lat: %.3f",tempGPSSpeed,calculateSpeed,calculateSpeedMin,lat));
	    	        }
	    			partialEnhancedBuffer.clear();
	    			partialEnhancedBuffer=null;
	    		}
	    	}

	        // Above resetWalkSpeed (5, in mph when a fix exists) the walking count restarts; the
	        // logs fire only when there were events to discard.
	        if(tempGPSSpeed>resetWalkSpeed)
	        {
	        	if(hadWalkingEvents>0){

        	        if(Policy.debugWalk>=1){
   	        			GeneralInfo(String.format(Locale.ENGLISH,"Reset Walking Events: %f Count: %d Lat: %f Lon: %f", tempGPSSpeed,hadWalkingEvents,lat,lon));
        	        }
	        	}
	        	
	        	if(hadWalkingEvents>5){
	                if(Policy.debugWalk>=3){
	                	GeneralInfo(String.format(Locale.ENGLISH,"Big Reset Walking Events: %f Count: %d", tempGPSSpeed,hadWalkingEvents));
	                }
	        	}
            hadWalkingEvents=0;
	        }
	        
	        long longnow=(long) eventTime;
		        
	        double mytrueDirection=-9999;
	        if(CellService.hasTrueDirection){
	        	mytrueDirection=CellService.trueDirection;
	        }
	
	        // Saves this sample in the 200-slot rings before savedIndex advances, so
	        // ProcessedSavedInfo and the walking test both see it.
	        savedsimSelected[savedIndex%savedBufferSize]=simSelected;
	        savedCAMediatime[savedIndex%savedBufferSize]=eventTime;
	        savedPitch[savedIndex%savedBufferSize]=orientation.values[1];
	        savedRoll[savedIndex%savedBufferSize]=orientation.values[2];
	        savedYaw[savedIndex%savedBufferSize]=orientation.values[0];
	        savedaccelX[savedIndex%savedBufferSize]=linearAcceleration.values[0];
	        savedaccelY[savedIndex%savedBufferSize]=linearAcceleration.values[1];
	        savedaccelZ[savedIndex%savedBufferSize]=linearAcceleration.values[2];
	        savedgravityX[savedIndex%savedBufferSize]=gravity.values[0];
	        savedgravityY[savedIndex%savedBufferSize]=gravity.values[1];
	        savedgravityZ[savedIndex%savedBufferSize]=gravity.values[2];
	        savedCurSimIndex[savedIndex%savedBufferSize]	=currentSimIndex;
	        savedmagX[savedIndex%savedBufferSize]=headingX;
	        savedmagY[savedIndex%savedBufferSize]=headingY;
	        savedmagZ[savedIndex%savedBufferSize]=headingZ;
	        savedrotX[savedIndex%savedBufferSize]=gyro.values[0];
	        savedrotY[savedIndex%savedBufferSize]=gyro.values[1];
	        savedrotZ[savedIndex%savedBufferSize]=gyro.values[2];	        

	        // sumZValues here is still the previous sample's value; it is recomputed further down.
	        savedSumZ[savedIndex % savedBufferSize] = sumZValues;
			savedHadWalk[savedIndex % savedBufferSize] = hadWalkingEvents;
			savedScourse[savedIndex % savedBufferSize] = scourse;
	        
		    savedLongNow[savedIndex % savedBufferSize] = longnow; 	    	 
		    savedLat[savedIndex % savedBufferSize] = lat;
		    savedLon[savedIndex % savedBufferSize] = lon;
		    savedTrueDirection[savedIndex % savedBufferSize] = mytrueDirection;
		    
		    savedTempGPSSpeed[savedIndex % savedBufferSize] = tempGPSSpeed;
		    savedAccuracy[savedIndex % savedBufferSize] = accuracy;
	
		    
		    savedMoving[savedIndex % savedBufferSize] = stoppedResult;
	
		    savedTrueZRotate[savedIndex % savedBufferSize] = trueZRotation;
		    savedGPSTime[savedIndex % savedBufferSize] = CellService.lastCollectGPS;
		    
	        savedIndex=savedIndex+1;
	        
	    	
	      	// When not skipping and no partial store exists yet, the ring, which already holds
	      	// this sample, is first replayed into a new store. ProcessedSavedInfo creates that
	      	// store when any slot is filled, so the replay happens once per store.
	      	if(!skipSavingPartial){
	        
	        // re-record the buffered data when starting a new partial buffer
	        if(partialEnhancedBuffer==null&&Policy.recordNewAppData!=-1&&Policy.enhanceData>=1){
				GeneralInfo(String.format(Locale.ENGLISH,"Starting Partial Data: %.1f",tempGPSSpeed));
	        	ProcessedSavedInfo();
	        }
	        
	    	// Builds the row tail: 7, simSelected, seconds mod 100, pitch, roll, yaw,
	    	// acceleration, gravity, currentSimIndex, heading and gyroscope. ProcessedSavedInfo
	    	// writes the same layout from the rings.
	    	String additionalInfo="7,";
	    	double tCA=eventTime%100;
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%d,%.3f,",additionalInfo,simSelected,tCA);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,orientation.values[1],orientation.values[2],orientation.values[0]);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,linearAcceleration.values[0],linearAcceleration.values[1],linearAcceleration.values[2]);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,gravity.values[0],gravity.values[1],gravity.values[2]);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%d,",additionalInfo,currentSimIndex);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%.3f,%.3f,",additionalInfo,headingX,headingY,headingZ);
	    	additionalInfo=String.format(Locale.ENGLISH,"%s%.2f,%.2f,%.2f,",additionalInfo,gyro.values[0],gyro.values[1],gyro.values[2]);
	        	    

	    	// sumZ is the sum of |accelZ| over the whole 36-slot ring, about one second. Example:
	    	// 36 samples of 0.05 g give 1.8, above 1.5, so sumZCount grows; a sum of 1.2 resets it
	    	// to 0. Above the speed threshold the sum stays 0 and both counters reset.
	    	sumZValues=0;
	    	if(!(tempGPSSpeed>Policy.sumZSpeedThreshold)){

		    	for(int i=0;i<motionBufferSize;i++){
		    		sumZValues=sumZValues+Math.abs(accelZ[(motionIndex+i)%motionBufferSize]);
		        }
	    		if(sumZValues>sumZThreshold){
	    			sumZCount=sumZCount+1;
	    		}
	    		else{
	    			sumZCount=0;
	    		}
	    	}
	    	else{
		        if(hadWalkingEvents>0){
 	        			GeneralInfo(String.format(Locale.ENGLISH,"Reset Walking Events: %f Count: %d",tempGPSSpeed,hadWalkingEvents));
		        }
	        	hadWalkingEvents=0;
	    		sumZCount=0;
	    	}

	    	
	    	double tGPSCA=CellService.lastCollectGPS%100.0;
	        additionalInfo=String.format(Locale.ENGLISH,"%s%.3f,%d,%.1f,%.0f,%.3f,%.1f",additionalInfo,
	        		sumZValues,
	        		hadWalkingEvents,
	        		scourse,
	        		stoppedResult, // 0 - moving or unknown, 1 - stopped
	        		tGPSCA,
	        		CellService.service.globalSavedSpeed);
	        
	          // Recorded once, on the first sample.
	          if(firstBulkGPS==0){
	        	  firstBulkGPS=longnow;
	          }
	          
	        	// The partial row uses the mph speed, unlike the km/h speed in the averaged rows.
	        	if(!skipSavingPartial){
	        	    if(Policy.recordNewAppData!=-1&&Policy.enhanceData>=1){
	        	    	
	      	            if(partialEnhancedBuffer==null){
	    	            	partialEnhancedBuffer=new DataStore(context,"partialEnhancedBuffer");
	      	            }
	      	            
	      	            partialEnhancedBuffer.log(String.format(Locale.ENGLISH,"%d,%f,%f,%.1f,%.1f,%.0f,%s!",
	      	            		longnow,lat,lon,mytrueDirection,tempGPSSpeed,accuracy,additionalInfo));
	        	    }
	        	}
	    	}
	      	
			// Rotate buffers
			motionIndex=motionIndex+1;

			// After 9 samples the counter restarts unless this sample was not skipped and
			// sumZCount is at least 4. Only then does the analysis below run, and it restarts the
			// counter itself.
			countSinceWrite++;

			if(countSinceWrite>8){
				if(skipSavingPartial){
					countSinceWrite=0;
				}
				else{
		        	if(sumZCount<4){
						countSinceWrite=0;
		        	}
				}
			}
				
			if(countSinceWrite>8){
	            	
		    	// The per-call trackers are reset before the window is fed into them.
		    	gravityXCross.Reset();
		    	gravityYCross.Reset();
		    	gravityZCross.Reset();
		    	countSinceWrite=0;
				
		    	if(sumZCount>=4){

			        // Window analysis over the 200-sample walking rings, oldest first.
			        int switchCount=0;
			        int goingUp = 0;
			        
			        double curMaxImpact=-9999;
			        double curMinImpact=9999;
			        
			        double sumImpact=0;
			        
			        double curYMaxImpact=-9999;
			        double curYMinImpact=9999;
			        
			        double sumYImpact=0;
			        
			        double curZMaxImpact=-9999;
			        double curZMinImpact=9999;
			        
			        double sumZImpact=0;
			        
			        double vecMaxPos=0;
			        double vecMaxNeg=0;
			        
			        
			        double[] freqCalcX=new double[walkingBufferSize];
			        double[] freqCalcY=new double[walkingBufferSize];
			        double[] freqCalcZ=new double[walkingBufferSize];
			        
			        // The first pass finds the largest positive and negative vertical
			        // acceleration, the per-axis gravity minimum and maximum, and the per-axis sum
			        // of absolute step-to-step gravity changes. It also copies the gravity values
			        // in time order for the averages.
			        for(int i=0;i<walkingBufferSize;i++){
			            double preserve = walkingArray[(walkingIndex+i)%walkingBufferSize];
			            if(preserve>0){
			               if(Math.abs(preserve)>vecMaxPos){
			                  vecMaxPos=Math.abs(preserve);
			               }
			            }
			            if(preserve<0){
			               if(Math.abs(preserve)>vecMaxNeg){
			                  vecMaxNeg=Math.abs(preserve);
			               }
			            }

			            
	                    int ind=(walkingIndex+i)%walkingBufferSize;
	                    // indm1 is the sample before ind; walkingIndex is at least 1 here, so it
	                    // is never negative.
	                    int indm1=(walkingIndex+i-1)%walkingBufferSize;
	                    
	                    
	                    freqCalcX[i]=walkingGravityX[ind];
	                    freqCalcY[i]=walkingGravityY[ind];
	                    freqCalcZ[i]=walkingGravityZ[ind];
			            if(walkingGravityX[ind]>curMaxImpact){
			              curMaxImpact=walkingGravityX[ind];
			            }
			            if(walkingGravityX[ind]<curMinImpact){
			              curMinImpact=walkingGravityX[ind];
			            }
			            if(walkingGravityY[ind]>curYMaxImpact){
			                    curYMaxImpact=walkingGravityY[ind];
			            }
			            if(walkingGravityY[ind]<curYMinImpact){
			                    curYMinImpact=walkingGravityY[ind];
			            }
			            if(walkingGravityZ[ind]>curZMaxImpact){
			              curZMaxImpact=walkingGravityZ[ind];
			            }
			            if(walkingGravityZ[ind]<curZMinImpact){
			              curZMinImpact=walkingGravityZ[ind];
			            }
			          
			            
			            sumImpact=sumImpact+Math.abs(walkingGravityX[ind]-walkingGravityX[indm1]);
			            sumYImpact=sumYImpact+Math.abs(walkingGravityY[ind]-walkingGravityY[indm1]);
			            sumZImpact=sumZImpact+Math.abs(walkingGravityZ[ind]-walkingGravityZ[indm1]);
			        }
			        
			        // Long-run means over all 200 samples per axis, against which the sliding
			        // 9-sample means are compared.
			        double smaValX1=AVG_WALKING(freqCalcX,walkingBufferSize,0);
			        double smaValY1=AVG_WALKING(freqCalcY,walkingBufferSize,0);
			        double smaValZ1=AVG_WALKING(freqCalcZ,walkingBufferSize,0);

			        double gravityXMaxMin=curMaxImpact-curMinImpact;
			        double gravityYMaxMin=curYMaxImpact-curYMinImpact;
			        double gravityZMaxMin=curZMaxImpact-curZMinImpact;
			        
			        
			        // Counts of axes meeting each bound: range above 0.1 g, range above 1 g, and
			        // step-change sums below 2, 8 and 13.5. Example: gravity ranges of 0.3, 0.05
			        // and 1.2 give cMMAboveP1 of 2 and cMMAbove1 of 1.
			        double cMMAboveP1=0;
			        
			        double cMMAbove1=0;
			        
			        double cBelow2=0;
			        double cBelow3=0;
			        double cBelow5=0;
			        
			        
			        if(gravityXMaxMin>0.1){
			        	cMMAboveP1=cMMAboveP1+1;
			        }
			        
			        if(gravityYMaxMin>0.1){
			        	cMMAboveP1=cMMAboveP1+1;
			        }
			        
			        if(gravityZMaxMin>0.1){
			        	cMMAboveP1=cMMAboveP1+1;
			        }
			        
			        
			        
			        if(gravityXMaxMin>1){
			        	cMMAbove1=cMMAbove1+1;
			        }
			        
			        if(gravityYMaxMin>1){
			        	cMMAbove1=cMMAbove1+1;
			        }
			        
			        if(gravityZMaxMin>1){
			        	cMMAbove1=cMMAbove1+1;
			        }
			        
			        
			        
			        if(sumImpact<2){
			        	cBelow2=cBelow2+1;
			        }
			        
			        if(sumYImpact<2){
			        	cBelow2=cBelow2+1;
			        }
			        
			        if(sumZImpact<2){
			        	cBelow2=cBelow2+1;
			        }
			        
			        
			        if(sumImpact<8){
			        	cBelow3=cBelow3+1;
			        }
			        
			        if(sumYImpact<8){
			        	cBelow3=cBelow3+1;
			        }
			        
			        if(sumZImpact<8){
			        	cBelow3=cBelow3+1;
			        }
			        
			        
			        if(sumImpact<13.5){
			        	cBelow5=cBelow5+1;
			        }
			        
			        if(sumYImpact<13.5){
			        	cBelow5=cBelow5+1;
			        }
			        
			        if(sumZImpact<13.5){
			        	cBelow5=cBelow5+1;
			        }
			        
			        
			        // Hysteresis bands set at a quarter of the largest swing in each direction.
			        double vecThresh=vecMaxPos*0.25;
			        double vecThresh2=vecMaxNeg*0.25;
			        
			        // The second pass counts direction switches. The state flips only when a value
			        // passes the opposite band, so small wiggles near zero are ignored. Example:
			        // values 1.0, 0.1, -0.8, -0.2, 0.9 with bands 0.25 and 0.2 go up, down, up,
			        // giving a switchCount of 2.
			        for(int i=0;i<walkingBufferSize;i++){
			            double preserve = walkingArray[(walkingIndex+i)%walkingBufferSize];
			           
			            if(goingUp==0){

			               if(preserve<-vecThresh2){
			                  goingUp=-1;
			               }
			               if(preserve>vecThresh){
			                  goingUp=1;
			               }
			            }

			            else{
			               if(goingUp==1){
			                  if(preserve<-vecThresh2){
			                     goingUp=-1;
			                     switchCount=switchCount+1;
			                  }
			               }
			               else{
			                  if(preserve>vecThresh){
			                     goingUp=1;
			                     switchCount=switchCount+1;
			                  }		                  
			               }
			            }
			            
			        	// Sliding 9-sample means start at i and need i below 191, so each window
			        	// stays inside the 200 copied samples.
			        	int smaLength2=9;
			        	if(i<freqCalcX.length-smaLength2){
			                double smaValX2=AVG_WALKING(freqCalcX,smaLength2,i);
			                double smaValY2=AVG_WALKING(freqCalcY,smaLength2,i);
			                double smaValZ2=AVG_WALKING(freqCalcZ,smaLength2,i);
			                
				            double thresh=0.0005;
				            
			                gravityXCross.Calculate(
			                		thresh
			                		, smaValX1
			                		, smaValX2
			                		, i);
			                
			                gravityYCross.Calculate(
			                		thresh
			                		, smaValY1
			                		, smaValY2
			                		, i);
			                
			                gravityZCross.Calculate(
			                		thresh
			                		, smaValZ1
			                		, smaValZ2
			                		, i);
			        	}
			            
			        }
			        
			        nickDebug("inside walking code");
			        
			        // ProcessUp and ProcessDown run after all Calculate calls and before the
			        // checks.
			        gravityXCross.ProcessUp();
		        	gravityXCross.ProcessDown();
		        	
		        	gravityYCross.ProcessUp();
		        	gravityYCross.ProcessDown();
		        	
		        	gravityZCross.ProcessUp();
		        	gravityZCross.ProcessDown();
			        
		            // Six check results, up and down per axis, are each cast to int and summed.
		            int passCount=0;

			        int minCount=8;
			        double allowedSTD=9;
			        double lowerSpeed=20;
			        double upperSpeed=70;
			        
			        passCount=(int) (passCount+gravityXCross.checkDown(minCount
		        		,lowerSpeed
		        		,upperSpeed
		        		, allowedSTD));
			        
			        
			        passCount=(int) (passCount+gravityXCross.checkUp(minCount
			        		,lowerSpeed
			        		,upperSpeed
			        		, allowedSTD));
			        
			        passCount=(int) (passCount+gravityYCross.checkDown(minCount
			        		,lowerSpeed
			        		,upperSpeed
			        		, allowedSTD));
			        
			        
			        passCount=(int) (passCount+gravityYCross.checkUp(minCount
			        		,lowerSpeed
			        		,upperSpeed
			        		, allowedSTD));
			        
			        passCount=(int) (passCount+gravityZCross.checkDown(minCount
			        		,lowerSpeed
			        		,upperSpeed
			        		, allowedSTD));
			        
			        passCount=(int) (passCount+gravityZCross.checkUp(minCount
			        		,lowerSpeed
			        		,upperSpeed
			        		, allowedSTD));
			        
			        // Samples per switch, found by integer division before widening: 200 samples
			        // and 30 switches give 6.0. The value 9999 means no switches.
			        double timeSpacing=9999;
			        if(switchCount!=0){
				        timeSpacing=walkingBufferSize/switchCount;
			        }
			        
			        
			        if(Policy.debugWalk>=5){
   	        			GeneralInfo("cMMAboveP1: "+ cMMAboveP1
   	        					+" cMMAbove1: "+cMMAbove1
   	        					+" cBelow3: "+ cBelow3
   	        					+" cBelow5: "+ cBelow5
		   	        			+" passCount: "+ passCount);
			        	
			        }
			        
			        
			        // A walking candidate needs some gravity movement, no more than one axis
			        // moving over 1 g, low enough step-change totals, and at least one passing
			        // cross-over check.
			        if(cMMAboveP1>0&&cMMAbove1<2&&(cBelow3>0||cBelow5>1)
			        		&&(passCount>0)){
			        	nickDebug("inside walking code 2");
				        
				        // Both swing bands must exceed 0.02 g, and at least one must exceed
				        // minWalkThreshold.
				        if(vecThresh>0.02&&vecThresh2>0.02
			                  &&
			                  ((vecThresh>minWalkThreshold
				            		  ||vecThresh2>minWalkThreshold)
			                  )
			               )
			            {
			            	nickDebug("inside walking code 3");
				        	
				        	nickDebug("inside walking code 4");
			               
			                double xWDiff=0;
			                double yWDiff=0;
			                double zWDiff=0;

			                double xWDiff2=0;
			                double yWDiff2=0;
			                double zWDiff2=0;

			                double xWDiff3=0;
			                double yWDiff3=0;
			                double zWDiff3=0;

			                double xDist=0;
			                double yDist=0;
			                double zDist=0;
			                
			                // Compares the newest saved sample with each of the 70 before it
			                // (offsets 2 to 71 from savedIndex). It sums absolute gravity,
			                // acceleration and orientation differences, and sums the earlier
			                // accelerations. savedIndex must be at least 71, or an index goes
			                // negative and the outer catch ends the call.
			                int myCount=72;
			                for(int i=2;i<myCount;i++){
				                int ind=(savedIndex-1)%savedBufferSize;
				                int indm1=(savedIndex-i)%savedBufferSize;
			                	
				                xWDiff=xWDiff+Math.abs(savedgravityX[ind]-savedgravityX[indm1]);
				                yWDiff=yWDiff+Math.abs(savedgravityY[ind]-savedgravityY[indm1]);
				                zWDiff=zWDiff+Math.abs(savedgravityZ[ind]-savedgravityZ[indm1]);
					            
				                xWDiff2=xWDiff2+Math.abs(savedaccelX[ind]-savedaccelX[indm1]);
				                yWDiff2=yWDiff2+Math.abs(savedaccelY[ind]-savedaccelY[indm1]);
				                zWDiff2=zWDiff2+Math.abs(savedaccelZ[ind]-savedaccelZ[indm1]);
				           
				                xWDiff3=xWDiff3+Math.abs(savedPitch[ind]-savedPitch[indm1]);
				                yWDiff3=yWDiff3+Math.abs(savedRoll[ind]-savedRoll[indm1]);
				                zWDiff3=zWDiff3+Math.abs(savedYaw[ind]-savedYaw[indm1]);
				                				   
				                xDist=xDist+savedaccelX[indm1];
				                yDist=yDist+savedaccelY[indm1];
				                zDist=zDist+savedaccelZ[indm1];
				            }
			                double wTot=xWDiff+yWDiff+zWDiff;
			                double wTot2=xWDiff2+yWDiff2+zWDiff2;
			                double wTot3=xWDiff3+yWDiff3+zWDiff3;
			                
			                // The 0.01 keeps distTotal above zero for the division below.
			                double distTotal=Math.abs(xDist)+Math.abs(yDist)+Math.abs(zDist)+0.01;
			                
			                
			                // Example: wTot of 6 and distTotal of 4 give a goldenRatio of 1.5,
			                // inside 0.3 to 15, and a goldenRatio2 of about 2.67, which is used
			                // only in logs.
			                double goldenRatio=wTot/distTotal;
			                double goldenRatio2=distTotal/goldenRatio;
                            
			                // Example pass: goldenRatio 1.5, distTotal 4 and switchCount 20 meet
			                // every bound.
			                if(
			                		(goldenRatio<goldenRatioThreshBelow
			                		&& 	goldenRatio>goldenRatioThreshabove)
			                		&&
			                		(distTotal>walkDistTotalAbove
				                		&&switchCount>walkCumCounterAbove)
			                		&&distTotal<walkDistTotalBelow
	                				&&switchCount<walkCumCounterBelow
			                		)
			                {
					        	nickDebug("inside walking code 5");
		                        // Each accepted window adds one. With Policy.walkunblock at 1, the
		                        // service's block window is stopped from the second accepted
		                        // window on.
		                        hadWalkingEvents=hadWalkingEvents+1;
		                        
		                        if(Policy.walkunblock==1&&hadWalkingEvents>1){
		                        	CellService.service.DoStopBlockWindow();
		                        }
			            	
			            	// The first detection logs with position at debugWalk 1, later ones at
			            	// 3; both leave walkingDirection at 1.
			            	if(walkingDirection!=1){	
						        if(Policy.debugWalk>=1){
	   	   	       	        			GeneralInfo(String.format(Locale.ENGLISH,"We are walking: %.1f Count: %d Thresh: %.3f %.3f Events: %d GTot: %.1f ATot: %.1f PTot: %.1f Dist: %.2f %.2f %.2f Total: %.2f Gold: %.2f Gold2: %.2f Lat: %f Lon: %f", 
						        				timeSpacing,switchCount,vecThresh,vecThresh2,hadWalkingEvents
			   	   	       	        					,wTot,wTot2,wTot3
			   	   	       	        					,xDist,yDist,zDist,distTotal,goldenRatio,goldenRatio2,lat,lon));
							     }
						        
			                	walkingDirection=1;

			            	}
			            	else
			            	{
						        if(Policy.debugWalk>=3){
	   	        			GeneralInfo(String.format(Locale.ENGLISH,"We are walking: %.1f Count: %d Thresh: %.3f %.3f Events: %d GTot: %.1f ATot: %.1f PTot: %.1f Dist: %.2f %.2f %.2f Total: %.2f Gold: %.2f Gold2: %.2f ",timeSpacing,switchCount,vecThresh,vecThresh2,hadWalkingEvents
	   	        					,wTot,wTot2,wTot3
	   	        					,xDist,yDist,zDist,distTotal,goldenRatio,goldenRatio2));
						        }
						        
			                	walkingDirection=1;
			            	}
			            	
			            	}
			            	
			            else
		                {

	   	        			if(Policy.debugWalk>=2){
	   	        			GeneralInfo(String.format(Locale.ENGLISH,"Skip Walk: %.1f Count: %d Thresh: %.3f %.3f Events: %d GTot: %.1f ATot: %.1f PTot: %.1f Dist: %.2f %.2f %.2f Total: %.2f Gold: %.2f Gold2: %.2f",timeSpacing,switchCount,vecThresh,vecThresh2,hadWalkingEvents
			   	        					,wTot,wTot2,wTot3
			   	        					,xDist,yDist,zDist,distTotal,goldenRatio,goldenRatio2));
	   	        			}

			               }
			            }
			        }      
				        else if(passCount==0){
				        	// No cross-over check passed, so an ongoing walk is ended and logged.
				        	// Other failures of the candidate test leave walkingDirection
				        	// unchanged.
				        	nickDebug("walkingDirection: "+walkingDirection);
				        	if(walkingDirection==1){

					        	if(Policy.debugWalk>=1){
		   	        			GeneralInfo(String.format(Locale.ENGLISH,"We are NOT walking: %f Count: %d Thresh: %f %f", timeSpacing,switchCount,vecThresh,vecThresh2));
					        	}
					        	walkingDirection=0;

				        	}
				        }
				        else{
				        	nickDebug("passCount: "+passCount);
				        }
		        	
		        }
		        
		        else{
		        	if(walkingDirection==1){
			        	GeneralInfo("We are NOT walking");
	                    walkingDirection=0;
		        	}
		        }	        
		        
			} 
			
		} catch (Exception e) {
 			ExceptionTracker.log(e);
		}
	}

	/**
	 * Latest fix from updatePreviousLocation, read without locking by processMotion; it is null
	 * until the first fix and after deactivate.
	 */
	public LocationData previousLocation=null;
	long lastLocationUpdate=0;
	
    /**
     * Stores a new fix and updates stoppedResult. While no sensor event has arrived, the previous
     * fix is first written to bulkGpsNoSensorData so that deactivate can hand those rows to the
     * service. Once sensor events flow, that store is discarded.
     */
    public synchronized void updatePreviousLocation(double latitude, double longitude, float speed, float horizontalAccuracy, float course, long time){
    	try{
	    	// clear out our stored data if using sensor events
	    	if(gotFirstSensorEvent){
	    		
	    		if(bulkGpsNoSensorData!=null){
	    			bulkGpsNoSensorData.clear();
	    			bulkGpsNoSensorData=null;
	    		}
	    		
	    	}
	    	else{
		    	if(previousLocation != null){
		            long lastTimeStamp=System.currentTimeMillis();
	    	        // Row layout: current seconds minus 1, then lat, lon, course, speed in mph and
	    	        // accuracy, ending with '!'. The fields describe the previous fix, not the new
	    	        // one.
	    	        String bulkInfo = (lastTimeStamp/1000-1)+
	    	        		","+previousLocation.latitude+","+previousLocation.longitude+","+previousLocation.course
	    	        		+","+previousLocation.speed*2.23694+","+previousLocation.horizontalAccuracy
	                        +"!";
    	            if(bulkGpsNoSensorData==null){
	   	            	bulkGpsNoSensorData=new DataStore(context,"bulkGpsNoSensorData");
	   	            }
	   	            
	   	            bulkGpsNoSensorData.log(bulkInfo);
		    	}
	    	}
    		
	    	previousLocation = new LocationData(latitude, longitude, speed, horizontalAccuracy, course);
			lastLocationUpdate = time;
			// were_we_stopped sees every fix, so its history stays in fix order.
			stoppedResult = were_we_stopped(course,latitude, longitude)? 1:0;
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
	}    
    
    /**
     * Value holder for one fix; its users treat speed as metres per second.
     */
    class LocationData{
    	double latitude;
    	double longitude;
    	float speed;
    	float horizontalAccuracy;
    	float course;
    	
    	public LocationData(double latitude, double longitude, float speed, float horizontalAccuracy, float course){
    		this.latitude = latitude;
    		this.longitude = longitude;
    		this.speed = speed;
    		this.horizontalAccuracy = horizontalAccuracy;
    		this.course = course;
    	}
    }

    
    /**
     * Length of the course and position history. The bearing list lags by one entry because each
     * bearing needs two fixes.
     */
    int STOP_SIZE = 10;
	
    List<Double> last_bearing = new ArrayList<Double>();
    List<Double> last_course = new ArrayList<Double>();
    List<Double> last_lat = new ArrayList<Double>();
    List<Double> last_lon = new ArrayList<Double>();

    /**
     * Keeps the last 10 courses and positions plus the bearings between consecutive fixes, and
     * decides only once 11 bearings exist, first on the 12th fix. It returns false when the new
     * position equals the previous one. Otherwise it compares the reported course at slot 5 with
     * the circular mean of bearings 4 to 6, weights the difference by how consistent all bearings
     * are, and returns true when the product exceeds 10.
     */
    boolean were_we_stopped(double course, double lat, double lon) {
    	boolean retVal = false;
    	try{
	        last_course.add(course);
	        last_lat.add(lat);
	        last_lon.add(lon);
	        if(last_course.size() > 1){
	        	double last_lat1 = last_lat.get(last_lat.size() - 2);
	        	double last_lon1 = last_lon.get(last_lon.size() - 2);
		        last_bearing.add(get_intial_bearing(last_lat1, last_lon1, lat, lon));
	        }
	        
	        if(last_course.size() > STOP_SIZE){
	        	last_course.remove(0);
	        	last_lat.remove(0);
	        	last_lon.remove(0);
	        }
	        if(last_bearing.size() > STOP_SIZE){
	        	last_bearing.remove(0);
	        
	        	// Index 8 is the previous fix, because the current one sits at index 9 after
	        	// trimming.
	        	if(last_lat.get(STOP_SIZE - 2) == lat && last_lon.get(STOP_SIZE - 2) == lon){
	        		return false;
	        	}
	        
		        double predictedCourse = circular_mean(Arrays.asList(last_bearing.get(4), last_bearing.get(5), last_bearing.get(6)));
		        // Tighter bearings give lower variance and higher confidence: a variance of 0.5
		        // gives (2 - 1) * 100 = 100, so a course difference of 0.2° already yields 20,
		        // above 10.
		        double confidence = (1.0/circular_variance(last_bearing)-1.0)*100.0;
		        double courseDiff = Math.abs(circular_difference(predictedCourse, last_course.get(5)));
		        if(courseDiff * confidence > 10.000){
		        	retVal = true;
		        }
	        }
    	}catch(Exception e){
    		ExceptionTracker.log(e);
    	}
    	return retVal;
    }


    /**
     * Mean direction from averaged unit vectors, in degrees from -180 to 180. Example: 350 and 10
     * average to 0, not 180.
     */
    double circular_mean(List<Double> angles_in_deg){
        double x_component = 0.0;
        double y_component = 0.0;
        
        for(double angle_d : angles_in_deg){
        	double angle_r = Math.toRadians(angle_d);
        	x_component += Math.cos(angle_r);
        	y_component += Math.sin(angle_r);
        }

        x_component /= angles_in_deg.size();
        double avg_r = Math.atan2(y_component / angles_in_deg.size(), x_component);
        double avg_d = Math.toDegrees(avg_r);
        return avg_d;
    }
    
    
    /**
     * Circular variance as -ln of the squared mean resultant length, then scaled by toDegrees.
     * Example: 0 and 90 give a squared length of 0.5, so -ln 0.5 ≈ 0.693, which becomes about
     * 39.7. Identical angles give 0, and angles that cancel give infinity.
     */
    double circular_variance(List<Double> angles_in_deg){
        double x_component = 0.0;
        double y_component = 0.0;
        
        for(double angle_d : angles_in_deg){
        	double angle_r = Math.toRadians(angle_d);
        	x_component += Math.cos(angle_r);
        	y_component += Math.sin(angle_r);
        }

        x_component /= angles_in_deg.size();
        y_component /= angles_in_deg.size();
        double var_r = -Math.log(x_component * x_component + y_component * y_component);
        double var_d = Math.toDegrees(var_r);
        return var_d;
    }
    
    double circular_difference(double angle1_in_deg, double angle2_in_deg){
        // Example: 10 minus 350 is -340, which wraps to 20.
        double num = angle1_in_deg - angle2_in_deg;    
        // wrap into [-180, 180) regardless of the sign of the difference
        double number = ((num + 180) % 360 + 360) % 360 - 180.000;
        return number;
    }
    

    /**
     * Forward bearing on a sphere from point 1 to point 2, as a compass angle in [0, 360).
     * Example: from (0, 0) to (0, 1), x is sin 1° and y is 0, giving 90, due east.
     */
    double get_intial_bearing(double lat1, double lon1, double lat2, double lon2){
        // direction to get from the first set of coordinates to the second
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);

        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        double diffLong = lon2 - lon1;

        double x = Math.sin(diffLong) * Math.cos(lat2);
        double y = Math.cos(lat1)*Math.sin(lat2) - (Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(diffLong));

        double initial_bearing = Math.atan2(x, y);

        initial_bearing = Math.toDegrees(initial_bearing);
        double compass_bearing = (initial_bearing + 360.000) % 360;

        return compass_bearing;
    }
    
    
    /**
     * Starts a session: resets walking state, takes a partial wake lock, starts the sensor handler
     * thread and registers all five sensors at the fastest rate with callbacks on that thread. It
     * returns true only if all five registered, and then starts the batch thread. Otherwise it
     * stores an explanatory message in shared preferences, undoes the registrations, the thread
     * and the wake lock, and returns false. An exception also leads to false.
     */
    public boolean beginGPSDataCollection(){
		
    	try {
    		nickDebug("beginning collection");

            hadWalkingEvents = 0;
            
    		// These trackers are local and discarded when the method returns.
    		CrossOver gravityXCross = new CrossOver();
    		CrossOver gravityYCross = new CrossOver();
    		CrossOver gravityZCross = new CrossOver();
    		
    		gravityXCross.Reset();
    		gravityYCross.Reset();
    		gravityZCross.Reset();
    		
    		GeneralInfo("Starting Data collection");
    		sumZCount=0;
    		DebugView.debug("tts", "activate");
			
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        sensorWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sensorWakeLock");
	        sensorWakeLock.acquire();
			
			nickDebug("starting sensors");

			mSensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_BACKGROUND);
			mSensorThread.start();
			// Blocks until looper is prepared, which is fairly quick
			mSensorHandler = new Handler(mSensorThread.getLooper());
			
			boolean[] b = new boolean[5];
			// Registration goes through the static cellSensorListener, which the constructor set
			// to this object.
			b[0] = sensorManager.registerListener(cellSensorListener, accelSensor, SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
			b[1] = sensorManager.registerListener(cellSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
			b[2] = sensorManager.registerListener(cellSensorListener, rotateSensor, SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
			b[3] = sensorManager.registerListener(cellSensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
			b[4] = sensorManager.registerListener(cellSensorListener, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST, mSensorHandler);
			
			if(b[0] && b[1]
		        	&& b[2]
		        	&& b[3]
			  		&& b[4]) {
				active = true;
				// Events that arrived before active was set were dropped by onSensorChanged.
				new ProcessSensorEventsThread().start();
				return true;
			}
			else{	
				String sensorErrorMessage = "Your phone appears to not be equipped with the following sensors: ";
				
				if (b[0] == false) {
					sensorErrorMessage = sensorErrorMessage + "\nlinear accelerometer";
				}
				if(b[1] == false) {
					sensorErrorMessage = sensorErrorMessage + "\ngravity sensor";
				}
				if(b[2] == false){
					sensorErrorMessage = sensorErrorMessage + "\nrotation sensor";
				}
				if(b[3] == false){
					sensorErrorMessage = sensorErrorMessage + "\ngyroscope";
				}
				if(b[4] == false){
					sensorErrorMessage = sensorErrorMessage + "\norientatin sensor";
				}
               
				sensorErrorMessage += "\nYou will still be able to utilize DriveUp, but will not be able to participate in competitions.";    
                // Stored under the key dontShowSensorErrorMessage in the preferences file
                // sensorErrorMessage; commit writes synchronously.
                SharedPreferences pref = context.getSharedPreferences("sensorErrorMessage", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("dontShowSensorErrorMessage", sensorErrorMessage);
				
                editor.commit();
            	// Unregistering the listener removes every registration made above, including
            	// those that succeeded.
            	sensorManager.unregisterListener(cellSensorListener);
            	mSensorThread.quit();
            	// Lists the available sensors when the debug level is 2 or more.
            	if(CellService.service.policy.debugGPS >= 2){
			    	GeneralInfo.log("available sensor types: ");
			    	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
			    	for(Sensor s: sensors){
			    		switch(s.getType()){
				    		case Sensor.TYPE_ACCELEROMETER:
				    			GeneralInfo.log("\tTYPE_ACCELEROMETER");
				    			break;
				    		case Sensor.TYPE_MAGNETIC_FIELD:
				    			GeneralInfo.log("\tTYPE_MAGNETIC_FIELD");
				    			break;
				    		case Sensor.TYPE_ORIENTATION:
				    			GeneralInfo.log("\tTYPE_ORIENTATION");
				    			break;
				    		case Sensor.TYPE_GYROSCOPE:
				    			GeneralInfo.log("\tTYPE_GYROSCOPE");
				    			break;
				    		case Sensor.TYPE_LIGHT:
				    			GeneralInfo.log("\tTYPE_LIGHT");
				    			break;
				    		case Sensor.TYPE_PRESSURE:
				    			GeneralInfo.log("\tTYPE_PRESSURE");
				    			break;
					    	default:
					    		GeneralInfo.log("\ttype: " + s.getType());
					    		break;
			    		}		    		
			    	}
            	}
                
                try {
                    sensorWakeLock.release();
             } catch (Exception e)
                {
   					ExceptionTracker.log(e);
                }

			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
			
		}
		return false;
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Always logs on the sensorDebug tag.
	 */
	private void debug(String message){
		if(true){
			Log.d("sensorDebug", message);
		}
	}
	
	private Handler mSensorHandler;
	private HandlerThread mSensorThread;
	
	/**
	 * Runs on the sensor handler thread; gotFirstSensorEvent is set before the active check.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try{
			gotFirstSensorEvent = true;
			//only collect data if we have asked for it
			if(active){
				processEvent(event);
			}
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
}
