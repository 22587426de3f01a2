package com.draradex.maputils;

/**
 * Tiles and quadkeys of the Web Mercator quadtree: at zoom z the world is 2^z by 2^z tiles, and a quadkey
 * has one digit (x bit + 2 * y bit) per level, coarsest first, so a tile's quadkey is a prefix of
 * the quadkeys of every tile inside it.
 */
public final class QuadkeyUtils {
    /**
     * Zoom level of the quadkeys built by toQuadkey.
     */
    private static final int ZOOM = 15;

    private static final double MAX_LATITUDE = 85.05112878;

    public static String toQuadkey(double latitude, double longitude) {
        final TileCoordinates tile = new TileCoordinates();
        toTile(latitude, longitude, ZOOM, tile);
        return tileToQuadkey(tile.x, tile.y, tile.zoom);
    }

    /**
     * Fills out with the tile that contains the point at the given zoom.
     */
    public static void toTile(double latitude, double longitude, int zoom, TileCoordinates out) {
        final int size = 1 << zoom;
        final double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        final double px = (longitude + 180) / 360;
        final double py = 0.5 - Math.log((1 + Math.sin(lat)) / (1 - Math.sin(lat))) / (4 * Math.PI);
        out.x = Math.max(0, Math.min(size - 1, (int) Math.floor(px * size)));
        out.y = Math.max(0, Math.min(size - 1, (int) Math.floor(py * size)));
        out.zoom = zoom;
    }

    /**
     * Only the low zoom bits of x and y are used, so a neighbour index just outside the map
     * (-1 or 2^zoom) wraps around to the other edge.
     */
    public static String tileToQuadkey(int x, int y, int zoom) {
        final StringBuilder quadkey = new StringBuilder(zoom);
        for (int i = zoom; i > 0; i--) {
            final int mask = 1 << (i - 1);
            quadkey.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
        }
        return quadkey.toString();
    }
}
