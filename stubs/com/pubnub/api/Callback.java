// Stand-in for com.pubnub.api.Callback (PubNub Java SDK 3.x): the callbacks of a subscribe or a
// publish; every method does nothing unless overridden.
package com.pubnub.api;

public abstract class Callback {

    /** A message on a subscribed channel, or the answer to a publish. */
    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }

    public void connectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }
}
