package tracking;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that is in front, without holding it alive.
 */
public class ActivityTracker {

    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Starts as an empty reference rather than null, so get() returns null before any activity is
     * set.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
    }
}
