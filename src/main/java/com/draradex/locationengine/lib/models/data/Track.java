/*
 * Holds a track's bounding box, point list, timestamp, value range and length; the getters derive
 * the box centre and the point count, with fallbacks when data is missing.
 */
package com.draradex.locationengine.lib.models.data;

import com.draradex.maputils.BoundingBox;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Information related to a track
 */
public final class Track implements Serializable {

    public Track() {
    }

    /**
     * Track copy constructor
     */
    public Track(final Track other) {
        // Only timestamp and position are copied; points, maxValue, minValue and length keep their
        // field initial values.
        this.timestamp = other.timestamp;
        this.position = new BoundingBox(other.position);
    }


    /**
     * Double.MAX_VALUE marks a missing position, and getY uses the same fallback.
     */
    public final double getX() {
        return position != null ? position.getCenter().x.doubleValue() : Double.MAX_VALUE;
    }


    public final double getY() {
        return position != null ? position.getCenter().y.doubleValue() : Double.MAX_VALUE;
    }


    public final int getPointCount() {
        return points != null ? points.size() : 0;
    }

    public BoundingBox position;
    public ArrayList points = new ArrayList();

    public long timestamp;

    public double maxValue = Double.MIN_VALUE;

    public double minValue = Double.MAX_VALUE;

    public double length;
}
