package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.res.Resources;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The texts the app shows. Texts sent by the server (getstrings, kept in AppData SERVER_STRINGS and
 * keyed by resource entry name) win over the bundled string resources of the same name.
 */
public final class Strings {
    /**
     * Replaced whole and never changed once published; volatile lets other threads see the new
     * map.
     */
    private static volatile Map<String, String> serverStrings;

    private Strings() {
    }

    /**
     * Reads SERVER_STRINGS from AppData into memory. Without reload, strings already read are kept.
     */
    public static void mapFromAppData(boolean reload) {
        if (!reload && serverStrings != null) {
            return;
        }
        // Filled locally and published at the end, so readers never see a half-filled map.
        Map<String, String> strings = new HashMap<>();
        String stored = AppData.getString("SERVER_STRINGS");
        // With nothing stored the map ends empty, not null, so later calls do not read AppData
        // again.
        if (!stored.isEmpty()) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // JSON null entries are skipped so those keys fall back to the bundled text
                    // instead of showing "null".
                    if (!json.isNull(key)) {
                        strings.put(key, json.getString(key));
                    }
                }
            } catch (JSONException e) {
                // On bad JSON the keys read before the error are still used.
                e.printStackTrace();
            }
        }
        serverStrings = strings;
    }

    private static String serverString(String key) {
        mapFromAppData(false);
        return serverStrings.get(key);
    }

    private static Context context() {
        return MobileApp.getCustomAppContext();
    }

    public static String get(int resId) {
        // Server keys are resource entry names, so R.string.loading is looked up as "loading".
        String text = serverString(context().getResources().getResourceEntryName(resId));
        return text != null ? text : context().getString(resId);
    }

    public static String get(int resId, Object... args) {
        return String.format(get(resId), args);
    }

    /**
     * The server text, else the string resource of that name, else the key itself (keys of free
     * text that has no translation show as they are).
     */
    public static String get(String key) {
        String text = serverString(key);
        if (text != null) {
            return text;
        }
        int resId = resourceId(key);
        return resId != 0 ? context().getString(resId) : key;
    }

    /**
     * True when the text is there and not blank; a server text set to "" hides the bundled one.
     */
    public static boolean isPresent(int resId) {
        return !get(resId).trim().isEmpty();
    }

    public static boolean isPresent(String key) {
        String text = serverString(key);
        if (text == null) {
            int resId = resourceId(key);
            // An unknown key counts as absent here, while get(String) would show the key itself.
            text = resId != 0 ? context().getString(resId) : "";
        }
        return !text.trim().isEmpty();
    }

    /**
     * For example "Visa ending in 1111".
     */
    public static String getCardFriendlyName(String type, String tail) {
        return get(R.string.card_friendly_name, type, tail);
    }

    /**
     * A text of the citation payment site (getRmcPayStrings, kept in AppData RMC_PAY_STRINGS),
     * else the app's own text for that key.
     */
    public static String getRmcPayString(String key) {
        String stored = AppData.getString("RMC_PAY_STRINGS");
        if (!stored.isEmpty()) {
            try {
                JSONObject json = new JSONObject(stored);
                if (!json.isNull(key)) {
                    return json.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return get(key);
    }

    private static int resourceId(String key) {
        Resources resources = context().getResources();
        // The package that holds the app's resources, which can differ from the application id.
        return resources.getIdentifier(key, "string", resources.getResourcePackageName(R.string.app_name));
    }
}
