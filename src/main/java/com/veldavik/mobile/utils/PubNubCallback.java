package com.veldavik.mobile.utils;

import com.pubnub.api.Callback;

/**
 * A PubNub subscription callback that must handle the channel's messages; the other PubNub
 * events keep the library's do-nothing defaults.
 */
public abstract class PubNubCallback extends Callback {

    /**
     * Redeclared abstract, so each subclass must handle messages.
     */
    @Override
    public abstract void successCallback(String channel, Object message);
}
