/*
 * Holds operator configuration as a flat string map copied once from a JSON object. It reads
 * values back as strings, ints, floats or "1"-style flags, with a fallback for any missing or
 * unparsable value. The typed getters all go through getString, so a missing key reads as "" and
 * then fails parsing, which yields the fallback. Keys gathers the setting names other code passes
 * in, such as the country, locale and map-coordinate keys used by LocaleUtils.
 */
package com.veldavik.mobile.utils;


import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorSettings {
    /**
     * Never reassigned after construction; the no-argument constructor leaves it empty, so every
     * read returns its fallback.
     */
    private final HashMap<String, String> operatorSettings;

    public OperatorSettings() {
        operatorSettings = new HashMap<>();
    }

    public OperatorSettings(JSONObject operatorSettings) {
        this.operatorSettings = new HashMap<>();
        // The try wraps the whole loop, so a JSONException on one value stops the copy and keeps
        // only the keys read before it.
        try {
            Iterator<String> keys = operatorSettings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                this.operatorSettings.put(key, operatorSettings.getString(key));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String fallback) {
        // A key that is absent or mapped to null returns the fallback, but an empty stored string
        // is returned as "" rather than the fallback.
        return operatorSettings.containsKey(key) && operatorSettings.get(key) != null ? operatorSettings.get(key) : fallback;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Example: "12" gives 12, while "12.5", " 12" or a missing key give the fallback, since
     * parseInt accepts only a plain integer.
     */
    public int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    /**
     * Example: "1.5" gives 1.5f and "abc" gives the fallback; a missing key reads as "", which
     * also fails to parse.
     */
    public float getFloat(String key, float fallback) {
        try {
            return Float.parseFloat(getString(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isEnabled(String key) {
        // Only the exact string "1" counts as enabled; "true", "yes" or "01" all read as disabled.
        return getString(key).equals("1");
    }

    /**
     * Holds only string constants, used as OperatorSettings.Keys.NAME. The values must match the
     * keys in the operator JSON exactly, including case.
     */
    public final class Keys {

        public final static String DEFAULT_LOCALE = "default_locale";
        public final static String COUNTRY_ISO_CODE = "country_iso_code";

        public final static String DISPUTE_TICKET_ENABLED = "disputeticketenabled";
        public final static String MOBILE_GPS_ENABLED = "mobilegpsenabled";
        public final static String SESSION_FIX_ENABLED = "sessionfixenabled";
        public final static String LANGUAGES_ENABLED = "languagesenabled";
        public final static String DEFAULT_MAP_COORDINATES = "default_map_coordinates";
        public final static String PAY_TICKET_ENABLED = "payticketenabled";
        public final static String INFORMATIONAL_FLOW_ENABLED = "informational_flow_enabled";
        public final static String MAP_FILTERS_ENABLED = "map_filters_enabled";
        public final static String LOCATION_LIST_MODE_ENABLED = "location_list_mode_enabled";
        public final static String MAP_AVAILABILITY_ENABLED = "map_availability_enabled";

        public final static String FIND_PARKING_DEFAULT_ZOOM_LEVEL = "find_parking_default_zoom_level";
        public final static String FIND_PARKING_SEARCH_HELP_BAR_ENABLED = "find_parking_search_help_bar_enabled";

        public final static String GATED_PARKING_SETUP = "gated_parking";

        public final static String ON_STREET_PARKING_BUTTON_ENABLE = "on_street_parking_button_enable";
        public final static String GARAGE_PARKING_BUTTON_ENABLE = "garage_parking_button_enable";

        public final static String USE_DEFAULT_CARD = "use_default_card";
        public final static String SAVE_VEHICLE_TYPE_REQUIRED = "save_vehicle_type_required";

        public final static String ENABLE_SMS_REMINDER_SETTING = "enable_sms_reminder_setting";

        public final static String ZONE_ENTRY_EXTERNAL_LINK = "whitelabel_zone_entry_external_link";
        public final static String ZONE_ENTRY_TUTORIAL_DIALOG_ENABLED = "zone_entry_tutorial_dialog_enabled";

        public final static String SIDE_MENU_ITEM_HELP_ENABLED = "side_menu_item_help_enabled";

        public final static String ALLOW_PARKING_SESSION_RENEWAL = "allow_parking_session_renewal";

        public final static String ANDROID_MINVERSION_FLEET = "android_minversion_fleet";

        public final static String SHOW_APP_SPLIT_DIALOG = "show_app_split_dialog";

        public final static String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public final static String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";
        public final static String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";

        public final static String RECENT_ZONES_EXPIRED_TIMER_ENABLED = "recent_zones_expired_timer_enabled";
        public final static String RECENT_ZONES_EXPIRED_TIMEOUT_IN_SECONDS = "recent_zones_expired_timeout_in_seconds";

        public final static String LOCATION_BASED_ZONE_SELECTION_ENABLED = "location_based_zone_selection_enabled";

        public final static String SINGLE_ZONE_NUMBER = "single_zone_number";

        public final static String RMC_CITATION_APP_QUERY_FIELDS = "rmc_citation_app_query_fields";
    }
}
