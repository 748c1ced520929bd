/*
 * Drives the WebViewClient, the file chooser's chrome client, the bridge and the download listener
 * of a launched activity. Covered are the analytics events logged on page start, the scripts and
 * fades on page finish, the progress wheel, link routing, the back key, reload on resume and
 * downloads. Analytics calls are observed through Robolectric's log capture, taking the first word
 * of each message under a tag.
 */
package com.welnotec.finhabitsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTestBase {

    /**
     * Keeps only the first space-separated word of each message, the event name, in logging order.
     */
    private static List<String> events(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg.split(" ")[0]).collect(Collectors.toList());
    }

    private WebViewClient client() {
        return webView.getWebViewClient();
    }

    /** Page shown: the page is loaded, the splash fades out and the page fades in. */
    private void showPage() {
        client().onPageFinished(activity.getWebView(), LaunchTest.START_URL);
        // Runs two seconds of main-looper time so the delayed work posted on page finish, such as
        // the fades, completes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void pageStartLogsVisitAndLeadStageEvents() {
        ShadowLog.clear();
        // A verifyEmail URL logs a visit and soft_lead, and the second logger also gets a wishlist
        // event; the query string does not stop the match.
        client().onPageStarted(activity.getWebView(), "https://app.acmesave.example/signup/verifyEmail.html?utm_source=x", null);
        assertEquals(List.of("visit_url", "soft_lead"), events("FirebaseAnalytics"));
        assertEquals(List.of("visit_url", "soft_lead", "fb_mobile_add_to_wishlist"), events("AppEventsLogger"));

        ShadowLog.clear();
        client().onPageStarted(activity.getWebView(), "https://app.acmesave.example/fund/ach/x/confirm.html", null);
        // A confirm page under fund/ach counts as a deposit. The confirm page under another fund
        // path, next, logs only the visit.
        assertEquals(List.of("visit_url", "deposit_done", "fb_mobile_purchase"), events("AppEventsLogger"));

        ShadowLog.clear();
        client().onPageStarted(activity.getWebView(), "https://app.acmesave.example/fund/skipped/confirm.html", null);
        assertEquals(List.of("visit_url"), events("AppEventsLogger"));
    }

    @Test
    public void pageFinishedSetsWindowValuesAndRevealsPage() {
        List<String> scripts = new ArrayList<>();
        // This WebView subclass records every evaluated script, because the shadow exposes only
        // the last one.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // The page starts hidden, so the final check shows that onPageFinished makes it visible.
        page.setVisibility(View.GONE);
        client().onPageFinished(page, LaunchTest.START_URL);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String all = String.join("\n", scripts);
        assertTrue(all.contains("Android.ajaxBegin()"));
        assertTrue(all.contains("window.DEVICE_PLATFORM = 'Android'"));
        // Nothing sets up fingerprint hardware in this test, so the enrolment status is
        // NOT_AVAILABLE.
        assertTrue(all.contains("window.BIOMETRICS_ENROLLMENT_STATUS = 'NOT_AVAILABLE'"));
        assertTrue(all.contains("window.PUSH_NOTIFICATION_STATUS = 'ENABLED'"));
        // The token is matched only by its shape: 36 characters of hex digits and dashes.
        assertTrue(all.matches("(?s).*window.FCM_DEVICE_TOKEN = '[0-9a-f-]{36}'.*"));
        assertFalse(activity.isSplashVisible());
        assertEquals(View.GONE, activity.getSplashView().getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void ajaxShowsAndHidesProgressWheelOnceThePageShows() {
        View wheel = activity.findViewById(R.id.progress_wheel);
        // Before the page has been shown, ajaxBegin leaves the wheel hidden.
        bridge.ajaxBegin();
        idle();
        assertEquals(View.GONE, wheel.getVisibility());
        showPage();
        bridge.ajaxBegin();
        idle();
        assertEquals(View.VISIBLE, wheel.getVisibility());
        bridge.ajaxDone();
        idle();
        assertEquals(View.GONE, wheel.getVisibility());
    }

    @Test
    public void linksStayInAppOrOpenOutside() {
        WebView view = activity.getWebView();
        assertFalse(client().shouldOverrideUrlLoading(view, "https://app.acmesave.example/dashboard.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Non-web schemes go outside the app: tel opens the dialer, and mailto is passed on as is.
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:help@acmesave.example"));
        assertEquals("mailto:help@acmesave.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The sharer link's u parameter is decoded, and its last path part, CODE7, is joined to
        // the app's refer path. The result is sent as text straight to that app's package.
        assertTrue(client().shouldOverrideUrlLoading(view, "https://www.facebook.com/sharer?u=x%2FCODE7"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getComponent().getPackageName());
        assertEquals("https://app.acmesave.example/refer/CODE7", share.getStringExtra(Intent.EXTRA_TEXT));

        // Any other host opens through a view intent. A URL that only mentions the app's host in
        // its query also opens outside, so the check is on the host itself.
        assertTrue(client().shouldOverrideUrlLoading(view, "https://news.example/story.html"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story.html", outside.getDataString());

        assertTrue(client().shouldOverrideUrlLoading(view, "https://search.example/?q=app.acmesave.example"));
        assertEquals("https://search.example/?q=app.acmesave.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyGoesBackInWebView() {
        webView.setCanGoBack(true);
        // When the WebView can go back, the back key is consumed and goBack runs once, instead of
        // the key reaching the activity's default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
    }

    @Test
    public void resumeAfterIdleReloadsStartUrlButNotAfterRecentNavigation() {
        showPage();
        // A link followed just before resume counts as recent navigation, so the dashboard stays
        // loaded.
        client().shouldOverrideUrlLoading(activity.getWebView(), "https://app.acmesave.example/dashboard.html");
        activity.getWebView().loadUrl("https://app.acmesave.example/dashboard.html");
        activity.onResume();
        idle();
        assertEquals("https://app.acmesave.example/dashboard.html", webView.getLastLoadedUrl());

        // After a fresh launch with no link followed, resume loads the start URL again.
        launch();
        showPage();
        activity.getWebView().loadUrl("https://app.acmesave.example/dashboard.html");
        activity.onResume();
        idle();
        assertEquals(LaunchTest.START_URL, webView.getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToDownloadManager() {
        // The Content-Disposition file name becomes the file name under the public Download
        // directory, and the request keeps the URL as given.
        webView.getDownloadListener().onDownloadStart("https://app.acmesave.example/statements/may.pdf",
                "agent", "attachment; filename=may.pdf", "application/pdf", 1000);
        DownloadManager manager = (DownloadManager) activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("https://app.acmesave.example/statements/may.pdf",
                shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/Download/may.pdf"));
    }
}
