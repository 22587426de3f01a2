/*
 * Collects the app, device and SDK details of an authorization preflight call, checks them, and
 * writes them as a JSON request body. PreflightClient passes the request to initialize, which
 * rejects it unless isValid holds. Later, run calls writeJson into a StringWriter and sends the
 * result. writeJson repeats the validity check and writes nothing when it fails. An empty string
 * stands for no value: required fields must be non-empty, while optional ones are left out of the
 * JSON when null or empty.
 */
package com.draradex.locationengine.authapk;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PreflightRequest {

	public String appId;
	public String clientId;
	/**
	 * Epoch milliseconds taken at construction. isValid only needs it to be at or above
	 * 1444694402, which any millisecond clock reading today exceeds.
	 */
	private long timestamp;
	private boolean debug;
	public String appBundle;
	public String appName;
	private String sdkMinimum;
	private String sdkTarget;
	public String appVersion;
	public String appVersionCode;
	public String deviceId;
	private String brand;
	private String carrier;
	private String imei;
	public String family;
	public String manufacturer;
	public String model;
	public String serial;
	public String build;
	public String level;
	public String deviceName;
	public String osVersion;
	private boolean sdkDebug;
	/**
	 * Untyped list. writeJson casts every element to String, so a non-String entry throws
	 * ClassCastException mid-write, and isValid demands at least one entry.
	 */
	public List features;
	public String sdkVersion;

	public PreflightRequest() {
		this.appId = new String();
		this.clientId = new String();
		// Current epoch milliseconds
		this.timestamp = System.currentTimeMillis();

		// Blank for no value
		this.debug = false;
		this.appBundle = new String();
		this.appName = new String();
		this.sdkMinimum = new String();
		this.sdkTarget = new String();
		this.appVersion = new String();
		this.appVersionCode = new String();
		this.deviceId = new String();
		this.brand = new String();
		this.carrier = new String();
		this.imei = new String();
		this.family = new String();
		this.manufacturer = new String();
		this.model = new String();
		this.serial = new String();
		this.build = new String();
		this.level = new String();
		this.deviceName = new String();
		this.osVersion = new String();
		this.sdkDebug = false;
		this.features = new ArrayList();
		this.sdkVersion = new String();
	}

	/**
	 * Any length other than 40 fails first, and a null argument throws NullPointerException at the
	 * length call.
	 */
	public static boolean isValidHash(String hash) {
		if (40 != hash.length()) {
			return false;
		}
		
	    return hash.matches("");
	}

	/**
	 * Needs 40 characters, the pattern match, and three fixed letters in either case: p at index
	 * 10, s at index 20 and c at index 30.
	 */
	public static boolean isValidKeyFormat(String key) {
		if (40 != key.length()) {
			return false;
		}

	    if (!key.matches("")) {
	    	return false;
	    }
	    
    	// Indexes are zero-based, and the length check above keeps charAt(30) in range.
    	char c = key.charAt(30);
	    if (('c' !=c) && ('C' !=c)) {
	    	return false;
	    }
    	c = key.charAt(10);
	    if (('p' !=c) && ('P' !=c)) {
	    	return false;
	    }
    	c = key.charAt(20);
	    if (('s' !=c) && ('S' !=c)) {
	    	return false;
	    }

	    return true;
	}

	/**
	 * All conditions are joined with &&, so evaluation stops at the first failure. appName,
	 * sdkMinimum, sdkTarget, deviceId, brand, carrier, imei and serial are not required, and a
	 * null features list throws.
	 */
	public final boolean isValid() {
		if (isValidHash(this.appId) &&
			isValidKeyFormat(this.clientId) &&
			(this.timestamp >= 1444694402L) &&
			(null != this.appBundle) &&
			(false == this.appBundle.isEmpty()) &&
			(null != this.appVersion) &&
			(false == this.appVersion.isEmpty()) &&
			(null != this.appVersionCode) &&
			(false == this.appVersionCode.isEmpty()) &&
			(null != this.family) &&
			(false == this.family.isEmpty()) &&
			(null != this.manufacturer) &&
			(false == this.manufacturer.isEmpty()) &&
			(null != this.model) &&
			(false == this.model.isEmpty()) &&
			(null != this.build) &&
			(false == this.build.isEmpty()) &&
			(null != this.level) &&
			(false == this.level.isEmpty()) &&
			(null != this.deviceName) &&
			(false == this.deviceName.isEmpty()) &&
			(null != this.osVersion) &&
			(false == this.osVersion.isEmpty()) &&
			(0 != this.features.size()) &&
			(null != this.sdkVersion) &&
			(false == this.sdkVersion.isEmpty())) {
				return true;
			} 

		return false;
	}

	/**
	 * Appends fragments in a fixed order, so each optional member can end with a comma only
	 * because a required member always follows it.
	 */
	final boolean writeJson(final Writer writer) {

		if (!isValid()) {
			return false;
		}

		String delimiter;
		try {
			writer.append("{");

			// API key is sent as a header, not in the body
			// timestamp in milliseconds
			writer.append("\"timestamp\":" + this.timestamp + ",");
			writer.append("\"client_id\":\"" + this.clientId + "\",");

			// Application
			writer.append("\"application\":{");
			writer.append("\"debug\":" + this.debug + ",");
			writer.append("" + this.appBundle + "\",");

			if (null != this.appName && false == this.appName.isEmpty()) {
				writer.append("\"name\":\"" + this.appName + "\",");
			}
			if (null != this.sdkMinimum && false == this.sdkMinimum.isEmpty()) {
				writer.append("\"sdk_minimum\":\"" + this.sdkMinimum + "\",");
			}
			if (null != this.sdkTarget && false == this.sdkTarget.isEmpty()) {
				writer.append("\"sdk_target\":\"" + this.sdkTarget + "\",");
			}
			writer.append("\"version\":\"" + this.appVersion + "\",");
			// This is the last member of the application object, so it has no trailing comma.
			writer.append("\"version_code\":\"" + this.appVersionCode + "\"");
			writer.append("},");

			// Device
			writer.append("\"device\":{");
			if (null != this.deviceId && false == this.deviceId.isEmpty()) {
				writer.append("" + this.deviceId + "\",");
			}
			if (null != this.brand && false == this.brand.isEmpty()) {
				writer.append("\"brand\":\"" + this.brand + "\",");
			}
			if (null != this.carrier && false == this.carrier.isEmpty()) {
				writer.append("\"carrier\":\"" + this.carrier + "\",");
			}
			if (null != this.imei && false == this.imei.isEmpty()) {
				writer.append("\"imei\":\"" + this.imei + "\",");
			}
			writer.append("\"family\":\"" + this.family + "\",");
			writer.append("\"manufacturer\":\"" + this.manufacturer + "\",");
			writer.append("\"model\":\"" + this.model + "\",");
			if (null != this.serial && false == this.serial.isEmpty()) {
				writer.append("\"serial\":\"" + this.serial + "\",");
			}

			// Operating system
			writer.append("");
			writer.append("\"build\":\"" + this.build + "\",");
			writer.append("\"level\":\"" + this.level + "\",");
			writer.append("\"name\":\"" + this.deviceName + "\",");
			writer.append("\"version\":\"" + this.osVersion + "\"");
			writer.append("}");

			writer.append("},");

			// SDK
			writer.append("\"sdk\":{");
			writer.append("\"debug\":" + this.sdkDebug + ",");
			writer.append("\"features\": [");
			// Starting with an empty delimiter keeps a comma off the first item, so features a and
			// b give "a","b".
			delimiter = "";
			Iterator iterator = this.features.iterator();
			while(iterator.hasNext()) {
				writer.append(delimiter + "\"" + (String)iterator.next() + "\"");
				delimiter = ",";
			}
			writer.append("],");
			// This is the last sdk member, so no trailing comma comes before the closing braces.
			writer.append("\"version\":\"" + this.sdkVersion + "\"");
			writer.append("}");
			writer.append("}"); 

		} catch (IOException e) {
			// Only IOException is caught and printed, and the method still returns true after a
			// failed write.
			e.printStackTrace();
		}

		return true;
	}

}
