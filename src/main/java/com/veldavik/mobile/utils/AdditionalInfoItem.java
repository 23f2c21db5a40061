package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService.JSONKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One additional info question of a zone or parking session ("additionalinfoitems"). Keys: "id",
 * "label" (also the key of the answer in a session's "entryinfo"), "string_key" (optional
 * translated label), "freeform_info" (free text answer, otherwise one of "options"
 * [{"id","name"}]), "required", "prompt_before_session_end", "value_placeholder" and
 * "sort_index". Flags are "1"/"0" or JSON booleans.
 */
public class AdditionalInfoItem {

    /**
     * One choice of a list question.
     */
    public static class Option {
        private final String id;
        private final String name;

        Option(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private final String id;
    private final String label;
    private final String stringKey;
    private final String valuePlaceholder;
    private final boolean freeform;
    private final boolean required;
    private final boolean promptBeforeSessionEnd;
    private final int sortIndex;
    private final List<Option> options = new ArrayList<>();

    public AdditionalInfoItem(JSONObject item) {
        id = item.optString(JSONKeys.ID);
        label = item.optString(JSONKeys.LABEL);
        // A missing key or an explicit JSON null yields null instead of text.
        stringKey = item.isNull(JSONKeys.STRING_KEY) ? null : item.optString(JSONKeys.STRING_KEY);
        valuePlaceholder = item.isNull("value_placeholder") ? null : item.optString("value_placeholder");
        freeform = isSet(item, JSONKeys.FREEFORM_INFO);
        required = isSet(item, JSONKeys.REQUIRED);
        promptBeforeSessionEnd = isSet(item, "prompt_before_session_end");
        // A missing sort index is 0.
        sortIndex = item.optInt("sort_index");

        JSONArray optionArray = item.optJSONArray(JSONKeys.OPTIONS);
        for (int i = 0; optionArray != null && i < optionArray.length(); i++) {
            // Entries that are not objects are skipped. A missing id or name becomes an empty
            // string.
            JSONObject option = optionArray.optJSONObject(i);
            if (option != null) {
                options.add(new Option(option.optString(JSONKeys.ID), option.optString(JSONKeys.NAME)));
            }
        }
    }

    private static boolean isSet(JSONObject item, String key) {
        String value = item.optString(key);
        // True for "1", or for "true" in any case, which includes JSON true. Anything else,
        // including a missing key, is false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public String getId() {
        return id;
    }

    /**
     * The server's label; sessions key their answers ("entryinfo") by it.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The label to show: the string named by "string_key" when the app has it, else the label.
     */
    public String getDisplayLabel() {
        // Falls back to the server label when the key is empty or the app has no string by that
        // name.
        if (stringKey != null && !stringKey.isEmpty() && Strings.isPresent(stringKey)) {
            return Strings.get(stringKey);
        }
        return label;
    }

    /**
     * Text shown in place of an answer that was left empty; may be null.
     */
    public String getValuePlaceholder() {
        return valuePlaceholder;
    }

    /**
     * True for a free text answer, false for a choice among {@link #getOptions()}.
     */
    public boolean isFreeform() {
        return freeform;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * True when the answer must be given before the session ends.
     */
    public boolean shouldPromptResponseBeforeSessionEnd() {
        return promptBeforeSessionEnd;
    }

    /**
     * Negative indexes place the item among the profile inputs (see ProfileInputSorter).
     */
    public int getSortIndex() {
        return sortIndex;
    }

    public List<Option> getOptions() {
        // Empty when the item had no options array.
        return options;
    }
}
