/*
 * Holds a single permission name string constant for this package.
 */
package com.pelrorix.engine.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telvator.dmllgoogfull.permission.C2D_MESSAGE";
    }
}
