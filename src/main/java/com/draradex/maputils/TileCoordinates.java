package com.draradex.maputils;

/**
 * A tile column, row and zoom level, filled by QuadkeyUtils.toTile.
 */
public final class TileCoordinates {
    public int x;
    public int y;
    public int zoom;
}
