/*
 * Turns incoming push messages into system notifications and reports refreshed push tokens to the
 * backend. onMessageReceived merges the notification payload with data-payload keys, with data
 * taking priority, and passes the result to showNotification. showNotification makes sure a
 * channel exists on Android 8 and later, builds the notification and attaches a tap intent that
 * reopens MainActivity with an optional deep link. onNewToken caches the token in PushTokenHolder
 * and posts it, together with the device's Android ID, through MainActivity.postJson, so both
 * deep-link resolution and the token upload depend on the static MainActivity instance.
 */
package com.welnotec.finhabitsapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.webflow.ChannelFactory;
import app.webflow.PushTokenHolder;
import app.webflow.ResponseEntry;

import java.net.URLEncoder;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts under a fixed notification ID, so each new notification replaces the previous one
     * instead of stacking.
     */
    public static void showNotification(Context context, String channelId, String channelName, String channelDescription, String title, String message, String deepLink) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later require a channel, so a missing ID defaults to general.
            if (channelId == null) {
                channelId = "general";
            }
            // An existing channel is reused unchanged; its name and description are not updated
            // from the message.
            NotificationChannel notificationChannel = manager.getNotificationChannel(channelId);
            if(notificationChannel==null) {
                // A new channel is created only when both a name and a description are given;
                // otherwise the general channel is used instead of the requested ID, so a
                // channelId of promo with no name posts to general.
                if(channelName==null || channelDescription==null) {
                    channelName = "General";
                    channelDescription = "General notifications";
                    channelId = "general";
                }
                notificationChannel = ChannelFactory.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(channelDescription);
                manager.createNotificationChannel(notificationChannel);
            }
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setAutoCancel(true)
            .setSound(sound)
            .setSmallIcon(R.drawable.white_icon)
            .setPriority(Notification.PRIORITY_MAX)
            .setColor(Color.WHITE)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.white_icon))
            .setContentTitle(title)
            .setContentText(message);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, MainActivity.class);
        // Tapping opens MainActivity with ACTION_VIEW and clears the activities above it; a deep
        // link becomes the intent data, which handleDeepLink reads when the activity is created
        // from this intent.
        if(deepLink!=null) {
            // Resolving the link needs a MainActivity created earlier in this process, because
            // getInstance supplies the base URL.
            intent.setData(Uri.parse(MainActivity.getInstance().resolveUrl(deepLink)));
        }
        // FLAG_ONE_SHOT lets the tap intent fire only once; FLAG_IMMUTABLE stops other apps from
        // filling in the intent and is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // Add as notification
        manager.notify(1234, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String title = null;
        String message = null;
        String channelId = null;
        String channelName = null;
        String channelDescription = null;

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
            channelId = notification.getChannelId();
        }

        Map<String, String> data = remoteMessage.getData();
        String titleData = data.get("title");
        String messageData = data.get("body");
        String channelIdData = data.get("channelId");
        String channelNameData = data.get("channelName");
        String channelDescriptionData = data.get("channelDescription");
        String deepLinkData = data.get("deepLink");

        // Data-payload values override the notification payload, so a message with notification
        // title A and data title B shows B; channel name and description come only from the data
        // payload.
        channelId = channelIdData != null ? channelIdData : channelId;
        channelName = channelNameData != null ? channelNameData : channelName;
        channelDescription = channelDescriptionData != null ? channelDescriptionData : channelDescription;
        title = titleData != null ? titleData : title;
        message = messageData != null ? messageData : message;

        showNotification(this, channelId, channelName, channelDescription, title, message, deepLinkData);
    }

    // Called when the token is generated or updated; reports it to the backend.
    @Override
    public void onNewToken(String token) {
        // The token is cached before the upload is attempted, so it remains available even if the
        // post fails.
        PushTokenHolder.fcmDeviceToken = token;
        super.onNewToken(token);
        try {
            MainActivity mainApp = MainActivity.getInstance();

            // Both values are URL-encoded before being placed in the hand-built JSON string.
            String data = "{ \"deviceId\" : \"" + URLEncoder.encode(Settings.Secure.getString(mainApp.getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8") + "\", \"fcmDeviceToken\" : \"" + URLEncoder.encode(token, "UTF-8") + "\" }";
            ResponseEntry response = mainApp.postJson("/api/v1/fcm/token/refresh", data);
            System.out.println(response.statusCode);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
