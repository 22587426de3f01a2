package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.data.BarometerDataService;

import java.util.Map;

/**
 * Monitors the proximity of the device's screen.
 * 
 */
public final class ProximitySource extends BarometerDataService {

	//reference to the application context
    Context context;

    //property that contains a reference to the proximity sensor
    Sensor sensor;
	
    //object that manages sensor hardware
    SensorManager sensorManager;
    
    //holds an object that listens for proximity readings
    ProximitySensorListener listener;
	
	/**
	 * Creates a new instance of this class.
	 */
	public ProximitySource(Context context) {
		
		//save a reference to the application context
		this.context = context;

		//get a handle to the sensor manager
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no proximity sensor. onUpdate then
		// does nothing.
		this.sensorManager = sensorManager;
		
		//get the proximity sensor
		this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
	}
	
	@Override
	protected final void onUpdate(Map parameters) {

		SensorManager sensorManager = this.sensorManager;
		
		//save a reference to the proximity sensor
		Sensor sensor = this.sensor;
		
		// If there is no sensor or no manager, no listener is registered.
		if (sensorManager != null && sensor != null) {
			
			// The listener is created once and reused across start and stop cycles.
			if (this.listener == null) {
				//create a new instance of a proximity listener
				this.listener = new ProximitySensorListener(this);
			}
			
			//register for proximity sensor notification
			sensorManager.registerListener(this.listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			
		}
		
	}
	
	@Override
	protected final void onFinish(Map parameters) {

		//save a reference to the sensor manager
		SensorManager sensorManager = this.sensorManager;
		
		//save a reference to the proximity listener
		ProximitySensorListener listener = this.listener;
		
		// Unregistering by listener alone removes it from every sensor it was registered for.
		if (sensorManager != null && listener != null) {
			//unregister for proximity sensor notification
			sensorManager.unregisterListener(listener);
		}
		
	}

	/**
	 * Clearing the listener's owner makes readings delivered after destroy do nothing.
	 */
	@Override
	protected final void onRelease() {
		super.onRelease();
		
		this.context = null;
		
		if (this.listener != null) {
			this.listener.owner = null;
			this.listener = null;
		}
		
		this.sensor = null;
		this.sensorManager = null;
		
	}
	
}
