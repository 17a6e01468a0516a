/*
 * Holds two permission name strings as constants, for code that refers to them.
 */
package com.lantevo.datemypics;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.myfile.app.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.lantevo.com.datemypics.permission.MAPS_RECEIVE";
    }
}
