/*
 * Keeps the app's own pages inside the WebView and sends every other link to outside apps. It also
 * logs each page visit as analytics and funnel events, puts device, permission and push-token
 * globals into each finished page, and times the handoff from splash to page. The host activity is
 * the shared state behind all of this: its splash and loading indicators, its two event loggers
 * and its native-action handler. lastActiveTime is stamped on each in-app navigation, and
 * checkSessionTimeout reads it to reload the start page after inactivity.
 */
package app.webflow;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnotec.finhabitsapp.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppWebViewClient extends WebViewClient {

    /**
     * Uptime when this client was built; onPageFinished measures from it so the splash stays up
     * for a minimum time.
     */
    private final long createdTime;
    private final MainActivity activity;
    /**
     * Wall-clock time of the last navigation kept inside the WebView; it stays zero until the
     * first one.
     */
    private long lastActiveTime;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
        this.createdTime = SystemClock.uptimeMillis();
    }

    /**
     * Runs when the async push-token request completes. On success with a non-null token it stores
     * the token in PushTokenHolder and exposes it to the page under two global names. A failed
     * task is only logged, and a null token changes nothing.
     */
    private static void onTokenReceived(final WebView webView, Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("firebase", "getInstanceId failed", task.getException());
            return;
        }

        String token = task.getResult();
        if (token != null) {
            PushTokenHolder.fcmDeviceToken = token;
            webView.evaluateJavascript("window.DEVICE_TOKEN = '" + token + "';", null);
            webView.evaluateJavascript("window.FCM_DEVICE_TOKEN = '" + token + "';", null);
        }
    }

    /** Hands the link to the app that handles it; with none installed, the link does nothing. */
    private static void startOutside(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fade-in and visibility happen only while the splash still shows, so later page loads just
     * clear the loading indicator.
     */
    private void revealPage(WebView webView) {
        // Hide the splash screen and fade in the web view if the splash is still showing.
        if (activity.isSplashVisible()) {
            activity.hideSplash();
            fadeInView(webView);
            webView.setVisibility(View.VISIBLE);
        }

        activity.hideLoading();
    }

    /**
     * Packs the UI language, the URL path and each decoded query parameter into one bundle and
     * sends it as visit_url to both loggers. UrlRouter may then map the path to a native action,
     * and a stage found by PageClassifier is logged under its lowercased name (DEPOSIT_DONE
     * becomes deposit_done) plus one matching standard event.
     */
    private void logPageVisit(String url) {
        try {
            // A URL that java.net.URL rejects, such as one with an unknown scheme, throws here,
            // and the catch below drops the whole visit.
            URL urlObj = new URL(url);
            String pathname = urlObj.getPath();
            Bundle bundle = new Bundle();
            bundle.putString("lang", Locale.getDefault().getLanguage());
            bundle.putString("path", pathname);

            // Parameters go in after lang and path, so a query key named lang or path replaces
            // that value in the bundle.
            Map<String, String> queryParam = parseQuery(urlObj);
            if (queryParam != null) {
                for (Map.Entry<String, String> p : queryParam.entrySet()) {
                    bundle.putString(p.getKey(), p.getValue());
                }
            }

            activity.getFirebaseAnalytics().logEvent("visit_url", bundle);
            activity.getEventsLogger().logEvent("visit_url", bundle);

            UrlAction action = UrlRouter.resolve(pathname);
            if (action != null) {
                activity.handleNativeAction(action);
            }

            LeadStage event = PageClassifier.classify(pathname);
            if (event == null) {
                return;
            }

            activity.getFirebaseAnalytics().logEvent(event.name().toLowerCase(), bundle);
            activity.getEventsLogger().logEvent(event.name().toLowerCase(), bundle);
            switch (event) {
                case SOFT_LEAD:
                    activity.getEventsLogger().logEvent("fb_mobile_add_to_wishlist", bundle);
                    break;
                case HOT_LEAD:
                    activity.getEventsLogger().logEvent("fb_mobile_add_to_cart", bundle);
                    break;
                case SUBSCRIPTION_STARTED:
                    // The currency key is added to the shared bundle only in this case, so only
                    // the Subscribe event carries it, with a fixed value of 10.0.
                    bundle.putString("fb_currency", "USD");
                    activity.getEventsLogger().logEvent("Subscribe", 10.0, bundle);
                    break;
                case PROFILE_IDENTITY:
                    activity.getEventsLogger().logEvent("fb_mobile_achievement_unlocked", bundle);
                    break;
                case SELECT_PORTFOLIO:
                    activity.getEventsLogger().logEvent("fb_mobile_initiated_checkout", bundle);
                    break;
                case VERIFY_IDENTITY:
                    activity.getEventsLogger().logEvent("fb_mobile_complete_registration", bundle);
                    break;
                case SELECT_BANK:
                    activity.getEventsLogger().logEvent("fb_mobile_level_achieved", bundle);
                    break;
                case BANK_LINKED:
                    activity.getEventsLogger().logEvent("fb_mobile_add_payment_info", bundle);
                    break;
                // A deposit confirmation is always reported as a purchase of a fixed 1.0 USD.
                case DEPOSIT_DONE:
                    activity.getEventsLogger().logPurchase(
                            BigDecimal.valueOf(1.0),
                            Currency.getInstance("USD"),
                            bundle
                    );
                    break;
            }
        } catch (Exception e) {
            Log.e("Error logging url visit", e.getMessage(), e);
        }
    }

    /**
     * Splits the raw query on '&' and each pair at its first '=', decoding both sides as UTF-8.
     * For a=1&b&c=x%20y it gives a=1, b='' and c='x y'. A repeated key keeps its last value, and
     * an absent or empty query returns null.
     */
    private Map<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();

        if (query == null || query.isEmpty()) {
            return null;
        }

        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // A parameter without '=' has no value
            if (idx < 0) {
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    private void fadeInView(final WebView webView) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);
        webView.startAnimation(fadeIn);
    }

    /**
     * Does nothing while the splash shows. Otherwise it reloads once the whole seconds since the
     * last in-app navigation exceed 540: 600000 ms gives 600 s and a reload, while 540.9 s
     * truncates to 540 and does not.
     */
    public void checkSessionTimeout() {
        if (!activity.isSplashVisible()) {
            long seconds = (System.currentTimeMillis() - lastActiveTime) / 1000L;
            if (seconds > 540) {
                activity.showLoading();
                activity.loadStartUrl();
            }
        }

    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // The reveal is delayed by 1250 minus this, floored at zero. With 400 ms elapsed the page
        // shows 850 ms later; with 2000 ms it shows at once.
        final long elapsedTime = SystemClock.uptimeMillis() - createdTime;

        // notify the app when an Ajax request starts
        view.evaluateJavascript("$(document).ajaxStart(function (event, request, settings) { Android.ajaxBegin(); });", null);

        // notify the app when an Ajax request completes
        view.evaluateJavascript("$(document).ajaxComplete(function (event, request, settings) { Android.ajaxDone(); });", null);
        // Globals set on window are lost with each new page, so they are written again after every
        // load. The ajax hooks above need jQuery's $ and a JavaScript object named Android on the
        // page.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceVersion = "" + Build.VERSION.SDK_INT;
        view.evaluateJavascript("window.DEVICE_ID = '" + deviceId + "';", null);
        view.evaluateJavascript("window.DEVICE_PLATFORM = 'Android'; window.DEVICE_VERSION = '" + deviceVersion + "';", null);
        view.evaluateJavascript("window.BIOMETRICS_ENROLLMENT_STATUS = '" + FingerprintLogin.getStatus(activity).name() + "';", null);
        view.evaluateJavascript("window.PUSH_NOTIFICATION_STATUS = '" + NotificationPermissions.getGeneralStatus(activity).name() + "';", null);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> AppWebViewClient.onTokenReceived(view, task));
        new Handler().postDelayed(() -> this.revealPage(view), Math.max(0, 1250 - elapsedTime));
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        logPageVisit(url);
    }


    //This method is used to override url loading
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Greedy match removes everything up to the last encoded slash, so a URL ending in
        // %2Fabc123 yields abc123 after the referral path. A URL without %2F is kept whole.
        String referLink = "https://app.acmesave.example/refer/" + url.replaceFirst(".*%2F", "");

        // Checks run in order and the first match wins; tel opens the dialer with the number
        // filled in rather than placing a call.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startOutside(activity, intent);
            return true;
        }
        if (url.startsWith("mailto:")
                || url.startsWith("whatsapp://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startOutside(view.getContext(), intent);
            return true;
        }
        // Matches the text anywhere in the URL. The first share target whose activity name
        // contains com.linkedin gets the referral text. With none found, the URL falls through to
        // the later checks, and the twitter branch below works the same way.
        if (url.contains("linkedin")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String base = "Codigo ";
            share.putExtra(Intent.EXTRA_TEXT, base + referLink);
            final PackageManager pm = view.getContext().getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
            for (final ResolveInfo info : matches) {
                if (info.activityInfo.name.contains("com.linkedin")) {
                    final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    share.addCategory(Intent.CATEGORY_LAUNCHER);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    share.setComponent(name);
                    activity.startActivity(share);
                    return true;
                }
            }
        }
        if (url.contains("twitter")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String base = "Share this code text ";
            share.putExtra(Intent.EXTRA_TEXT, base + referLink);
            final PackageManager pm = view.getContext().getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(share, 0);
            for (final ResolveInfo info : matches) {
                if (info.activityInfo.name.contains("com.twitter")) {
                    final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    share.addCategory(Intent.CATEGORY_LAUNCHER);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    share.setComponent(name);
                    activity.startActivity(share);
                    return true;
                }
            }
        }
        // Sends the referral text to a fixed share activity in com.facebook.katana. If starting it
        // throws, the URL itself is opened with a view intent, whose failure is not caught.
        if (url.contains("facebook.com")) {
            try {
                Intent share = new Intent();
                share.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, referLink);
                activity.startActivity(share);
                return true;
            } catch (Exception e) {
                Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(share);
                return true;
            }
        }
        Uri target = Uri.parse(url);
        // String.valueOf turns a missing host into the text null, which matches neither pattern,
        // so such URLs go outside.
        String host = String.valueOf(target.getHost());
        // && binds tighter than ||, so the /acmesave path check applies only to the 192-prefixed
        // host.
        if (host.matches("app2?\\.acmesave\\.example|(.+\\.)?stripe\\.com")
                || host.matches("192[.\\d]*") && String.valueOf(target.getPath()).contains("/acmesave")) {
            // Returning false keeps the load in the WebView, and the timestamp feeds
            // checkSessionTimeout.
            activity.showLoading();
            lastActiveTime = System.currentTimeMillis();
            return false;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startOutside(activity, intent);
            return true;
        }
    }
}
