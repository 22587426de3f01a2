package com.draradex.locationengine.lib.models.data;

/**
 * Location source codes. 0 means no source, so every code is non-zero. The sensor types of
 * Position map to them: network to NETWORK, gps to GPS (also the DEFAULT), passive to PASSIVE.
 */
public final class LocationSource {
    public static final int GPS = 1;
    public static final int NETWORK = 2;
    public static final int PASSIVE = 3;

    public static final int DEFAULT = GPS;
}
