package com.draradex.maputils;

/**
 * Stands in for the maker's map utility library, which is not part of this source tree. A tile
 * column, row and zoom level, filled by QuadkeyUtils.toTile.
 */
public final class TileCoordinates {
    public int x;
    public int y;
    public int zoom;
}
