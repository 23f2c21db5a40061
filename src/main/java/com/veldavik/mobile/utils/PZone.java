/*
 * Reads a zone object once, in the constructor, into fields that only getters expose afterwards.
 * Scalars use optString, optInt and optDouble with per-field defaults, and yes/no flags go through
 * isOn. Nested objects become POperatorSettings, PermitOptions and NonstandardAttributes, and four
 * arrays become lists. Operator settings are the one value that can come from outside the JSON:
 * when the zone has none, or they fail to parse, the app-wide settings from MobileApp are stored
 * instead. Permit options and nonstandard attributes stay null when absent, while the lists are at
 * worst empty.
 */
package com.veldavik.mobile.utils;

import android.graphics.Color;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.server.PRestService.JSONKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parking zone as the server describes it (zoneexists, getzonefromparentandspace, a session's
 * zone_data). Every field is optional: strings fall back to "" (or null where callers test for
 * null), counts of spaces to -1 (unknown), flags to off and lists to empty.
 */
public class PZone {

    /**
     * Key for the zone's description text, which getInfo returns.
     */
    private static final String INFO = "externaldescription";

    private final String zoneId;
    private final String zoneNumber;
    private final String name;
    private final String zoneTypeId;
    private final String operatorId;
    private final String operatorName;
    private final String contactNumber;
    private final String city;
    private final String stateAbbreviation;
    private final double latitude;
    private final double longitude;
    private final String info;
    private final String freeFormInfo;
    private final String occupancyInputMethodId;
    private final int totalSpaces;
    private final int occupiedSpaces;
    private final int availableSpaces;
    private final int mobile;
    private final boolean singleSpaceZone;
    private final String singleSpaceNumber;
    private final boolean alphanumericSpaces;
    private final int hasChildren;
    private final int convenienceFeeThresholdMinutes;
    private final int mobileUseFeeInCents;
    private final int enableStopParking;
    private final int enableValidation;
    private final String smsOffersStatus;
    private final boolean extensionsEnabled;
    private POperatorSettings operatorSettings;
    private PermitOptions permitOptions;
    private NonstandardAttributes nonstandardAttributes;
    /**
     * The four lists are created empty with the object and filled only by the constructor, so
     * their getters never return null.
     */
    private final List<PLockout> lockouts = new ArrayList<>();
    private final List<PLockout> notifications = new ArrayList<>();
    private final List<PZoneCashOffer> zoneCashOffers = new ArrayList<>();
    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();

