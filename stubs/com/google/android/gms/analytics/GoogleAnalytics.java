package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which is not served here: it keeps its settings and the trackers
 * it made, and sends nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private int dispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        this.dispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
