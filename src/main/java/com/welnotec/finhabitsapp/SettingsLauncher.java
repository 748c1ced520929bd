/*
 * Opens a named system settings screen and returns the activity's result code to the page through
 * a named JavaScript callback. openSettingsScreen resolves the screen, stores the callback and
 * launches under request code 105; onActivityResult then posts the result to the WebView.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;
import android.util.Log;

import app.webflow.JsCallbackSender;
import app.webflow.SettingsIntentFactory;
import app.webflow.SettingsScreen;

import org.json.JSONObject;

public class SettingsLauncher implements ActivityResultListener {

    private final MainActivity activity;
    private String callbackName;
    private SettingsScreen settingsScreen;

    private void openSettings() {
        final Intent intent = SettingsIntentFactory.createIntent(settingsScreen, activity);
        activity.startActivityForResult(intent, 105);
    }

    private void sendResult(int result) {
        try {
            final JSONObject json = new JSONObject();
            json.put("result", result);

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    private void postResult(final int result) {
        // Posted so the script runs on the WebView's UI thread after the result callback returns.
        activity.getWebView().post(new Runnable() {
            @Override
            public void run() {
                sendResult(result);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 105) {
            return;
        }

        // Without a callback name nothing is sent back.
        if (callbackName != null) {
            postResult(resultCode);
        }
    }

    public SettingsLauncher(MainActivity activity) {
        this.activity = activity;
    }

    public void openSettingsScreen(String screenName, String callbackName) {
        try {
            // Names must match a SettingsScreen constant exactly; an unknown name, such as a
            // lowercase spelling, opens the general app settings instead.
            settingsScreen = SettingsScreen.valueOf(screenName);
        } catch (IllegalArgumentException e) {
            settingsScreen = SettingsScreen.APP_SETTINGS;
        }
        this.callbackName = callbackName;
        openSettings();
    }
}
