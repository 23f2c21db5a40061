// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK): records that the SDK was
// initialised; it reaches no Facebook service.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized = false;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
