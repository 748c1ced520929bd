/*
 * Checks what the activity loads at start. The checks cover the start URL with the bridge and a
 * hidden WebView behind the splash, and deep links from the intent's data, a deepLink extra or a
 * stored deferred link. They also cover the language and install-referrer parameters added to the
 * start URL.
 */
package com.welnotec.finhabitsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {
    static final String START_URL =
            "https://app.acmesave.example/signin/app.html?utm_source=playstore&utm_campaign=applaunch";

    @Test
    public void launcherShowsSplashAndLoadsStartUrlWithBridge() throws Exception {
        assertEquals(START_URL, webView.getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(View.GONE, activity.getWebView().getVisibility());
        // The splash image appears asynchronously, so the loop polls up to 100 times, 20 ms apart
        // (about two seconds), and runs the looper on each pass.
        for (int i = 0; i < 100 && activity.getSplashView().getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(activity.getSplashView().getDrawable());
    }

    @Test
    public void deepLinksFromIntentExtraAndDeferredService() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setData(Uri.parse("https://app.acmesave.example/dashboard.html"));
        assertEquals("https://app.acmesave.example/dashboard.html", shadowOf(start(intent).getWebView()).getLastLoadedUrl());

        // A data URI on another host is ignored, and the start URL is loaded instead.
        intent.setData(Uri.parse("https://elsewhere.example/phish.html"));
        assertEquals(START_URL, shadowOf(start(intent).getWebView()).getLastLoadedUrl());

        // The deepLink extra is a path, resolved against the app's own host.
        intent.putExtra("deepLink", "/fund/deposit.html");
        assertEquals("https://app.acmesave.example/fund/deposit.html",
                shadowOf(start(intent).getWebView()).getLastLoadedUrl());

        // A stored targetUri is mapped by its path onto the app host. It is used up by one launch,
        // so the next launch goes back to the start URL.
        activity.getSharedPreferences("com.facebook.applinks.AppLinkData", Context.MODE_PRIVATE).edit()
                .putString("targetUri", "sampleapp:///portfolio/selection.html").commit();
        launch();
        assertEquals("https://app.acmesave.example/portfolio/selection.html", webView.getLastLoadedUrl());
        launch();
        assertEquals(START_URL, webView.getLastLoadedUrl());
    }

    @Test
    public void startUrlCarriesLanguageAndInstallReferrer() {
        // An es locale puts language=es before the utm parameters, while US adds none. The default
        // locale is reset so later code sees US.
        Locale.setDefault(new Locale("es", "MX"));
        launch();
        assertEquals("https://app.acmesave.example/signin/app.html?language=es&utm_source=playstore&utm_campaign=applaunch",
                webView.getLastLoadedUrl());
        Locale.setDefault(Locale.US);

        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner&utm_campaign=spring");
        // The manifest must register a receiver for this action.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(broadcast));
        new Receiver().onReceive(activity, broadcast);
        launch();
        assertEquals("https://app.acmesave.example/signin/app.html?utm_source=partner&utm_campaign=spring",
                webView.getLastLoadedUrl());

        // A referrer that contains % reaches the URL unchanged, with no decoding or re-encoding.
        new Receiver().onReceive(activity, broadcast.putExtra("referrer", "utm_source=partner&utm_campaign=50%off"));
        launch();
        assertEquals("https://app.acmesave.example/signin/app.html?utm_source=partner&utm_campaign=50%off",
                webView.getLastLoadedUrl());
    }
}
