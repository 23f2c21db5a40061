// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics):
// hands out trackers that keep their hits in memory; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker; the configuration resource (tracking id, settings) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        // Automatic activity reports are not kept.
    }

    public void reportActivityStop(Activity activity) {
        // Automatic activity reports are not kept.
    }
}
