// Stand-in for the analytics service (not served by any registry): see GoogleAnalytics.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (!analytics.appOptOut) {
            Map<String, String> all = new HashMap<String, String>(fields);
            all.putAll(hit);
            // Logs only the hit type and screen name; the library's Tracker queues the full hit
            // for sending instead.
            Log.i("GoogleAnalytics", all.get("&t") + " " + all.get("&cd"));
        }
    }
}
