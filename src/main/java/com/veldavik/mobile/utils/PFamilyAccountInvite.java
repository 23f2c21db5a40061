package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pending invite to a family account: its id, the invitee's name and the phone number or email
 * address the invite went to.
 */
public class PFamilyAccountInvite {

    private final String id, name, contactInfo;

    public PFamilyAccountInvite(JSONObject invite) throws JSONException {
        // Only id is required.
        id = invite.getString("id");
        // Missing or JSON null both give "", so the text "null" is never shown.
        name = invite.isNull("name") ? "" : invite.getString("name");
        contactInfo = invite.isNull("contact_info") ? "" : invite.getString("contact_info");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContactInfo() {
        return contactInfo;
    }
}
