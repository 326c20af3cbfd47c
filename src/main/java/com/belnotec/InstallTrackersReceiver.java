/*
 * Saves the "referrer" extra of a received broadcast into UserSession, and does nothing when the
 * intent has no extras or no referrer.
 */
package com.belnotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppLogger;
import app.util.UserSession;

public class InstallTrackersReceiver extends BroadcastReceiver {

    /**
     * Both fields are reassigned on every onReceive call.
     */
    Bundle extras = null;
    UserSession preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        extras = intent.getExtras();
        preferences = UserSession.getInstance(context);
        if(extras==null){
            return;
        }
        String referrerString = extras.getString("referrer");
        if (referrerString == null) {
            return;
        }
        preferences.putReferrer(referrerString);
        AppLogger.log("Install Referrer received", "referrer:" + referrerString);
    }

}
