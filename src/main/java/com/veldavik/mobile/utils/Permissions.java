/*
 * Reports whether hardware permissions are held: isGranted checks each named permission against
 * the application context and stops at the first one not granted, while the request codes and
 * permission groups are kept here so callers share them.
 */
package com.veldavik.mobile.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.veldavik.mobile.MobileApp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;

/** A centralized location for checking hardware permissions.
 *  Call `.isGranted(permissions)` to check if a permission is granted.
 */
public class Permissions {

    public static int REQUEST_LOCATION = 99;
    public static int REQUEST_CAMERA_ACCESS = 88;

    public static String[] LOCATION_PERMISSIONS = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    public static String[] CAMERA_PERMISSIONS = {CAMERA};

    public static boolean isGranted(String... permissions) {
        boolean granted = true;
        // Below API 23, or when the argument is null, the loop is skipped and the result stays
        // true; an empty array also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(MobileApp.getCustomAppContext(), permission)) {
                    granted = false;
                    break;
                }
            }
        }
        return granted;
    }
}
