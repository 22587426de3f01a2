package com.draradex.locationengine.authapk;

// Authorization state
public enum AuthStatus {
	UNKNOWN, // (0) default if server result unavailable or application newly install
    AUTHORIZED, // (1) API key and client id are valid until given expiration
    NOT_AUTHORIZED // (2) API key or client id is invalid
}
