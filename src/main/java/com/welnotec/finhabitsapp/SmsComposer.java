/*
 * Opens a messaging app addressed to a phone number with a prefilled body and reports the returned
 * result code to the page through a named JavaScript callback. compose stores the number, body and
 * callback name and launches at once under request code 102.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import app.webflow.JsCallbackSender;

import org.json.JSONObject;

public class SmsComposer implements PermissionResultListener, ActivityResultListener {

    private MainActivity activity;
    private String callbackName;
    private String phoneNumber;
    private String body;

    private void sendSms() {
        final Uri smsto = Uri.parse("smsto:" + phoneNumber);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, smsto);
        // The body goes in an extra rather than the URI, so only the phone number is part of the
        // smsto address.
        intent.putExtra("sms_body", body);
        intent.putExtra("exit_on_sent", true);
        activity.startActivityForResult(intent, 102);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 102) {
            return;
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("result", resultCode);

            Log.d("sending response", json.toString());

            final String url = JsCallbackSender.script(callbackName, json);

            activity.getWebView().evaluateJavascript(url, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant under request 103 relaunches the composer with the values stored by the last
        // compose call.
        if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSms();
            }
        }
    }

    public SmsComposer(MainActivity activity) {
        this.activity =activity;
    }

    public void compose(String phoneNumber, String body, String callbackName) {
        this.phoneNumber = phoneNumber;
        this.body = body;
        this.callbackName = callbackName;

        sendSms();
    }
}
