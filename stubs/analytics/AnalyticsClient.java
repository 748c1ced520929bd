package analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which is not served here: it keeps its settings and the trackers
 * it made, and sends nothing.
 */
public class AnalyticsClient {

    private static AnalyticsClient instance;
    private int dispatchPeriod;

    public static synchronized AnalyticsClient getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsClient();
        }
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
        this.dispatchPeriod = seconds;
    }

    public AnalyticsTracker newTracker(String trackingId) {
        return new AnalyticsTracker(trackingId);
    }
}
