package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the additional info questions being answered and the answers given, from the moment a
 * screen hands the questions over until the answers are sent (start parking or update).
 */
public final class AdditionalInfoItemController {

    /**
     * Created with the class and shared by every screen of one flow, so they all see the same
     * questions and answers.
     */
    private static final AdditionalInfoItemController instance = new AdditionalInfoItemController();

    private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    /**
     * Answers by item id, in the order they were given.
     */
    private final Map<String, String> responses = new LinkedHashMap<>();

    private AdditionalInfoItemController() {
    }

    public static AdditionalInfoItemController getInstance() {
        return instance;
    }

    /**
     * Starts a new set of questions; answers to the previous set are dropped.
     */
    public synchronized void setAdditionalInfoItems(List<AdditionalInfoItem> additionalInfoItems) {
        // A copy, so later changes to the caller's list do not change the questions held here.
        this.additionalInfoItems = new ArrayList<>(additionalInfoItems);
        // Cleared in the same locked call, so answers never outlive the questions they belong to.
        responses.clear();
    }

    public synchronized List<AdditionalInfoItem> getAdditionalInfoItems() {
        // A copy, so callers cannot change the held list outside the lock.
        return new ArrayList<>(additionalInfoItems);
    }

    /**
     * Stores the answer to one item; a null answer removes it.
     */
    public synchronized void setResponse(String id, String response) {
        if (response == null) {
            responses.remove(id);
        } else {
            // A second answer for the same id replaces the value but keeps the id's first place in
            // the order.
            responses.put(id, response);
        }
    }

    /**
     * The stored answer for an item id, or null.
     */
    public synchronized String getResponse(String id) {
        return responses.get(id);
    }

    /**
     * The answers as sent to the server: [{"id": ..., "response": ...}].
     */
    public synchronized JSONArray getResponseArray() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> response : responses.entrySet()) {
            try {
                // An entry that cannot be written is left out; the others are still sent.
                array.put(new JSONObject().put("id", response.getKey()).put("response", response.getValue()));
            } catch (JSONException ignored) {
            }
        }
        return array;
    }
}
