/*
 * Robolectric tests that drive MyFirebaseMessagingService the way FCM would. Push payloads go into
 * onMessageReceived. The posted notification, its channel and its tap intent are then read back
 * from the shadowed NotificationManager. A new token goes into onNewToken, and a loopback HTTP
 * server catches the request the service posts, because every https URL in the JVM is routed to
 * that server.
 */
package com.welnotec.finhabitsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import app.webflow.PushTokenHolder;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /**
     * Each call makes a fresh service and reads back notification id 1234. The test only sees a
     * notification that the service posts under that id, and each later delivery in one test
     * replaces the earlier one.
     */
    private Notification deliver(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, notification));
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1234);
    }

    @Test
    public void pushMessageShowsNotificationWhoseTapOpensDeepLink() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel "unknown" was never created. The relative deepLink is expected to be joined
        // to the app's https host.
        Notification shown = deliver(Map.of("title", "Deposit", "body", "Your deposit arrived",
                "channelId", "unknown", "deepLink", "/fund/history.html"), null);
        // A channelId that names no existing channel falls back to "general", and the service must
        // also create that channel.
        assertEquals("general", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("general"));
        assertEquals("Deposit", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your deposit arrived", shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("https://app.acmesave.example/fund/history.html", tap.getDataString());
        // Launching that intent must end with the web view loading that same full URL.
        assertEquals("https://app.acmesave.example/fund/history.html",
                shadowOf(start(tap).getWebView()).getLastLoadedUrl());

        // This payload carries its own channelId, channelName and channelDescription, so the
        // channel must be made from them. It has no title.
        shown = deliver(Map.of("body", "New offer", "channelId", "offers", "channelName", "Offers",
                "channelDescription", "Offers for you"), null);
        assertEquals("offers", shown.getChannelId());
        assertEquals("Offers for you", manager.getNotificationChannel("offers").getDescription());

        // "news" is created up front and the data is empty. The channel, title and body must
        // therefore come from the notification part, and an existing channel must be used as it
        // is.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_LOW));
        shown = deliver(Map.of(), new RemoteMessage.Notification("Hello", "World", "news"));
        assertEquals("news", shown.getChannelId());
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsKeptAndPostedToBackend() throws Exception {
        // The server thread's handler fills these with the request method and the body decoded as
        // UTF-8.
        String[] received = new String[2];
        // Port 0 lets the OS pick a free port, which is read back through getAddress when URLs are
        // rewritten.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/v1/fcm/token/refresh", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length 2 is the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        backend.start();
        // the backend's host is this machine's server
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Only the backend host reaches the loopback server, and every other https host
                // fails, so no request leaves the machine.
                if (!"app.acmesave.example".equals(url.getHost())) {
                    throw new IOException("no network here: " + url);
                }
                return new URL("http", "127.0.0.1", backend.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
        try {
            // The body's deviceId is expected to echo this ANDROID_ID.
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
            // The assertions below need the POST to have finished when onNewToken returns.
            // Otherwise received would still hold nulls.
            Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-1");
        } finally {
            // stop(0) frees the port at once, even if the service call throws.
            backend.stop(0);
        }
        assertEquals("tok-1", PushTokenHolder.fcmDeviceToken);
        assertEquals("POST", received[0]);
        JSONObject body = new JSONObject(received[1]);
        assertEquals("device-42", body.getString("deviceId"));
        assertEquals("tok-1", body.getString("fcmDeviceToken"));
    }
}
