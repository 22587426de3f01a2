package com.draradex.maputils;

import java.io.Serializable;

/**
 * A box of x (latitude) and y (longitude) bounds; all four null means it holds no point yet.
 */
public final class BoundingBox implements Serializable {
    public Double minX;
    public Double maxX;
    public Double minY;
    public Double maxY;

    public BoundingBox() {
    }

    public BoundingBox(final BoundingBox media) {
        this.minX = media.minX;
        this.maxX = media.maxX;
        this.minY = media.minY;
        this.maxY = media.maxY;
    }

    public final Center getCenter() {
        return new Center((minX + maxX) / 2, (minY + maxY) / 2);
    }

    public static final class Center implements Serializable {
        public final Double x;
        public final Double y;

        Center(Double x, Double y) {
            this.x = x;
            this.y = y;
        }
    }
}
