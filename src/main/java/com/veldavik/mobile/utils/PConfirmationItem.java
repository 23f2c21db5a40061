/*
 * Turns label/value pairs from a JSON array into confirmation text, one "label value" line per
 * entry. It can also append the user's additional-info answers to such an array before formatting.
 * Entries use the keys namelabel and namevalue, and merging writes new entries with the same keys,
 * so messageBuilder reads them just like the existing ones.
 */
package com.veldavik.mobile.utils;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PConfirmationItem {

    private String label;
    private String value;

    public PConfirmationItem(JSONObject item) throws JSONException {
        // An absent key gives null, which messageBuilder prints as the text "null".
        label = (!item.has("namelabel") ? null
                : item.getString("namelabel"));
        value = (!item.has("namevalue") ? null
                : item.getString("namevalue"));
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Example: [{"namelabel":"Zone","namevalue":"12"},{"namelabel":"Plate","namevalue":"ABC"}]
     * gives "Zone 12\nPlate ABC", while a null or empty array gives "".
     */
    public static String messageBuilder(JSONArray items) {
        String message = "";
        if (items != null && items.length() > 0) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject itemJson = items.optJSONObject(index);
                if (itemJson != null) {
                    PConfirmationItem item = null;
                    try {
                        item = new PConfirmationItem(itemJson);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    if (item != null)
                        message += item.getLabel() + " " +
                                item.getValue();
                    // The newline depends on the index, not on what follows, so a skipped
                    // non-object entry at the end leaves a trailing newline.
                    if (index + 1 != items.length()) {
                        message += "\n";
                    }
                }
            }
        }
        return message;
    }

    // Add the Additional information items onto the pending session confirmation text
    // JSONArray items type sent back from the api
    // Empty responses and placeholders are treated as missing
    static JSONArray mergePendingSessionAdditionalInfo(JSONArray items) {
        // Changes and returns the same array that was passed in. A JSONException stops the loop
        // but keeps the entries appended so far.
        try {
            for (AdditionalInfoItem additionalInfo : AdditionalInfoItemController.getInstance().getAdditionalInfoItems()) {
                JSONObject newItem = new JSONObject();
                newItem.put("namelabel", additionalInfo.getDisplayLabel());
                for (JSONObject item : JSONUtils.jsonArrayToList(AdditionalInfoItemController.getInstance().getResponseArray())) {
                    // When several responses share the ID, the last non-empty one wins.
                    if (additionalInfo.getId().equals(item.optString("id"))) {
                        String response = item.isNull("response") ? null : item.getString("response");
                        if (response != null && !"".equals(response))
                            newItem.put("namevalue", response);
                    }
                }
                // Without an answer, a placeholder that is not blank after trimming is used as the
                // value; if it is blank too, the item is left out.
                if (!newItem.isNull("namevalue")) {
                    items.put(newItem);
                } else if (additionalInfo.getValuePlaceholder() != null && !"".equals(additionalInfo.getValuePlaceholder().trim())) {
                    newItem.put("namevalue", additionalInfo.getValuePlaceholder());
                    items.put(newItem);
                }
            }
        } catch (JSONException ignored) {
        }
        return items;
    }
}
