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
            String script = "javascript:(function (p) {"
                    + " var o = window;"
                    + " for (var i = 0; i < p.length - 1; i++) { o = o[p[i]]; }"
                    + " o[p[p.length - 1]](JSON.stringify(" + obj + "));"
                    + " })(" + JSONObject.quote(this.callbackName) + ".split('.'))";
            this.activity.getWebView().evaluateJavascript(script, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
