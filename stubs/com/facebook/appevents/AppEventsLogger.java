// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook Android SDK): app events are not
// logged anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        // Nothing is reported.
    }
}
