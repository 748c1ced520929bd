package com.welnotec.finhabitsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host here, as the device would: the platform's keystore
 * is registered, MainActivity starts from the manifest's launcher intent and its looper runs.
 * Run it with the README's start command; it prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // The app's keystore calls need this provider registered before the activity starts.
        Security.addProvider(new AndroidKeyStoreProvider());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted during setup, such as the page load, before printing.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView webView = shadowOf(activity.getWebView());
        System.out.println("Started " + launch.getComponent().getClassName());
        System.out.println("WebView loads: " + webView.getLastLoadedUrl());
        // Prints the class the page reaches as the "Android" object.
        System.out.println("JavaScript interface \"Android\": " + webView.getJavascriptInterface("Android").getClass().getName());
    }
}
