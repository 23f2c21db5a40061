package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.utils.JSONCallback;

import org.json.JSONObject;

/**
 * Success callback written as an anonymous class: the answer goes to postAction.
 */
public abstract class AsyncRestCallbackHandler implements JSONCallback {

    public abstract void postAction(JSONObject jsonObject);

    @Override
    public void call(JSONObject json) {
        // No checks here: whatever arrives, null included, reaches postAction unchanged.
        postAction(json);
    }
}
