/*
 * Holds the names of two custom permissions under this app's package namespace.
 */
package com.caltelix.driveup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.caltelix.driveup.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.caltelix.driveup.permission.MAPS_RECEIVE";
    }
}
