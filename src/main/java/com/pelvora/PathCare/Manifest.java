/*
 * Holds the name of the app's custom READ permission as a constant.
 */
package com.pelvora.PathCare;

public final class Manifest {
    public static final class permission {
        public static final String READ="com.pelvora.PathCare.READ";
    }
}
