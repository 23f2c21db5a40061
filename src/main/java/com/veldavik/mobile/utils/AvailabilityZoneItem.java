package com.veldavik.mobile.utils;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone with live availability (ParkRight): its space counts, paid flag and marker icon come from
 * the "availability" object, and it is identified at Parkopedia by parkopedia_id.
 * The favourite flag lives in memory only.
 */
public class AvailabilityZoneItem extends ZoneItem {

    /**
     * Read from the zone object itself, not from the availability object.
     */
    private static final String FAVORITED = "favorited";

    private final String parkopediaId;
    private final String icon;
    private boolean favorited;

    /**
     * Needs latitude, longitude and parkopedia_id; a missing availability object leaves the
     * counts unknown and the zone unpaid.
     */
    public AvailabilityZoneItem(JSONObject item) throws JSONException {
        super(item);
        // The id is required: getString throws JSONException when it is missing, and the whole
        // zone fails.
        parkopediaId = item.getString(JSONKeys.PARKOPEDIA_ID);
        favorited = isOn(item.optString(FAVORITED, "0"));

        JSONObject availability = item.optJSONObject(JSONKeys.Availability.AVAILABILITY);
        if (availability == null) {
            // An empty object lets every lookup below fall back to its default: no icon and
            // unpaid.
            availability = new JSONObject();
        }
        icon = availability.optString(JSONKeys.Availability.ICON, "");
        paid = isOn(availability.optString(JSONKeys.Availability.PAID, "0"));
        JSONObject spaces = availability.optJSONObject(JSONKeys.Availability.SPACES);
        // Without a spaces object the three counts keep whatever the superclass constructor set.
        if (spaces != null) {
            // -1 marks a count the server did not send.
            totalSpaces = spaces.optInt(JSONKeys.Availability.TOTAL_SPACES, -1);
            occupiedSpaces = spaces.optInt(JSONKeys.Availability.OCCUPIED_SPACES, -1);
            availableSpaces = spaces.optInt(JSONKeys.Availability.AVAILABLE_SPACES, -1);
        }
    }

    public String getParkopediaId() {
        return parkopediaId;
    }

    /**
     * The availability icon: "available" (spaces free) or "full"; anything else gets the plain
     * zone marker.
     */
    @Override
    public int getMarkerResource() {
        // An empty or unknown icon falls through to the default case.
        switch (icon) {
            case "available":
                return R.drawable.zone_marker_available;
            case "full":
                return R.drawable.zone_marker_full;
            default:
                return super.getMarkerResource();
        }
    }

    @Override
    public boolean isFavorited() {
        return favorited;
    }

    public void toggleFavorited() {
        // Changes memory only; nothing here sends or stores it, so reloading the zone data resets
        // it.
        favorited = !favorited;
    }
}
