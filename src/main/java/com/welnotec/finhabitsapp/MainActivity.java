/*
 * Hosts the app's single WebView and gives its pages native features through a JavaScript bridge
 * and public methods that start flows such as sharing, SMS, email, contact picking, settings
 * screens, file choosing and fingerprint keys. onCreate sets up the WebView, analytics and splash
 * image, and a deferred app-link lookup then picks the first URL from intent data, extras or the
 * link target before loading it. Helpers that wait for another activity or a permission prompt are
 * added to two listener lists; the matching result callbacks pass each result to every listed
 * helper and then empty the list. The static instance, the loading and splash flags and the paused
 * flag are state that other classes read through public methods, and the loading spinner only
 * appears once the splash has faded.
 */
package com.welnotec.finhabitsapp;

import storage.SettingsStore;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import tracking.ActivityTracker;

import app.webflow.AppWebViewClient;
import app.webflow.FileChooserChromeClient;
import app.webflow.FingerprintLogin;
import app.webflow.FingerprintUnenroller;
import app.webflow.JsCallbackSender;
import app.webflow.KeyEnroller;
import app.webflow.RatingBridge;
import app.webflow.ResponseEntry;
import app.webflow.UrlAction;
import app.webflow.WebAppBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read through getInstance by other classes such as the messaging service;
     * it is null until the first onCreate in the process.
     */
    public static MainActivity instance;
    private WebView webView;
    private SettingsStore settingsStore;
    /**
     * True while no loading state is shown; showLoading clears it, and shouldBlockTouch then
     * swallows WebView touches until hideLoading sets it again.
     */
    private boolean loadingHidden = true;
    private ProgressBar progressBar;
    private ImageView splashView;
    /**
     * Cleared only when the splash fade-out finishes; while it is true, showLoading leaves the
     * progress bar hidden.
     */
    private boolean splashVisible = true;
    /**
     * Starts true, becomes false in onPostResume and true again in onSaveInstanceState; isActive
     * reports its inverse.
     */
    private boolean paused = true;

    public static GoogleAnalytics googleAnalytics;
    public static Tracker analyticsTracker;
    private AppWebViewClient webClient;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger eventsLogger;

    /**
     * Helpers added here receive the next onActivityResult call and are then dropped;
     * permissionResultListeners works the same way for permission results.
     */
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    private final List<PermissionResultListener> permissionResultListeners = new ArrayList<>();

    /**
     * Picks the first page by precedence: the start URL, replaced by a valid intent data URL, then
     * by a deepLink extra, then by the deferred app-link target, so the last source present wins.
     */
    private void handleDeepLink(AppLinkData appLinkData) {
        String url = getStartUrl();
        String intentUrl = getIntent().getDataString();
        if(intentUrl != null && URLUtil.isValidUrl(intentUrl)) {
            url = intentUrl;
        }
        Bundle extras = this.getIntent().getExtras();
        if(extras != null && extras.containsKey("deepLink")) {
            url = extras.getString("deepLink");
        }

        if(appLinkData != null && appLinkData.getTargetUri()!=null) {
            url = appLinkData.getTargetUri().toString();
            // A custom-scheme link is cut down to its remainder, which loadUrl later resolves
            // against the base URL; a target whose remainder is dashboard loads the base followed
            // by /dashboard.
            if(url.startsWith("sampleapp://")) {
                url = url.substring("sampleapp://".length());
            }
        }

        // An absolute http or https URL outside the app's origin falls back to the start URL,
        // while relative paths pass through unchanged.
        if(url != null && url.startsWith("http") && !isAppUrl(url)) {
            url = getStartUrl();
        }

        Log.d("App url", url);
        loadUrl(url);
    }

    public static MainActivity getInstance() {
        return  instance;
    }

    /**
     * Checks the origin: scheme and host compare case-insensitively, ports must match exactly, and
     * any user-info part rejects the URL; a malformed URL also counts as foreign.
     */
    private boolean isAppUrl(String url) {
        try {
            URI target = new URI(url);
            URI base = new URI(getBaseUrl());
            return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort()
                && target.getRawUserInfo() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private boolean hasCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Returns null when the fingerprint service is unavailable, and otherwise "true" or "false"
     * depending on whether fingerprint hardware is detected.
     */
    private String getFingerprintStatus() {
        String status = "false";
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            return null;
        }
        if (!fingerprintManager.isHardwareDetected()) {
            status = "false";
        } else {
            status = "true";
        }
        return status;
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returning true from the touch listener consumes the event, so the page ignores touches while
     * loading is shown.
     */
    private boolean shouldBlockTouch(View view, MotionEvent event) {
        return !loadingHidden;
    }

    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The WebView's cookies for this URL are copied onto the request, so the download manager
        // fetches the file with the same session as the page.
        String cookie = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file...");
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves into the app-specific external Downloads directory, under the file name guessed
        // from the URL, the Content-Disposition header and the MIME type.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // If the download service is unavailable, nothing is enqueued and no error is raised.
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initAnalytics() {
        // Kept in public static fields, so other code can reach the tracker without an activity
        // reference.
        googleAnalytics = GoogleAnalytics.getInstance(this);
        // The dispatch period is given in seconds; queued hits are sent in batches at that
        // interval.
        googleAnalytics.setLocalDispatchPeriod(1800); // 30min
        analyticsTracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    /**
     * Fades the view from opaque to transparent over 300 ms with acceleration; only when the fade
     * ends is the view set GONE and splashVisible cleared, so the progress bar stays hidden during
     * the fade.
     */
    private void fadeOutView(final ImageView view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                splashVisible = false;
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    /**
     * Builds the sign-in URL from the base plus /signin/app.html, adds a Spanish language flag
     * when the device language contains es, and adds campaign parameters unless utm_source is
     * already present. On an English device with no stored referrer, the result is the base
     * followed by /signin/app.html?utm_source=playstore&utm_campaign=applaunch.
     */
    public String getStartUrl() {
        String baseUrl = resolveUrl("/signin/app.html");
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if(lang.contains("es")) {
            if(baseUrl.contains("?")) {
                baseUrl += "&language=es";
            } else {
                baseUrl += "?language=es";
            }
        }

        if(!baseUrl.contains("utm_source")) {
            // The referrer saved by Receiver is appended as-is as a query string and takes the
            // place of the default campaign parameters.
            String referrer = PreferenceManager.getDefaultSharedPreferences(this).getString("referrer", null);
            if (referrer != null) {
                if (baseUrl.contains("?")) {
                    baseUrl += "&" + referrer;
                } else {
                    baseUrl += "?" + referrer;
                }
            } else {
                if (baseUrl.contains("?")) {
                    baseUrl += "&utm_source=playstore&utm_campaign=applaunch";
                } else {
                    baseUrl += "?utm_source=playstore&utm_campaign=applaunch";
                }
            }
        }

        try {
            // The URL is decoded first and then rebuilt with the multi-argument URI constructor,
            // which re-quotes any character that is illegal in a URI. A referrer of utm_source%3Dx
            // ends up as utm_source=x, and a plus sign becomes a space that is re-quoted as %20.
            // User info and any fragment are dropped in the rebuild.
            baseUrl = URLDecoder.decode(baseUrl, "UTF-8");
            URL url = new URL(baseUrl);
            URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
            return uri.toString();
        } catch (MalformedURLException | URISyntaxException | UnsupportedEncodingException | IllegalArgumentException e) {
            // If decoding or parsing fails, the string built so far is returned; it is already
            // decoded when only the later parse failed.
            return baseUrl;
        }
    }

    public ImageView getSplashView() {
        return splashView;
    }

    public String getBaseUrl() {
        return "https://app.acmesave.example";
    }

    public void getPushNotificationStatus(String jsCallback) {
        new JsCallbackSender(this).respond(jsCallback);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The launcher is added to the listener list before it opens the screen, so it is already
     * registered when the result arrives.
     */
    public void goToSettings(String screenName, String callback) {
        SettingsLauncher launcher = new SettingsLauncher(this);
        activityResultListeners.add(launcher);
        launcher.openSettingsScreen(screenName, callback);
    }

    public boolean hasFingerprintHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * Answers a permission query with a string: "true", "false", "no_camera" when the device has
     * no camera, "unknown" for an unrecognised name, or null from the fingerprint path when the
     * service is missing. Only contacts is matched case-insensitively; every other name must match
     * exactly.
     */
    public String hasPermission(String permissionName) {
        if(permissionName.equalsIgnoreCase("contacts")) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
                return "true";
            } else {
                return "false";
            }
        } else if(permissionName.equals("fingerprint")) {
            // Without the fingerprint feature, the answer is "false" and the service is never
            // asked.
            if(!hasFingerprintHardware()) {
                return "false";
            }
            return getFingerprintStatus();
        } else if(permissionName.equals("share")) {
            // share, purchase and push-settings report "true" without any check.
            return "true";
        } else if(permissionName.equals("purchase")) {
            return "true";
        } else if(permissionName.equals("push-settings")) {
            return "true";
        } else if(permissionName.equals("camera")) {
            if (!hasCameraHardware()) {
                return "no_camera";
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return "true";
            } else {
                return "false";
            }
        }
        return "unknown";
    }

    public void hideLoading() {
        loadingHidden = true;
        View view = getWebView();
        if(view!=null) {
            // Hiding goes through the WebView's message queue, so it runs on the UI thread
            // whichever thread calls this; with no WebView, only the flag changes.
            view.post(this::hideProgressBar);
        }
    }

    public void hideSplash() {
        fadeOutView(getSplashView());
    }

    public boolean isSplashVisible() {
        return splashVisible;
    }

    public void loadStartUrl() {
        loadUrl(getStartUrl());
    }

    /**
     * Posting to the WebView's queue lets callers on any thread load a page, but the WebView must
     * already exist.
     */
    public void loadUrl(final String url) {
        getWebView().post(new Runnable() {
            @Override
            public void run() {
                // A value starting with http loads as given; any other value is treated as a path
                // on the base URL, so settings becomes the base followed by /settings.
                if(url.startsWith("http")) {
                    getWebView().loadUrl(url);
                } else {
                    getWebView().loadUrl(resolveUrl(url));
                }
            }
        });
    }

    public void handleNativeAction(UrlAction action) {
        switch (action) {
            case VISIT_DASHBOARD:
                break;
        }
    }

    /**
     * Every registered listener gets every result whatever its request code, and the list is
     * emptied afterwards, so one registration hears only one result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for(ActivityResultListener listener : activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        activityResultListeners.clear();
    }

    /**
     * The picker is registered for both kinds of result, so it receives whichever of the two
     * callbacks comes next.
     */
    public void pickContact(String callback) {
        ContactPicker picker = new ContactPicker(this);
        activityResultListeners.add(picker);
        permissionResultListeners.add(picker);
        picker.pickContact(callback);
    }

    /**
     * Sends data as a UTF-8 JSON body to a path under the base URL and returns the status code and
     * response body. The call blocks on the network, so it must run off the main thread, where
     * Android rejects network calls.
     */
    public ResponseEntry postJson(String path, String data) throws IOException {
        URL url = new URL(this.resolveUrl(path));
        // Wrapping the connection with the performance library's instrument call records network
        // metrics for this request.
        HttpURLConnection connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = data.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        ResponseEntry response = new ResponseEntry();
        // getResponseCode waits for the reply; for a status of 400 or more, getInputStream below
        // throws an IOException instead of returning the error body.
        response.statusCode = connection.getResponseCode();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder responseBody = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                // Lines are trimmed and joined without separators, so the stored body loses its
                // line breaks and the whitespace at the ends of each line.
                responseBody.append(responseLine.trim());
            }
            response.body = responseBody.toString();
        }
        return response;
    }

    public void rateApp(String language, String callback) {
        new RatingBridge(this).start(language, callback);
    }

    public void removeKey(String locale, String callback) {
        new FingerprintUnenroller(this).start(locale, callback);
    }

    public void sendEmail(String to, String subject, String body, String callback) {
        EmailComposer composer = new EmailComposer(this);
        activityResultListeners.add(composer);
        composer.compose(to, subject, body, callback);
    }

    /**
     * Registered for both kinds of result, in the same way as the contact picker.
     */
    public void sendSms(String phoneNumber, String body, String callback) {
        SmsComposer composer = new SmsComposer(this);
        activityResultListeners.add(composer);
        permissionResultListeners.add(composer);
        composer.compose(phoneNumber, body, callback);
    }

    public void share(String text, String callback) {
        ShareHelper helper = new ShareHelper(this);
        activityResultListeners.add(helper);
        helper.shareText(text, callback);
    }

    /**
     * The flag is set even without a WebView, so touch blocking starts at once; the spinner is
     * posted only after the splash has faded.
     */
    public void showLoading() {
        loadingHidden = false;
        View view = getWebView();
        if(view!=null) {
            if(!isSplashVisible()) {
                view.post(this::showProgressBar);
            }
        }
    }

    /**
     * Permission results get the same fan-out and one-shot clearing as onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(PermissionResultListener listener : permissionResultListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionResultListeners.clear();
    }

    public void turnPushNotificationsOn(String callback) {
        NotificationStatusSender sender = new NotificationStatusSender(this);
        activityResultListeners.add(sender);
        sender.requestStatuses(callback);
    }

    public void startFileChooser(ValueCallback<Uri[]> filePathCallback) {
        FileChooser chooser = new FileChooser(this);
        activityResultListeners.add(chooser);
        permissionResultListeners.add(chooser);
        chooser.requestFileChooser(filePathCallback);
    }

    /**
     * Reports true only between onPostResume and the next onSaveInstanceState.
     */
    public boolean isActive() {
        return !paused;
    }

    public void enrollKey(String userId, String locale, String callback) {
        new KeyEnroller(this).enroll(userId, locale, callback);
    }

    public void fingerprintLogin(String locale, String callback) {
        new FingerprintLogin(this).startLogin(locale, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance is set before any other setup, so it is already in place for the deferred
        // app-link fetch below, which passes getInstance() as its context.
        instance = this;

        super.onCreate(savedInstanceState);

        ActivityTracker.getInstance().setCurrentActivity(this);

        this.initAnalytics();

        setContentView(R.layout.activity_main);

        splashView = findViewById(R.id.imageView);
        Glide.with(this).load(R.drawable.logo)
            .into(new DrawableImageViewTarget(splashView) {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    super.onResourceReady(drawable, transition);
                }
            });

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ContextCompat.getColor(getBaseContext(), R.color.darkStatusbarColor);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("app_open", null);
        eventsLogger = AppEventsLogger.newLogger(this);
        progressBar = findViewById(R.id.progress_wheel);
        webClient = new AppWebViewClient(this);
        webView = findViewById(R.id.webview);

        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            // The app's version name is appended to the default user agent, so the server can tell
            // requests from the app apart and see which version sent them.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+" SampleApp/Android-V" + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SA", e.getMessage(), e);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnTouchListener((view, event) -> shouldBlockTouch(view, event));
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new FileChooserChromeClient(this));

        // Page scripts reach the bridge object as the global Android; this depends on JavaScript
        // being enabled just above.
        webView.addJavascriptInterface(new WebAppBridge(this), "Android");
        webView.requestFocus(View.FOCUS_DOWN);

        // File downloads started by the page go to startDownload instead of being opened in the
        // WebView.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> startDownload(url, userAgent, contentDisposition, mimeType, contentLength));

        // Makes sure the progress bar starts hidden and that touches are accepted.
        hideLoading();

        // Remote WebView debugging is enabled only in builds whose application flags mark them as
        // debuggable.
        if (  0 !=
                ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The first page load happens here, when the deferred app-link lookup returns;
        // handleDeepLink also copes with null link data.
        AppLinkData.fetchDeferredAppLinkData(MainActivity.getInstance(), appLinkData -> handleDeepLink(appLinkData));
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        // Back steps through the WebView's history while it can, showing the loading state during
        // the navigation; otherwise the key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            showLoading();
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.getInstance().setCurrentActivity(this);
        // On every resume, this activity is registered again as the current one and the web client
        // checks whether the session has timed out.
        webClient.checkSessionTimeout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // paused is set here rather than in onPause, so isActive stays true until the activity's
        // state has been saved.
        paused = true;
    }

    /**
     * Joins a path to the base URL with exactly one slash: /x and x both give the base followed by
     * /x, and null gives the bare base. An absolute URL would also get the prefix, which is why
     * loadUrl checks for http first.
     */
    public String resolveUrl(final String url) {
        if( url != null ) {
            if (url.startsWith("/")) {
                return getBaseUrl() + url;
            } else {
                return getBaseUrl() + "/" + url;
            }
        }
        return getBaseUrl();
    }

    /**
     * Fetched lazily and cached; the method is synchronized, so concurrent first calls end up with
     * the same instance.
     */
    public synchronized SettingsStore getSettingsStore() {
        if(this.settingsStore == null) {
            this.settingsStore = SettingsStore.getInstance(this);
        }
        return this.settingsStore;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public AppEventsLogger getEventsLogger() {
        return eventsLogger;
    }
}
