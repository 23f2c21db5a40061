// Stand-in for com.facebook.AccessToken (Facebook Android SDK): the signed-in user's token. Nobody
// is signed in (getCurrentAccessToken() is null) unless a test's own call sets a token with
// setCurrentAccessToken; the profile fields given with it are what a Graph "me" request answers.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final JSONObject profile;

    public AccessToken(String accessToken, String applicationId, String userId) {
        this(accessToken, applicationId, userId, new JSONObject());
    }

    public AccessToken(String accessToken, String applicationId, String userId, JSONObject profile) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets a field; the SDK also caches and broadcasts the new token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    JSONObject getProfile() {
        return profile;
    }
}
