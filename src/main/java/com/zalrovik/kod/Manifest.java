/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.zalrovik.kod;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalrovik.kod.permission.C2D_MESSAGE";
    }
}
