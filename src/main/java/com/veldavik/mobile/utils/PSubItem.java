/*
 * Reads a sub-item's name and its label/value lines once at construction and exposes them
 * unchanged; getItems returns the held list itself, so changes made through it change this
 * sub-item.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled group of detail lines in a parking history entry ("historysubitems"): "name" and the
 * "items" as label/value pairs.
 */
public class PSubItem {

    private final String name;
    private final List<PConfirmationItem> items = new ArrayList<>();

    public PSubItem(JSONObject subItem) throws JSONException {
        // Absent or JSON null gives "", so getName never returns null.
        name = subItem.isNull("name") ? "" : subItem.getString("name");

        JSONArray itemsArray = subItem.optJSONArray("items");
        if (itemsArray != null) {
            for (int i = 0; i < itemsArray.length(); i++) {
                // Elements that are not objects come back null and are skipped without stopping
                // the loop.
                JSONObject item = itemsArray.optJSONObject(i);
                if (item != null) {
                    items.add(new PConfirmationItem(item));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<PConfirmationItem> getItems() {
        return items;
    }
}