    /**
     * A null object gives an empty zone, so callers holding optional zone data need no check.
     */
    public PZone(JSONObject zone) {
        // Replacing null with an empty object lets every opt call below fall through to its
        // default.
        if (zone == null) {
            zone = new JSONObject();
        }
        zoneId = zone.optString(JSONKeys.ZONEID, "");
        zoneNumber = zone.optString(JSONKeys.ZONE_NUMBER, "");
        name = zone.optString(JSONKeys.ZONE_NAME, "");
        zoneTypeId = zone.optString(JSONKeys.ZONE_TYPE_ID, "");
        operatorId = zone.optString(JSONKeys.OPERATOR_ID, "");
        operatorName = zone.optString(JSONKeys.OPERATOR_NAME, "");
        contactNumber = zone.optString(JSONKeys.CONTACT_INFO, "");
        // City, state, free-form info and single space number default to null rather than "", so
        // an absent value can be told apart from an empty one.
        city = zone.optString(JSONKeys.CITY, null);
        stateAbbreviation = zone.optString(JSONKeys.STATE_ABBREVIATION, null);
        // A missing position reads as 0,0, which is itself a valid coordinate, so these values
        // alone do not show whether the server sent a location.
        latitude = zone.optDouble(JSONKeys.LATITUDE, 0d);
        longitude = zone.optDouble(JSONKeys.LONGITUDE, 0d);
        info = zone.optString(INFO, "");
        freeFormInfo = zone.optString(JSONKeys.FREEFORM_INFO, null);
        occupancyInputMethodId = zone.optString(JSONKeys.OCCUPANCY_INPUTMETHOD_ID, "");
        totalSpaces = zone.optInt(JSONKeys.Availability.TOTAL_SPACES, -1);
        occupiedSpaces = zone.optInt(JSONKeys.Availability.OCCUPIED_SPACES, -1);
        availableSpaces = zone.optInt(JSONKeys.Availability.AVAILABLE_SPACES, -1);
        mobile = zone.optInt(JSONKeys.ZONE_MOBILE, 0);
        singleSpaceZone = isOn(zone, JSONKeys.IS_SINGLE_SPACE_ZONE);
        singleSpaceNumber = zone.optString(JSONKeys.SINGLE_SPACE_NUMBER, null);
        alphanumericSpaces = isOn(zone, JSONKeys.ALPHANUMERIC_SPACES);
        hasChildren = zone.optInt(JSONKeys.HAS_CHILDREN, 0);
        convenienceFeeThresholdMinutes = zone.optInt(JSONKeys.CONVENIENCE_FEE_THRESHOLD_MINUTES, 0);
        mobileUseFeeInCents = zone.optInt(JSONKeys.MOBILE_USE_FEE_IN_CENTS, 0);
        enableStopParking = zone.optInt(JSONKeys.ENABLE_STOP_PARKING, 0);
        enableValidation = zone.optInt(JSONKeys.ENABLE_VALIDATION, 0);
        // Kept as text with default "0"; callers compare it with "1" instead of reading it through
        // isOn.
        smsOffersStatus = zone.optString(JSONKeys.ZONE_SMS_OFFERS_ENABLED, "0");
        extensionsEnabled = isOn(zone, JSONKeys.EXTENSIONS_ENABLED);

        // Zones without their own settings use the app's operator settings.
        JSONObject settings = zone.optJSONObject(JSONKeys.OPERATOR_SETTINGS);
        // A settings object that exists but makes POperatorSettings throw also ends up null here,
        // so both the missing and the malformed case reach the fallback below.
        try {
            operatorSettings = settings != null ? new POperatorSettings(settings) : null;
        } catch (JSONException e) {
            operatorSettings = null;
        }
        // Checked after the try so it covers both paths; the app-wide value is read once, here,
        // and stored in this zone.
        if (operatorSettings == null) {
            operatorSettings = MobileApp.getOperatorSettings();
        }

        JSONObject permits = zone.optJSONObject(JSONKeys.PERMIT_OPTIONS_ZONE);
        // Stays null when absent, unlike the lists, so getPermitOptions callers need a null check;
        // the same holds for the nonstandard attributes below.
        permitOptions = permits != null ? new PermitOptions(permits) : null;

        JSONObject nonstandard = zone.optJSONObject(JSONKeys.NonstandardZoneAttributes.NONSTANDARD_ATTRIBUTES);
        nonstandardAttributes = nonstandard != null ? new NonstandardAttributes(nonstandard) : null;

        // A malformed entry stops reading that list; entries read before it are kept.
        try {
            JSONArray items = zone.optJSONArray(JSONKeys.CURRENT_LOCKOUTS);
            // The null test sits in the loop condition, so a missing array gives no iterations and
            // an empty list. Example: for [a, 5, b] a is added, getJSONObject fails on 5, and b is
            // never read.
            for (int i = 0; items != null && i < items.length(); i++) {
                lockouts.add(new PLockout(items.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        try {
            JSONArray items = zone.optJSONArray(JSONKeys.CURRENT_NOTIFICATIONS);
            for (int i = 0; items != null && i < items.length(); i++) {
                // Notifications are parsed with the same PLockout type as lockouts but land in
                // their own list.
                notifications.add(new PLockout(items.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        // Each list has its own try, so a failure in one array leaves the other three unaffected.
        try {
            JSONArray items = zone.optJSONArray(JSONKeys.ZONE_CASH_OFFERS);
            for (int i = 0; items != null && i < items.length(); i++) {
                zoneCashOffers.add(new PZoneCashOffer(items.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        try {
            JSONArray items = zone.optJSONArray(JSONKeys.ADDITIONAL_INFO_ITEMS);
            for (int i = 0; items != null && i < items.length(); i++) {
                additionalInfoItems.add(new AdditionalInfoItem(items.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Flags come as "1"/"0" or as JSON booleans.
     */
    private static boolean isOn(JSONObject zone, String key) {
        // A missing key defaults to "0", which fails both tests. Example: "TRUE" or a JSON true
        // gives true; "yes" or "2" gives false.
        String value = zone.optString(key, "0");
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getName() {
        return name;
    }

    /**
     * "1" gated, "2" space, "3" vehicle, "6" single space; "" when unknown.
     */
    public String getZoneTypeId() {
        return zoneTypeId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getCity() {
        return city;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getInfo() {
        return info;
    }

    public String getFreeFormInfo() {
        return freeFormInfo;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public int getTotalSpaces() {
        // -1 means unknown, so a difference such as total minus occupied is only meaningful when
        // both counts are 0 or more.
        return totalSpaces;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    /**
     * 1 when the zone can be selected for parking in the app.
     */
    public int getMobile() {
        return mobile;
    }

    public boolean isSingleSpaceZone() {
        return singleSpaceZone;
    }

    public String getSingleSpaceNumber() {
        return singleSpaceNumber;
    }

    public boolean getAlphanumericSpaces() {
        return alphanumericSpaces;
    }

    /**
     * 1 when the zone is a parent whose spaces belong to child zones.
     */
    public int getHasChildren() {
        return hasChildren;
    }

    public int getConvinenceFeeThresholdMinutes() {
        // Minutes, 0 when the zone sends none.
        return convenienceFeeThresholdMinutes;
    }

    public int getMobileUseFeeInCents() {
        // 0 when the zone sends no fee.
        return mobileUseFeeInCents;
    }

    public int getEnableStopParking() {
        // Raw server integer, 0 when absent; getEnablevalidation uses the same default.
        return enableStopParking;
    }

    public int getEnablevalidation() {
        return enableValidation;
    }

    /**
     * "1" when SMS offers are on for the zone.
     */
    public String getSMSOffersStatus() {
        return smsOffersStatus;
    }

    public boolean isExtensionsEnabled() {
        return extensionsEnabled;
    }

    public POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public PermitOptions getPermitOptions() {
        // Null when the zone object has no permit options.
        return permitOptions;
    }

    public NonstandardAttributes getNonstandardAttributes() {
        // Null when the zone object has no nonstandard attributes.
        return nonstandardAttributes;
    }

    public List<PLockout> getLockouts() {
        // Returns the held list itself; changes made through it change this zone.
        return lockouts;
    }

    public List<PLockout> getNotifications() {
        return notifications;
    }

    public List<PZoneCashOffer> getZoneCashOffers() {
        return zoneCashOffers;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems() {
        return additionalInfoItems;
    }

    /**
     * Colour, category and select message of a zone that differs from regular parking.
     */
    public static class NonstandardAttributes {
        private final int overrideColor;
        private final String categoryName;
        private final String message;

        /**
         * Package-private, so only code in this package, such as the PZone constructor, builds
         * these objects.
         */
        NonstandardAttributes(JSONObject attributes) {
            int color = 0;
            // Defaults to "" so that an absent key and the text "null" are both skipped by the
            // check below and the colour stays 0.
            String value = attributes.optString(JSONKeys.NonstandardZoneAttributes.OVERRIDE_COLOR, "");
            if (!value.isEmpty() && !value.equals("null")) {
                try {
                    // Color.parseColor needs a leading '#', which is added when missing. Example:
                    // "FF0000" becomes "#FF0000" and parses to 0xFFFF0000; text it cannot read
                    // throws IllegalArgumentException, which leaves color at 0.
                    color = Color.parseColor(value.startsWith("#") ? value : "#" + value);
                } catch (IllegalArgumentException ignored) {
                }
            }
            overrideColor = color;
            // The category name defaults to "" like the message, so getCategoryName never returns
            // null either.
            categoryName = attributes.optString(JSONKeys.NonstandardZoneAttributes.CATEGORY_NAME, "");
            message = attributes.optString(JSONKeys.NonstandardZoneAttributes.MESSAGE, "");
        }

        /**
         * ARGB colour, 0 when none is set.
         */
        public int getOverrideColor() {
            return overrideColor;
        }

        public String getCategoryName() {
            return categoryName;
        }

        /**
         * Never null; "" when there is no message.
         */
        public String getMessage() {
            return message;
        }
    }
}
