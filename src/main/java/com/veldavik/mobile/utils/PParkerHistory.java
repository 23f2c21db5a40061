/*
 * Turns one history entry object into read-only fields in a single constructor pass, then only
 * hands them out through getters. Plain texts go through optText. The three nested arrays become
 * lists of PConfirmationItem, PSubItem and AdditionalInfoItem, and the zone's settings become an
 * OperatorSettings. After construction only isExpanded changes, flipped by the list. The getters
 * return the held lists themselves, so anything added to or removed from them changes the entry.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parking history entry from "getparkerhistory". Display texts come preformatted from the
 * server; isExpanded is the list's own open/closed state for the entry.
 */
public class PParkerHistory {

    public boolean isExpanded = false;

    private final String id, formattedEntryTime, formattedTotalFeeInCents, zoneType, zoneName, zoneNumber, spaceNumber, exitTimeUTC;
    private final boolean isActive;
    private final List<PConfirmationItem> confirmationItems = new ArrayList<>();
    private final List<PSubItem> subItems = new ArrayList<>();
    private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    private final OperatorSettings operatorSettings;

    /**
     * Needs "entryid". Missing texts become "", except the space number and the exit time, which
     * stay null when absent (a session still running has no exit time). The zone's operator
     * settings come from "zone_data.operator_settings"; without them every setting reads as off.
     */
    public PParkerHistory(JSONObject entry) throws JSONException {
        // getString throws JSONException when "entryid" is absent, so an entry without an id fails
        // as a whole instead of producing a blank record.
        id = entry.getString("entryid");
        formattedEntryTime = optText(entry, "formatted_entrytime");
        formattedTotalFeeInCents = optText(entry, "formatted_totalfeeincents");
        zoneType = optText(entry, "zonetype");
        zoneName = optText(entry, "zonename");
        zoneNumber = optText(entry, "zonenumber");
        // isNull is true both for a missing key and for a JSON null, so either case gives null
        // here rather than the "" that optText would give.
        spaceNumber = entry.isNull("spacenumber") ? null : entry.getString("spacenumber");
        exitTimeUTC = entry.isNull("exittime_utc") ? null : entry.getString("exittime_utc");

        String active = entry.optString("active");
        // Accepts the text "1" or exactly "true" (a JSON boolean true reads as "true"); "True",
        // "0" or an absent key all give false.
        isActive = "1".equals(active) || "true".equals(active);

        JSONArray items = entry.optJSONArray("historydetailitems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // optJSONObject returns null for an element that is not an object, so such
                // elements are skipped and the rest of the array is still read; the sub-item loop
                // below works the same way.
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    confirmationItems.add(new PConfirmationItem(item));
                }
            }
        }

        JSONArray subItemsArray = entry.optJSONArray("historysubitems");
        if (subItemsArray != null) {
            for (int i = 0; i < subItemsArray.length(); i++) {
                JSONObject subItem = subItemsArray.optJSONObject(i);
                if (subItem != null) {
                    subItems.add(new PSubItem(subItem));
                }
            }
        }

        JSONArray additionalInfoArray = entry.optJSONArray("additionalinfoitems");
        if (additionalInfoArray != null) {
            for (int i = 0; i < additionalInfoArray.length(); i++) {
                // Unlike the two loops above, getJSONObject throws on an element that is not an
                // object, and that exception leaves the constructor, so the whole entry fails to
                // parse.
                additionalInfoItems.add(new AdditionalInfoItem(additionalInfoArray.getJSONObject(i)));
            }
        }

        JSONObject zoneData = entry.optJSONObject("zone_data");
        JSONObject settings = zoneData != null ? zoneData.optJSONObject("operator_settings") : null;
        operatorSettings = settings != null ? new OperatorSettings(settings) : new OperatorSettings();
    }

    private static String optText(JSONObject entry, String key) throws JSONException {
        // Shared fallback for the plain texts: absent or JSON null becomes "", so the getters for
        // entry time, fee, zone type, zone name and zone number never return null.
        return entry.isNull(key) ? "" : entry.getString(key);
    }

    public String getId() {
        return id;
    }

    public String getFormattedEntryTime() {
        return formattedEntryTime;
    }

    public String getFormattedTotalFeeInCents() {
        return formattedTotalFeeInCents;
    }

    /**
     * For example "gated" or "single space".
     */
    public String getZoneType() {
        return zoneType;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getSpaceNumber() {
        return spaceNumber;
    }

    public String getExitTimeUTC() {
        return exitTimeUTC;
    }

    /**
     * True while the session of this entry is still running.
     */
    public boolean getIsActive() {
        return isActive;
    }

    public List<PConfirmationItem> getConfirmationItems() {
        return confirmationItems;
    }

    public List<PSubItem> getSubItems() {
        return subItems;
    }

    public List<AdditionalInfoItem> getAdditionalInfoItems() {
        return additionalInfoItems;
    }

    public OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }
}
