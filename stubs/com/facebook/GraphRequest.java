// Stand-in for com.facebook.GraphRequest (Facebook Android SDK): a Graph API request that reaches
// no server. A "me" request answers, on the main thread, with no data (null) unless it was made
// with a token; with a token it answers with the token's user id and the profile fields given with it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = null;
            if (accessToken != null) {
                try {
                    // Fields named in parameters are ignored; every stored profile field is
                    // answered.
                    me = new JSONObject(accessToken.getProfile().toString()).put("id", accessToken.getUserId());
                } catch (JSONException ignored) {
                }
            }
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
