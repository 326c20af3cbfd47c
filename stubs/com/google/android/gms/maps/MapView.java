// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.MapView
// (play-services-maps is not on the build): a plain FrameLayout that owns one GoogleMap stand-in.
// getMapAsync posts onMapReady to the main looper once onCreate has been called (callbacks asked
// for earlier wait for it); the other lifecycle methods have nothing to do here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (created) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        map.release();
    }

    /** Stand-in helper (not in the real API): the map this view shows, for tests. */
    public GoogleMap stubGoogleMap() {
        return map;
    }
}
