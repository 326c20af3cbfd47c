/*
 * Relays network-change and location-provider-change broadcasts to one static listener, each time
 * passing the current state as computed by AppUtils.
 */
package com.belnotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import app.util.AppUtils;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * A static field, so only the last listener assigned receives events. While it is null, each
     * broadcast is dropped.
     */
    public static ConnectivityListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only these two actions are handled; any other action is ignored.
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:

                if (listener != null) {
                    listener.onConnectivityChanged(AppUtils.isInternetAvailable(context));
                }

                break;

            case LocationManager.PROVIDERS_CHANGED_ACTION:

                if (listener != null) {
                    listener.onLocationStateChanged(AppUtils.isLocationEnabled(context));
                }

                break;
        }

    }

    public interface ConnectivityListener {
        void onLocationStateChanged(boolean connected);
        void onConnectivityChanged(boolean isOnline);
    }
}
