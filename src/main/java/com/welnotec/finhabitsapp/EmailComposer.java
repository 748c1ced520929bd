/*
 * Opens an email app with a prefilled recipient, subject and body, then passes the activity's
 * result code back to the page through a named JavaScript callback. compose stores all four values
 * and launches at once, and the reply arrives under request code 103.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.webflow.JsCallbackSender;

import org.json.JSONObject;

public class EmailComposer implements ActivityResultListener {

    private MainActivity activity;
    private String callbackName;
    private String to;
    private String subject;
    private String body;

    private void sendEmail() {
        // Subject and body are URI-encoded so spaces, "&" and "?" cannot break the query, while
        // the recipient is inserted as given.
        Uri emailUri = Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(emailUri);
        activity.startActivityForResult(intent, 103);
    }

    private void sendResult(int result) {
        try {
            final JSONObject json = new JSONObject();
            json.put("result", result);

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 103) {
            return;
        }

        // The raw result code is sent whatever its value.
        sendResult(resultCode);
    }

    public EmailComposer(MainActivity activity) {
        this.activity = activity;
    }

    public void compose(String to, String subject, String body, String callbackName) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.callbackName = callbackName;

        sendEmail();
    }
}
