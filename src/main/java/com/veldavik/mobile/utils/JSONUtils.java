package com.veldavik.mobile.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * The array's objects in order; entries that are not objects are left out, and a null array
     * gives an empty list.
     */
    public static ArrayList<JSONObject> jsonArrayToList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for non-object entries and JSON null, so those are skipped
            // instead of throwing.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
