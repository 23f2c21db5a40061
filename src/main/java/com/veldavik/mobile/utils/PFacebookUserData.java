/*
 * Keeps the signed-in user's Facebook profile in one shared instance, filled by an asynchronous
 * Graph API "me" request and read back through getters. Getters return defaults until loadFbUser's
 * request completes, so callers should read them from inside or after the callback.
 */
package com.veldavik.mobile.utils;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;

public class PFacebookUserData {

    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static PFacebookUserData instance;
    private JSONObject fbUser;

    public static PFacebookUserData getInstance() {
        if(instance == null) {
            instance = new PFacebookUserData();
        }
        return instance;
    }

    private void saveParkerInfo(JSONObject fbUser) {
        this.fbUser = fbUser;
    }

    public void loadFbUser(FacebookUserDataCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    // The profile is stored before the caller's callback runs, so getters used
                    // inside that callback already see it.
                    saveParkerInfo(object);
                    callback.callback(object);
                });
        Bundle parameters = new Bundle();
        // Only these fields are requested, so only they can be read back from the stored profile.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,timezone,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private String getFbUserString(String property, String defaultVal) {
        return this.fbUser != null && this.fbUser.optString(property) != null?this.fbUser.optString(property):defaultVal;
    }

    private Double getFbUserDouble(String property, Double defaultVal) {
        // isNull treats a missing key and a JSON null alike and returns the default for both.
        return this.fbUser != null && !this.fbUser.isNull(property)?this.fbUser.optDouble(property):defaultVal;
    }

    public String getFacebookId() {
        return getFbUserString("id", "");
    }

    public String getFirstName() {
        return getFbUserString("first_name", "");
    }

    public String getLastName() {
        return getFbUserString("last_name", "");
    }

    public String getEmail() {
        return getFbUserString("email", "");
    }

    public String getGender() {
        return getFbUserString("gender", "");
    }

    public String getTimeZone() {
        double timezone = getFbUserDouble("timezone", 25d); // 25 marks a missing value, since no real offset reaches it
        // For example, an offset of -5 yields "-5.0", while the missing-value default of 25 yields
        // "".
        return timezone < 25 ? String.valueOf(timezone) : "";
    }

    public interface FacebookUserDataCallback {
        void callback(JSONObject fbUser);
    }
}
