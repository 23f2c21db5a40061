/*
 * Reads and writes single values in one private shared-preferences file, looked up through the app
 * context on every call. Each write opens its own editor and applies it, so a read right after
 * sees the new value in memory while the disk write may still be pending; remove and clear batch
 * all their keys into one apply.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavik.mobile.MobileApp;

/**
 * Static key-value store kept in the app's shared preferences, so values outlive the process.
 * Missing keys read as null, false or 0 unless a default is given.
 */
public final class AppData {
    private static final String PREFERENCES_NAME = "AppData";

    private AppData() {
    }

    /**
     * Fetched anew each time; the platform hands back the same instance for the same name, so no
     * field is needed.
     */
    private static SharedPreferences preferences() {
        return MobileApp.getCustomAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** "" when the key was never stored, as the callers read it. */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean has(String key) {
        return preferences().contains(key);
    }

    /**
     * True only when every key is stored.
     */
    public static boolean hasAll(String... keys) {
        // Looked up once so every key is checked against the same instance; the loop stops at the
        // first missing key, and passing no keys gives true.
        SharedPreferences preferences = preferences();
        for (String key : keys) {
            if (!preferences.contains(key)) {
                return false;
            }
        }
        return true;
    }

    public static void remove(String... keys) {
        // One editor for all keys, so they go in a single apply; keys never stored are ignored.
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void clear() {
        // Drops every key in this preferences file, whoever stored it.
        preferences().edit().clear().apply();
    }
}
