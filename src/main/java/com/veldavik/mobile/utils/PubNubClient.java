/*
 * Gives the app one shared Pubnub client, created on first use from the operator settings' publish
 * and subscribe keys, for subscribing to channels and unsubscribing from all of them.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

public class PubNubClient {
    private static PubNubClient sharedClient;

    /**
     * The keys are read only once, when the shared instance is first built.
     */
    Pubnub client = new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(), MobileApp.getOperatorSettings().getPubnubSubscribeKey());

    private PubNubClient() {
    }

    public static PubNubClient getShared() {
        if (sharedClient == null) {
            sharedClient = new PubNubClient();
        }

        return sharedClient;
    }

    public void subscribeToChannel(String channel, Callback callback) {
        try {
            client.subscribe(channel, callback);
        } catch (PubnubException e) {
            // A failed subscribe is only printed, and the caller gets no signal of it.
            e.printStackTrace();
        }
    }

    public void unsubscribeAllChannels() {
        client.unsubscribeAllChannels();
    }
}
