package com.veldavik.mobile.server.utils;

import org.json.JSONObject;

/**
 * Receives a parsed server answer, or null when the request or its parsing failed.
 */
@FunctionalInterface
public interface JSONCallback {
    /**
     * Implementations must check json for null before reading it.
     */
    void call(JSONObject json);
}
