package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, one store for the process, kept in the default shared preferences.
 */
public class SettingsStore {

    private static SettingsStore instance;
    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that two threads can't both see null and build two stores.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the store, which lives for the whole process,
            // never holds an activity alive.
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }
}
