package com.draradex.locationengine.authapk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

// Saves authorization status in a file
public final class AuthStorage {
	
	AuthStatus status;
	String apiKey;
	String clientId;
	long expiresAt;
	private String separator;

	public AuthStorage() {
		this.status = AuthStatus.UNKNOWN;
		this.apiKey = new String();
		this.clientId = new String();
		this.expiresAt = 0L;
		this.separator = new String();
	}

    // Decodes string encoded with key
    private static String decodeWithKey(byte[] content, String key) {
        byte[] bytes = Arrays.copyOf(content, content.length);
        String decoded = "";
        try {
	        byte[] keyBytes = key.getBytes("UTF-8");
	        int keyLen = keyBytes.length;
	        int contentLen = bytes.length;
	        // Decode all characters by XOR with repeated key
	        for (int c = 0; c < contentLen; ++c) {
	            bytes[c] = (byte)(bytes[c] ^ keyBytes[c % keyLen]);
	        }
	
	        decoded = new String(bytes, Charset.forName("UTF-8"));
	        
		} catch (Exception e) {
	        }

        return decoded;
    }

    // Encodes string with key
    private static byte[] encodeWithKey(String content, String key) {
        byte[] bytes = {};
        try {
	        bytes = content.getBytes("UTF-8");
	        byte[] keyBytes = key.getBytes("UTF-8");
	
	        int keyLen = keyBytes.length;
	        int contentLen = bytes.length;
	        // Encode all characters by XOR with repeated key
	        for (int c = 0; c < contentLen; ++c) {
	            bytes[c] = (byte)(bytes[c] ^ keyBytes[c % keyLen]);
	        }

        } catch (Exception e) {
        }

        return bytes;

    }

    // Save state to file
    public final boolean save(String path) {
    	String stateString = this.status.name() + this.separator +
    		this.apiKey + this.separator + this.clientId + this.separator +
    		Long.toString(this.expiresAt);

    	// Inject hash to detect tampering
        int stateHash = stateString.hashCode();
        stateString = Integer.toString(stateHash) + this.separator + stateString;

        byte[] bytes = encodeWithKey(stateString, this.apiKey);

        boolean saved = true;

		// Write encoded bytes
        FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(path);
			stream.write(bytes);
		} catch (IOException e) {
			saved = false;
		} finally {
	        if (null != stream) {
	            try {
	            	stream.close();
				} catch (IOException e) {
					saved = false;
				}
	        }
		}

        return saved;
    }

    // Load state from file
    public final boolean load(String path) {
        byte[] bytes = null;

        boolean loaded = true;

		// Read encoded bytes
        FileInputStream stream = null;
        File file = new File(path);
		try {
			stream = new FileInputStream(file);
			bytes = new byte[(int) file.length()];
			stream.read(bytes);
		} catch (IOException e) {
			loaded = false;
		} finally {
	        if (null != stream) {
	            try {
	            	stream.close();
				} catch (IOException e) {
					loaded = false;
				}
	        }
		}

        if (loaded == false) {
            return false;
        }

        // Authorized status is encoded with api key
        String stateString = decodeWithKey(bytes, this.apiKey);

        // Split state string to hash and status parts
        String[] stateParts = stateString.split(this.separator);

        // API key, client id and expires are most likely tampered with...
        if (stateParts.length != 5) {
            return false;
        }

        // Use substring starting after the first separator character
        String stateAndApi = stateString.substring(stateString.indexOf(this.separator) + 1);

        // Hash of the stored state to compare with the saved hash
        int calculatedHash = stateAndApi.hashCode();
        try {
        	int readHash = Integer.parseInt(stateParts[0]);
        	if (calculatedHash != readHash) {
            	return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }

        try {
	        // Apply values to properties
	        this.status = Enum.valueOf(AuthStatus.class, stateParts[1]);
	        this.expiresAt = Long.parseLong(stateParts[4]);
    	} catch (Exception e) {
    		// Catch any invalid state enumeration string
    		return false;
    	}

        this.apiKey = stateParts[2];
        this.clientId = stateParts[3];

        return true;
    }

}
