package com.veldavik.mobile.interfaces;

import android.app.Activity;
import android.location.Location;

/**
 * Small callback types shared across the app.
 */
public class Interfaces {

    /**
     * Fired with the activity that an app-wide lifecycle hook refers to.
     */
    public interface OnActivityEvent {
        void onEvent(Activity activity);
    }

    /**
     * Receives each new location fix from the GPS service.
     */
    public interface LocationCallback {
        void accept(Location location);
    }
}
