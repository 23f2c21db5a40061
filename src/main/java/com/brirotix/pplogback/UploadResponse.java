package com.brirotix.pplogback;

import org.json.JSONObject;

/**
 * Receives the logging server's answer to an upload: the parsed JSON (null when there is none)
 * and the HTTP status code.
 */
public interface UploadResponse {
    /**
     * Implementations must accept a null json; status alone then tells the outcome.
     */
    void onResponse(JSONObject json, int status);
}
