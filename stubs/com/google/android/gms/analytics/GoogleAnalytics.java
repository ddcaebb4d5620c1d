// Stand-in for the Google Analytics client's entry point (Google Play services is not served here):
// it hands out a logger and trackers; the hits stay in the trackers, as no analytics server exists.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
