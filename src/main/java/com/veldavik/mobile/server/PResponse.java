package com.veldavik.mobile.server;

import org.json.JSONObject;

/**
 * Result of a synchronous request: SUCCESS means the request completed and its body parsed as a
 * JSON object; FAILURE comes with a null response.
 */
public class PResponse {

    public enum RequestStatus {
        SUCCESS,
        FAILURE
    }

    /**
     * Both fields start null until the request fills them.
     */
    public RequestStatus status;
    public JSONObject response;
}
