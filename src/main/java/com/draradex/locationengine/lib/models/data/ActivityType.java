/*
 * Enumerates the detected activity kinds, each tied to an integer code; fromCode maps a code back
 * to its constant by a linear scan over values().
 */
package com.draradex.locationengine.lib.models.data;

public enum ActivityType {

    DRIVING(0),
    IN_VEHICLE_HOLDING(1),
    IN_VEHICLE_STATIONARY(2),

    WALKING(3),
    RUNNING(4),
    BICYCLING(5),

    STILL(6),
    HOLDING(7),
    SHAKING(8),

    IN_VEHICLE(9),
    ON_FOOT(10),
    TILTING(11);

    public int code;

    ActivityType(int code) {
        this.code = code;
    }


    public static ActivityType fromCode(int type)  {

        for (ActivityType at : ActivityType.values()) {
            if (at.code == type) return at;
        }

        // Codes run from 0 to 11, so fromCode(12) or fromCode(-1) ends here.
        throw new IllegalArgumentException("type does not exist: " + type);
    }

}
