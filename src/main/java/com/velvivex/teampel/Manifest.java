/*
 * Holds the package's custom permission names as string constants, grouped in a nested class.
 */
package com.velvivex.teampel;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.velvivex.teampel.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE="com.velvivex.teampel.permission.JPUSH_MESSAGE";
    }
}
