/*
 * Maps the app's notification settings to PermissionState values keyed by "general" plus, on
 * Android O and later, each channel id; getGeneralStatus reads just the "general" entry.
 */
package app.webflow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public abstract class NotificationPermissions {

  public static PermissionState getGeneralStatus(final Context context) {
    final Map<String, PermissionState> channelStatuses = getChannelStatuses(context);
    final PermissionState pstate = channelStatuses.get("general");
    if (pstate == null)
      return PermissionState.UNKNOWN;
    return pstate;
  }

  public static Map<String, PermissionState> getChannelStatuses(final Context context) {
    final Map<String, PermissionState> statuses = new HashMap<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationManager nm = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      boolean isOnDND = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        isOnDND = nm.areNotificationsPaused();
      }
      // Below Q there is no paused check, so isOnDND stays false and "general" is only ENABLED or
      // DISABLED.
      statuses.put("general", !nm.areNotificationsEnabled() ? PermissionState.DISABLED
          : (isOnDND ? PermissionState.PAUSED : PermissionState.ENABLED));
      for (final NotificationChannel c : nm.getNotificationChannels()) {
        // A channel is DISABLED when the app is off, otherwise ENABLED unless notifications are
        // paused or its importance is NONE, either of which gives PAUSED. For example app on, not
        // paused, channel at IMPORTANCE_NONE gives PAUSED. A channel with id "general" replaces
        // the app-wide entry, being put after it.
        statuses.put(c.getId(), nm.areNotificationsEnabled()
            ? ((!isOnDND && c.getImportance() != NotificationManager.IMPORTANCE_NONE)
                ? PermissionState.ENABLED
                : PermissionState.PAUSED)
            : PermissionState.DISABLED);
      }
    } else {
      final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
      statuses.put("general",
          manager.areNotificationsEnabled() ? PermissionState.ENABLED : PermissionState.DISABLED);
    }
    return statuses;
  }
}
