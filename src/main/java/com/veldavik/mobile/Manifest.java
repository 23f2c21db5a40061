/*
 * Holds this package's cloud-to-device messaging permission name as a constant.
 */
package com.veldavik.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.veldavik.mobile.lametro.permission.C2D_MESSAGE";
    }
}
