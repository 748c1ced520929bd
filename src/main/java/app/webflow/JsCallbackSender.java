/*
 * Answers a page's request for notification-channel permission states. respond records the
 * callback name, reads the statuses and posts the work to the WebView's thread. There sendResults
 * builds a JSON object of state names and runs a script that calls the named callback with that
 * JSON as a string. The stored name is read when the posted task runs, not when respond is called.
 */
package app.webflow;

import android.util.Log;

import com.welnotec.finhabitsapp.MainActivity;

import java.util.Map;

import org.json.JSONObject;

public class JsCallbackSender {

    private String callbackName;
    private MainActivity activity;

    public JsCallbackSender(MainActivity activity) {
        this.activity = activity;
    }

    private void sendResults(Map<String, PermissionState> results) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, PermissionState> entry : results.entrySet()) {
                obj.put(entry.getKey(), entry.getValue().name());
            }
            Log.d("sending response", obj.toString());
            String script = script(this.callbackName, obj);
            this.activity.getWebView().evaluateJavascript(script, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the page's callback, found by its dotted name from window, with the JSON text of json.
     * The name goes into the script only as a quoted string, never as code.
     */
    public static String script(String callbackName, Object json) {
        // For callbackName app.perm.done the script walks window.app.perm and calls done with the
        // stringified object; every segment but the last must already exist.
        return "javascript:(function (p) {"
                + " var o = window;"
                + " for (var i = 0; i < p.length - 1; i++) { o = o[p[i]]; }"
                + " o[p[p.length - 1]](JSON.stringify(" + json + "));"
                + " })(" + JSONObject.quote(callbackName) + ".split('.'))";
    }

    private void postResults(Map<String, PermissionState> results) {
        this.activity.getWebView().post(
                new Runnable() {
                    @Override
                    public void run() {
                        sendResults(results);
                    }
                });
    }

    public void respond(String callbackName) {
        this.callbackName = callbackName;
        postResults(NotificationPermissions.getChannelStatuses(this.activity));
    }
}
