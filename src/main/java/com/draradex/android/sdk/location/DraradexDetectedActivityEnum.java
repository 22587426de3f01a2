package com.draradex.android.sdk.location;

@SuppressWarnings("unused")
public enum DraradexDetectedActivityEnum {
    /**
     * Type codes are not contiguous (2 and 5 have no constant), so ordinal() does not equal the
     * type.
     */
    DRIVING(0),
    IN_VEHICLE_HOLDING(1),
    WALKING(3),
    RUNNING(4),
    STILL(6),
    HOLDING(7),
    SHAKING(8),
    IN_VEHICLE(9),
    ON_FOOT(10),
    TILTING(11);

    /**
     * Constructor called by the constants.
     *
     * @param type the numeric type of the activity
     */
    private DraradexDetectedActivityEnum(int type) {
        this.type = type;
    }

    /**
     * Returns a {@link com.draradex.android.sdk.location.DraradexDetectedActivityEnum DraradexDetectedActivityEnum}
     * object for the type.
     *
     * @param type the numeric type of the activity
     * @return the {@link com.draradex.android.sdk.location.DraradexDetectedActivityEnum DraradexDetectedActivityEnum}
     */
    public static DraradexDetectedActivityEnum valueOf(int type) {

        // Linear scan over the constants. An unknown code throws IllegalArgumentException rather
        // than returning null.
        for (DraradexDetectedActivityEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        throw new IllegalArgumentException("type does not exist: " + type);
    }

    private int type;

}
