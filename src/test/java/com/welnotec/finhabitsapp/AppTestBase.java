/*
 * Gives each Robolectric test a MainActivity started from the package's launcher intent, with
 * handles on its WebView shadow and on the object the page reaches as "Android". Tests call the
 * bridge or the activity, then use idle, lastJs or callbackArgument to run queued main-looper work
 * and read the script sent back to the page. nextStarted and answer act as another app that was
 * started for a result and replies.
 */
package com.welnotec.finhabitsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.webflow.WebAppBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity from the launcher intent, as the device does, and reaches the page's bridge. */
abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView webView;
    WebAppBridge bridge;

    @Before
    public void launch() {
        activity = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welnotec.finhabitsapp"));
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = shadowOf(activity.getWebView());
        bridge = (WebAppBridge) webView.getJavascriptInterface("Android");
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastJs() {
        idle();
        return webView.getLastEvaluatedJavascript();
    }

    /** What the last script hands the page's callback, which it names only as a quoted string. */
    JSONObject callbackArgument(String callback) throws Exception {
        String js = lastJs();
        // The reply script must end by calling its function with the quoted callback name split on
        // dots, as in })("onMail".split('.')). The JSON is cut between "JSON.stringify(", which is
        // 15 characters long (hence the +15), and the last "));".
        String end = "})(" + JSONObject.quote(callback) + ".split('.'))";
        assertTrue(js, js.startsWith("javascript:(function (p) {") && js.endsWith(end));
        return new JSONObject(js.substring(js.indexOf("JSON.stringify(") + 15, js.lastIndexOf("));")));
    }

    ShadowActivity.IntentForResult nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The other app answers: its result comes back to the activity. */
    void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        activity.onActivityResult(started.requestCode, resultCode, data);
        idle();
    }
}
