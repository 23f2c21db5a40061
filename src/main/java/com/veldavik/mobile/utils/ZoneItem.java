package com.veldavik.mobile.utils;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone shown on the map or in the nearby list, as read from one getnearzoneswithoccupancy
 * entry. Counts of spaces are -1 when unknown.
 */
public class ZoneItem implements ClusterItem {

    /**
     * Hue 300, the map's default zone pin colour.
     */
    private static final int DEFAULT_COLOR = Color.MAGENTA;

    private final String zoneId;
    private final String zoneNumber;
    private final String zoneName;
    private final LatLng position;
    private final String occupancyInputMethodId;
    private final int color;
    private final String rateDescription;
    private final double distanceInFeet;
    /**
     * Not final and package-visible, so code in this package can update the counts after parsing.
     */
    int totalSpaces;
    int occupiedSpaces;
    int availableSpaces;
    boolean paid;

    /**
     * Needs latitude and longitude; every other field is optional.
     */
    public ZoneItem(JSONObject item) throws JSONException {
        // getDouble throws when either coordinate is missing or not a number, so the whole entry
        // is rejected.
        position = new LatLng(item.getDouble(JSONKeys.LATITUDE), item.getDouble(JSONKeys.LONGITUDE));
        // An empty string when missing, whereas the number and name become null.
        zoneId = item.optString(JSONKeys.ZONEID, "");
        zoneNumber = optText(item, JSONKeys.ZONE_NUMBER);
        zoneName = optText(item, JSONKeys.ZONE_NAME);
        occupancyInputMethodId = item.optString(JSONKeys.OCCUPANCY_INPUTMETHOD_ID, "");
        rateDescription = item.optString(JSONKeys.RATE, "");
        distanceInFeet = item.optDouble(JSONKeys.DISTANCE_IN_FEET, 0d);
        totalSpaces = item.optInt(JSONKeys.Availability.TOTAL_SPACES, -1);
        occupiedSpaces = item.optInt(JSONKeys.Availability.OCCUPIED_SPACES, -1);
        availableSpaces = item.optInt(JSONKeys.Availability.AVAILABLE_SPACES, -1);
        // A missing flag reads as "0", so the zone counts as unpaid.
        paid = isOn(item.optString(JSONKeys.Availability.PAID, "0"));

        int zoneColor = DEFAULT_COLOR;
        String colorText = item.optString(JSONKeys.COLOR, "");
        // A JSON null reads as the text "null" and keeps the default colour.
        if (!colorText.isEmpty() && !colorText.equals("null")) {
            try {
                // Both "FF0000" and "#FF0000" are accepted; text that does not parse keeps
                // DEFAULT_COLOR.
                zoneColor = Color.parseColor(colorText.startsWith("#") ? colorText : "#" + colorText);
            } catch (IllegalArgumentException ignored) {
            }
        }
        color = zoneColor;
    }

    /**
     * Null for a missing key, JSON null or an empty value.
     */
    static String optText(JSONObject item, String key) {
        String value = item.optString(key, "");
        return value.isEmpty() || value.equals("null") ? null : value;
    }

    /**
     * Flags come as "1"/"0" or as JSON booleans.
     */
    static boolean isOn(String value) {
        // A JSON true is read by optString as "true"; any other text, such as "yes", is false.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        // Null when the entry had neither a name nor a number.
        return zoneName != null ? zoneName : zoneNumber;
    }

    public String getSnippet() {
        return rateDescription;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public int getTotalSpaces() {
        return totalSpaces;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    /**
     * ARGB colour of the zone's pin.
     */
    public int getColor() {
        return color;
    }

    /**
     * Bitmap used when the zone is not drawn as a coloured default pin.
     */
    public int getMarkerResource() {
        return R.drawable.zone_marker;
    }

    public String getRateDescription() {
        return rateDescription;
    }

    public double getDistanceInFeet() {
        return distanceInFeet;
    }

    /**
     * True when parking in the zone is paid, which offers the pay action.
     */
    public boolean isPaid() {
        return paid;
    }

    public boolean isFavorited() {
        // Always false for this class.
        return false;
    }
}
