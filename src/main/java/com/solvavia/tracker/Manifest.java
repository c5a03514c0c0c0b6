/*
 * Holds the app's custom permission names as string constants for code that needs them.
 */
package com.solvavia.tracker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solvavia.tracker.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.solvavia.tracker.permission.MAPS_RECEIVE";
    }
}
