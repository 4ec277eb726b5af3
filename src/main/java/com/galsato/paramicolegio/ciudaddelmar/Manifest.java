/*
 * Holds the app's C2D_MESSAGE permission name as a nested static constant.
 */
package com.galsato.paramicolegio.ciudaddelmar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galsato.paramicolegio.ciudaddelmar.permission.C2D_MESSAGE";
    }
}
