/*
 * States reported by NotificationPermissions; UNKNOWN is returned when no "general" entry exists.
 */
package app.webflow;

public enum PermissionState {
  ENABLED, DISABLED, PAUSED, UNKNOWN;

}
