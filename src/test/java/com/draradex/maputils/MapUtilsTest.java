package com.draradex.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapUtilsTest {

    @Test
    public void quadkeysNestAndNeighboursAreTheAdjacentTiles() {
        String key = QuadkeyUtils.toQuadkey(37.7749, -122.4194);
        assertEquals(15, key.length());

        TileCoordinates tile = new TileCoordinates();
        for (int zoom = 15; zoom > 0; zoom -= 2) {
            QuadkeyUtils.toTile(37.7749, -122.4194, zoom, tile);
            assertEquals(zoom, tile.zoom);
            assertTrue(key.startsWith(QuadkeyUtils.tileToQuadkey(tile.x, tile.y, zoom)));
        }

        // a point about 1.3 km east lies in the next tile to the east
        QuadkeyUtils.toTile(37.7749, -122.4194, 15, tile);
        String east = QuadkeyUtils.toQuadkey(37.7749, -122.4044);
        assertNotEquals(key, east);
        assertEquals(east, QuadkeyUtils.tileToQuadkey(tile.x + 1, tile.y, 15));

        // neighbours beyond the antimeridian wrap instead of failing
        QuadkeyUtils.toTile(0, -179.999, 15, tile);
        assertEquals(0, tile.x);
        assertEquals(QuadkeyUtils.toQuadkey(0, 179.999), QuadkeyUtils.tileToQuadkey(-1, tile.y, 15));
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        // Paris to London
        assertEquals(343500, GeoUtils.distance(48.8566, 2.3522, 51.5074, -0.1278), 1000);
        assertEquals(GeoUtils.distance(51.5074, -0.1278, 48.8566, 2.3522), GeoUtils.distance(48.8566, 2.3522, 51.5074, -0.1278), 1e-6);
        assertEquals(0, GeoUtils.distance(10, 20, 10, 20), 1e-9);
    }
}
