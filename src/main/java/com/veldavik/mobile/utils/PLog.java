/*
 * Info and error logging; each short form delegates to its tagged form, so both share one null
 * handling.
 */
package com.veldavik.mobile.utils;

import android.util.Log;

import com.veldavik.mobile.server.PRestService;

/**
 * Logging through android.util.Log, with the app's tag when none is given.
 */
public final class PLog {

    private PLog() {
    }

    public static void i(String message) {
        i(PRestService.Constants.TAG, message);
    }

    public static void i(String tag, String message) {
        // String.valueOf logs a null message as the text "null" rather than passing null to Log.
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(PRestService.Constants.TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
