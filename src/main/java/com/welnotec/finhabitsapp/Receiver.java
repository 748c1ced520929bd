/*
 * Takes the install referrer from a broadcast, stores it in default shared preferences under
 * "referrer" for MainActivity.getStartUrl to append to the sign-in URL, and then passes the same
 * intent on to the analytics campaign receiver.
 */
package com.welnotec.finhabitsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class Receiver extends BroadcastReceiver {
    public Receiver(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String referrer = extras.getString("referrer");
            if (referrer != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("referrer", referrer);
                // commit writes synchronously, so the value is stored before the intent is
                // forwarded.
                editor.commit();
                Log.d("Referrer", referrer);
            }
        }
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
