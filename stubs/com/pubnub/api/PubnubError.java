// Stand-in for com.pubnub.api.PubnubError (PubNub Java SDK 3.x): an error code and its text.
package com.pubnub.api;

public class PubnubError {

    public final int errorCode;
    public final String errorString;

    public PubnubError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "[Error: " + errorCode + "-" + errorString + "]";
    }
}
