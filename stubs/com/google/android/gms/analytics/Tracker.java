// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics): keeps
// every hit it is sent, in order, instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        sentHits.add(new HashMap<>(params));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
