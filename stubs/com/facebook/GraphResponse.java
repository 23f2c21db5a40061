// Stand-in for com.facebook.GraphResponse (Facebook Android SDK): the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's data, or null when there is none. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
