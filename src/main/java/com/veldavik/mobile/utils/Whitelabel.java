package com.veldavik.mobile.utils;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

/**
 * What sets one white-label build apart: its operator id, its fonts and trackers (set by the
 * launcher's initWhitelabel), the operator settings loaded at start, and fixed per-build choices.
 */
public final class Whitelabel {

    /**
     * The ParkMontreal build.
     */
    public static final class ParkMontreal {
        private static final int ID = 214;

        public static int getId() {
            return ID;
        }
    }

    /**
     * The ParkRight build.
     */
    public static final class ParkRight {
        private static final int ID = 589;

        public static int getId() {
            return ID;
        }
    }

    /**
     * Stays 0 until setId is called; all of these fields are global to the process.
     */
    private static int id;
    private static String cloudMessagingSenderId;
    private static Tracker analyticsTracker;
    private static boolean hasRecentZonesArrow = true;
    /**
     * Starts empty rather than null, so getOperatorSettings and getSingleZoneNumber work before
     * any load.
     */
    private static OperatorSettings operatorSettings = new OperatorSettings();
    private static PZone singleZone;

    private static String defaultFont = "Roboto-Regular.ttf";
    private static String defaultFontBold = "Roboto-Bold.ttf";
    private static String defaultFontHeavy = "Roboto-Bold.ttf";
    private static String defaultFontLight = "Roboto-Regular.ttf";
    private static String defaultFontLightCondensed = "Roboto-Regular.ttf";
    private static String helpFont = "Roboto-Regular.ttf";
    private static String titleFont = "Roboto-Bold.ttf";

    // Fixed for this build.
    private static final boolean FLEET_APP = false;
    /**
     * With null here, hasHomeActivity() is false and getHomeActivityClass() returns null.
     */
    private static final Class<?> HOME_ACTIVITY_CLASS = null;
    private static final String RMC_SUB_DOMAIN = "";
    private static final float MAP_INFO_WINDOW_OFFSET = 0.5f;
    private static final boolean CUSTOM_MAP_MARKER = false;
    private static final int SESSION_EXPIRING_SOUND_RESOURCE = 0;
    private static final boolean WELCOME_ACTIVITY_MENU_ENABLED = false;

    private Whitelabel() {
    }

    public static int getId() {
        return id;
    }

    public static void setId(int id) {
        Whitelabel.id = id;
    }

    public static void setCloudMessagingSenderId(String senderId) {
        cloudMessagingSenderId = senderId;
    }

    /**
     * The project number push tokens are issued for.
     */
    public static String getCloudMessagingSenderId() {
        return cloudMessagingSenderId;
    }

    public static Optional<Tracker> getAnalyticsTracker() {
        // The tracker is null until setAnalyticsTracker is called, so callers get an empty
        // Optional instead of a null check.
        return Optional.ofNullable(analyticsTracker);
    }

    public static void setAnalyticsTracker(Tracker tracker) {
        analyticsTracker = tracker;
    }

    public static boolean hasRecentZonesArrow() {
        return hasRecentZonesArrow;
    }

    public static void setHasRecentZonesArrow(boolean hasArrow) {
        hasRecentZonesArrow = hasArrow;
    }

    /**
     * The settings from the last loadOperatorSettings; empty before it.
     */
    public static OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    /**
     * Fetches the operator settings and keeps them both here and as MobileApp's
     * POperatorSettings, with the name of the encrypted request field in AppData, then runs
     * onLoaded; any failure runs onFailure.
     */
    public static void loadOperatorSettings(Runnable onLoaded, Runnable onFailure) {
        // Exactly one of onLoaded and onFailure runs for each call.
        PRestService.getOperatorSettings(json -> {
            JSONObject data = json.optJSONObject("data");
            // A response without a "data" object counts as a failure and keeps the settings
            // already loaded.
            if (data == null) {
                onFailure.run();
                return;
            }
            // Replaced before MobileApp and AppData are updated and before onLoaded, so onLoaded
            // sees the new settings.
            operatorSettings = new OperatorSettings(data);
            MobileApp.loadOperatorSettings(data);
            String paramName = data.optString("encrypted_parameter_param_name");
            // A missing or empty name leaves any value stored earlier in AppData unchanged.
            if (!paramName.isEmpty()) {
                AppData.setString("ENCRYPTED_PARAMETER_PARAM_NAME", paramName);
            }
            onLoaded.run();
        }, json -> onFailure.run());
    }

    public static boolean isFleetApp() {
        return FLEET_APP;
    }

    public static boolean hasHomeActivity() {
        return HOME_ACTIVITY_CLASS != null;
    }

    public static Class<?> getHomeActivityClass() {
        return HOME_ACTIVITY_CLASS;
    }

    /**
     * The zone number from the operator setting single_zone_number; "0" means none.
     */
    public static String getSingleZoneNumber() {
        // An empty setting is treated like a missing one, so "" also yields "0".
        String number = operatorSettings.getString(OperatorSettings.Keys.SINGLE_ZONE_NUMBER, "0");
        return number.isEmpty() ? "0" : number;
    }

    public static boolean hasSingleZoneNumber() {
        // The comparison is on text, so "00" counts as a zone number.
        return !"0".equals(getSingleZoneNumber());
    }

    public static PZone getSingleZone() {
        // Null until setSingleZone is called; reloading the operator settings does not clear it.
        return singleZone;
    }

    public static void setSingleZone(PZone zone) {
        singleZone = zone;
    }

    /**
     * The sub-domain of the citation payment site; "" for the bare domain.
     */
    public static String getRmcSubDomain() {
        return RMC_SUB_DOMAIN;
    }

    /**
     * Horizontal anchor of the map info window, 0 (left) to 1 (right).
     */
    public static float getMapInfoWindowOffset() {
        return MAP_INFO_WINDOW_OFFSET;
    }

    public static boolean hasCustomMapMarker() {
        return CUSTOM_MAP_MARKER;
    }

    /**
     * A raw sound resource for the session-expiring reminder; 0 for the default sound.
     */
    public static int getSessionExpiringSoundResource() {
        return SESSION_EXPIRING_SOUND_RESOURCE;
    }

    public static boolean isWelcomeActivityMenuEnabled() {
        return WELCOME_ACTIVITY_MENU_ENABLED;
    }

    public static String getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFont(String font) {
        defaultFont = font;
    }

    public static String getDefaultFontBold() {
        return defaultFontBold;
    }

    public static void setDefaultFontBold(String font) {
        defaultFontBold = font;
    }

    public static String getDefaultFontHeavy() {
        return defaultFontHeavy;
    }

    public static void setDefaultFontHeavy(String font) {
        defaultFontHeavy = font;
    }

    public static String getDefaultFontLight() {
        return defaultFontLight;
    }

    public static void setDefaultFontLight(String font) {
        defaultFontLight = font;
    }

    public static String getDefaultFontLightCondensed() {
        return defaultFontLightCondensed;
    }

    public static void setDefaultFontLightCondensed(String font) {
        defaultFontLightCondensed = font;
    }

    public static String getHelpFont() {
        return helpFont;
    }

    public static void setHelpFont(String font) {
        helpFont = font;
    }

    public static String getTitleFont() {
        return titleFont;
    }

    public static void setTitleFont(String font) {
        titleFont = font;
    }
}
