package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.utils.JSONCallback;

import org.json.JSONObject;

/**
 * Failure callback written as an anonymous class: the error answer (or null) goes to
 * postAsyncRestError.
 */
public abstract class AsyncRestErrorHandler implements JSONCallback {

    public abstract void postAsyncRestError(JSONObject jsonObject);

    @Override
    public void call(JSONObject json) {
        // Forwarded unchanged; implementations must cope with a null answer.
        postAsyncRestError(json);
    }
}
