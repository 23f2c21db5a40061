/*
 * Reads one family account member from a JSON object into final strings at construction. optString
 * yields an empty string for missing keys, so the getters return strings rather than null, and
 * getContactInfo prefers the email and falls back to the phone number.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PFamilyAccountMember {

    private final String name;
    private final String id, phoneNumber, emailAddress;

    public PFamilyAccountMember(JSONObject familyAccountMember) {
        this.id = familyAccountMember.optString("id");
        this.name = familyAccountMember.optString("name");
        this.emailAddress = familyAccountMember.optString("emailaddress");
        this.phoneNumber = familyAccountMember.optString("phonenumber");
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public String getContactInfo() {
        // An email that is blank or the literal text "null" counts as missing; for example, an
        // email of "  " returns the phone number.
        return this.emailAddress != null && !this.emailAddress.trim().equals("") && !this.emailAddress.trim().equals("null") ? this.emailAddress : this.phoneNumber;
    }

}
