package deeplink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the ad network's deferred deep links, whose service can't be reached from here:
 * the link waiting for this install is kept in the app's preferences "deeplink.PageTarget"
 * (key "targetUri") and handed over once; with none waiting the handler gets null.
 */
public class PageTarget {

    private final Uri targetUri;

    private PageTarget(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onTargetFetched(PageTarget pageTarget);
    }

    public static void register(Context context, CompletionHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences("deeplink.PageTarget", Context.MODE_PRIVATE);
        String waiting = prefs.getString("targetUri", null);
        prefs.edit().remove("targetUri").apply();
        handler.onTargetFetched(waiting == null ? null : new PageTarget(Uri.parse(waiting)));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
