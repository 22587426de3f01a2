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

    public BoundingBox(final BoundingBox other) {
        this.minX = other.minX;
        this.maxX = other.maxX;
        this.minY = other.minY;
        this.maxY = other.maxY;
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
