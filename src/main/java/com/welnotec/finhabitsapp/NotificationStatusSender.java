/*
 * Opens the app's notification settings and, once the user returns, reports the permission state
 * of each notification channel to the page through a named JavaScript callback. requestStatuses
 * stores the callback name and launches settings under request code 106. On return the statuses
 * are read and posted to the WebView, which sends a JSON object mapping each key to the name of
 * its state.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;
import android.util.Log;

import app.webflow.JsCallbackSender;
import app.webflow.NotificationPermissions;
import app.webflow.PermissionState;
import app.webflow.SettingsIntentFactory;
import app.webflow.SettingsScreen;

import java.util.Map;

import org.json.JSONObject;

public class NotificationStatusSender implements ActivityResultListener {

    private final MainActivity activity;
    private String callbackName;

    private void openNotificationSettings() {
        NotificationPermissions.getChannelStatuses(activity);
        Intent intent = SettingsIntentFactory.createIntent(SettingsScreen.APP_NOTIFICATIONS_SETTINGS, activity);
        activity.startActivityForResult(intent, 106);
    }

    private void sendStatuses(Map<String, PermissionState> statuses) {
        try {
            final JSONObject json = new JSONObject();

            for (Map.Entry<String, PermissionState> entry : statuses.entrySet()) {
                // Each entry becomes one key, with the state's enum constant name as its string
                // value.
                json.put(entry.getKey(), entry.getValue().name());
            }

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    private void postStatuses(final Map<String, PermissionState> statuses) {
        // View.post queues the send on the WebView's message queue, so the script runs on the UI
        // thread after this result handling finishes.
        activity.getWebView().post(new Runnable() {
            @Override
            public void run() {
                sendStatuses(statuses);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 106) {
            return;
        }

        postStatuses(NotificationPermissions.getChannelStatuses(activity));
    }

    public NotificationStatusSender(MainActivity activity) {
        this.activity = activity;
    }

    public void requestStatuses(String callbackName) {
        this.callbackName = callbackName;
        openNotificationSettings();
    }
}
