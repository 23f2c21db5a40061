package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONObject;

/**
 * A zone lockout or notification ("currentlockouts" / "currentnotifications"). A missing title or
 * message reads as "", which the dialogs replace with their default text.
 */
public class PLockout {

    private final String title;
    private final String description;

    public PLockout(JSONObject lockout) {
        // Uses opt lookups only, so this constructor never throws, even for an empty object.
        title = lockout.optString(JSONKeys.CURRENT_LOCKOUT_TITLE);
        description = lockout.optString(JSONKeys.CURRENT_LOCKOUT_MESSAGE);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
