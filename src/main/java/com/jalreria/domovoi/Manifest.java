/*
 * Holds custom permission name strings for this package, in a nested permission class shaped like
 * Android's generated Manifest.permission constants.
 */
package com.jalreria.domovoi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalreria.domovoi.permission.C2D_MESSAGE";
        public static final String PROCESS_PUSH_MSG = "com.jalreria.domovoi.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.jalreria.domovoi.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.jalreria.domovoi.permission.PUSH_WRITE_PROVIDER";
    }
}
