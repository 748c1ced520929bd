/*
 * Holds the push token, which the login response includes only when it is not null.
 */
package app.webflow;

public abstract class PushTokenHolder {
    public static String fcmDeviceToken = null;
}
