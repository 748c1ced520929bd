/*
 * Wraps the NotificationChannel constructor, which exists only from Android 8.0 (API 26), in one
 * static method.
 */
package app.webflow;

import android.app.NotificationChannel;

public abstract class ChannelFactory {
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
