package app.webflow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Builds the intent that opens the given system settings page for this app.
 */
public abstract class SettingsIntentFactory {

  public static Intent createIntent(final SettingsScreen screen, final Context context) {
    // Only the notifications page names the app through an extra. Any other screen, null included,
    // falls through to the app details page below.
    if (screen == SettingsScreen.APP_NOTIFICATIONS_SETTINGS) {
      return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null));
  }
}
