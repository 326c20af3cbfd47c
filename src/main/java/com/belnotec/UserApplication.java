/*
 * Initializes Firebase when the app process starts and turns on Firebase's default data collection
 * before any activity runs.
 */
package com.belnotec;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class UserApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(Boolean.TRUE);
    }
}
