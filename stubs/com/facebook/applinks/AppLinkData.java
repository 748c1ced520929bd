package com.facebook.applinks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the ad network's deferred deep links, whose service can't be reached from here:
 * the link waiting for this install is kept in the app's preferences
 * "com.facebook.applinks.AppLinkData" (key "targetUri") and handed over once; with none waiting the
 * handler gets null.
 */
public class AppLinkData {

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.applinks.AppLinkData", Context.MODE_PRIVATE);
        String waiting = prefs.getString("targetUri", null);
        prefs.edit().remove("targetUri").apply();
        // This calls back synchronously, unlike the SDK's background-thread callback.
        handler.onDeferredAppLinkDataFetched(waiting == null ? null : new AppLinkData(Uri.parse(waiting)));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
