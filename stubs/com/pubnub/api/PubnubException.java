// Stand-in for com.pubnub.api.PubnubException (PubNub Java SDK 3.x).
package com.pubnub.api;

public class PubnubException extends Exception {

    public PubnubException(String message) {
        super(message);
    }
}
