package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker, which is not served here: it keeps its settings and
 * sends nothing.
 */
public class Tracker {

    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) {
        this.exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        this.autoActivityTracking = enabled;
    }
}
