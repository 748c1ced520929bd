/*
 * Names two settings targets: the app's settings and its notification settings.
 */
package app.webflow;

public enum SettingsScreen {
  APP_SETTINGS, APP_NOTIFICATIONS_SETTINGS;
}
