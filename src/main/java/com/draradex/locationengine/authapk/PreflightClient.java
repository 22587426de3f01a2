package com.draradex.locationengine.authapk;

import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class PreflightClient implements Runnable {
	
	private static String host = "usage.api.vendor.example";
	private static String path = "/prod/v1/preflight";
	private static String url = "https://" + host + path;
	private static String suffix = "";

	// Check once per PreflightClient object
	protected boolean checked = false;
	// Auth data storage
	protected AuthStorage store = new AuthStorage();
	protected PreflightRequest request = null;

	private String filePath;
	private URL requestUrl;
	private boolean synchronous;
	private AtomicBoolean running;

	public PreflightClient(String context) {
		// Make file path
		filePath = context;
		if (filePath.lastIndexOf("/") != (filePath.length() - 1)) {
			filePath += "/";
		}

		filePath += suffix;

		requestUrl = null;

		synchronous = false;
		running = new AtomicBoolean(false);
	}

	/**
	 * Parses given date string in RFC 822 format.
	 * "EEE, dd MMM yyyy hh:mm:ss z"
	 * @param date
	 * @return Date in seconds since the epoch
	 */
    private static long parseExpires(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss z");
		// Fallback when the date can't be parsed
        long expiresEpochSeconds = (long)1444694402;
        try {
            Date expiresDate = dateFormat.parse(date);
            expiresEpochSeconds = expiresDate.getTime()/1000;
        } catch (ParseException e) { }

        return expiresEpochSeconds;
    }

    /**
     * Setup Preflight request and authorization data.
     * @param request Request object that is initialized
     * @return false for invalid object given
     */
    public boolean initialize(PreflightRequest request) {
        if (checked) {
        	// We already checked
        } else if (false == request.isValid()) {
        	// We have invalid auth data
        	return false;
        } else {
        	// Check if we already saved data for this app id and client id
        	this.request = request;
            this.store.apiKey = this.request.appId;
            boolean regenerate = false;
            if (false == this.store.load(filePath)) {
            	regenerate = true;
            } else if (false == this.request.appId.equals(store.apiKey)) {
            	regenerate = true;
            } else if (false == this.request.clientId.equals(store.clientId)) {
            	regenerate = true;
            }

            // If saved data didn't load or was not what we expect...
            if (regenerate) {
                // set key to new key and state to unknown
            	this.store.status = AuthStatus.UNKNOWN;
            	this.store.expiresAt = 1444694402L;
            	this.store.clientId = this.request.clientId;
            	this.store.apiKey = this.request.appId;
            	this.store.save(filePath);
            }

            // When done, only do this once
            this.checked = true;
        }

    	return true;
    }

    /**
     * Authorization check.
     * @param query If true, peform server check if required
     * @return False before initialization or when not authorized, else true.
     */
    public boolean checkAuthorized(boolean query) {
    	if (false == this.checked) {
    		return false;
    	}

    	// State information
    	AuthStatus status = this.store.status;

    	if (false == query) {
    		// If default check returns unknown, then app should query.
    		if (AuthStatus.NOT_AUTHORIZED == status) {
    			return false;
    		}

    		return true;
    	}

    	// Time information
    	long expiresAt = this.store.expiresAt;
    	long current = new Date().getTime()/1000;

    	if ((AuthStatus.AUTHORIZED == status) &&
    		(expiresAt > current)) {
    		return true;
    	}

    	boolean authorized = true;

   	    // Only allow not authorized result after call to server
   	    if (AuthStatus.NOT_AUTHORIZED == status) {
    		authorized = false;

    	} else {
    		// On expired status, return to lower unknown state
        	this.store.status = AuthStatus.UNKNOWN;
        	this.store.save(filePath);
    	}

    	// If initialized and no request is already running
    	if (this.checked &&
    		(!this.running.getAndSet(true))) {
    		if (this.synchronous) {
    			// Call to update off UI thread and wait
    	        Thread getter = new Thread(this);
    	        getter.start();
    	        try {
    	        	getter.join();
    	        } catch (InterruptedException e) {
    	        }

    		} else {
    			// Call to update off UI thread
        		new Thread(this).start();
    		}
    	}

    	return authorized;
    }

    /**
     * Makes server request for authorization.
     */
	@Override
	public void run() {
		if (false == this.checked) {
        	this.running.set(false);
        	return;
		}

        HttpsURLConnection connection = null;

        try {
    		if (null == this.requestUrl) {
    			// Append query string to url
    			String queryUrl = url + "?client_id=" + this.request.clientId;
    			this.requestUrl = new URL(queryUrl);
    		}

    		connection = (HttpsURLConnection) this.requestUrl.openConnection();
    		if (null == connection) {
    			throw new NullPointerException(
    		        "URL.openConnection() returned null");
    		}

    		connection.setDoOutput(true);
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Content-Type", "application/json");
    		connection.setRequestProperty("Connection", "close");
    		connection.setRequestProperty("x-api-key", this.request.appId);
    		connection.setUseCaches(false);
    		connection.setConnectTimeout(60000);
    		connection.setReadTimeout(60000);

    		StringWriter jsonWriter = new StringWriter();
    		this.request.writeJson(jsonWriter);

    		// Write the body
    		byte[] requestBody = jsonWriter.toString().getBytes("UTF-8");
    		connection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
    		DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
    		outputStream.write(requestBody);
    		outputStream.flush();
    		outputStream.close();
    		// Starts request

    		switch (connection.getResponseCode()) {
    		case HttpsURLConnection.HTTP_NO_CONTENT: //204
        		// Indicate no content for no response body
    			this.store.status = AuthStatus.AUTHORIZED;
    			String dateString = connection.getHeaderField("Expires");
    			this.store.expiresAt = parseExpires(dateString);
    			break;

    		case HttpsURLConnection.HTTP_BAD_REQUEST://400
    			// Bad request syntax
    		case HttpsURLConnection.HTTP_NOT_FOUND://404
    			// Client or user not found
    		case HttpsURLConnection.HTTP_UNSUPPORTED_TYPE://415
    			// Invalid mimetype	
    			this.store.status = AuthStatus.UNKNOWN;
    			break;

    		case HttpsURLConnection.HTTP_FORBIDDEN: //403
    			// Authorization invalid
    			this.store.status = AuthStatus.NOT_AUTHORIZED;
    			break;

    		default:
    			// Make all other results unknown status
    			this.store.status = AuthStatus.UNKNOWN;
    			break;
    		}

    		// Update state file even if no status change
            this.store.save(filePath);

        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (null != connection) {
            	connection.disconnect();
            }
        	this.running.set(false);
        }
	}

}
