/*
 * Holds the app's two custom permission names as strings, each prefixed with the package name
 * com.belrilix.biddrivers.
 */
package com.belrilix.biddrivers;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.belrilix.biddrivers.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.belrilix.biddrivers.permission.C2D_MESSAGE";
    }
}
