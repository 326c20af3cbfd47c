/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): nothing
 * is collected or sent; the setting is only logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i("FirebaseCrashlytics", "crash collection " + (enabled ? "enabled" : "disabled")
                + "; this build records no crashes");
    }
}
