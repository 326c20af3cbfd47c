/*
 * Tracks the device location with the platform LocationManager and relays it to one
 * LocationCallback. connect() marks the helper connected, loads the newest last-known fix and
 * posts onConnected to the main thread. startLocationUpdates() connects first, then registers this
 * object with each enabled provider, and their fixes land in onLocationChanged. The connected and
 * updating flags stop repeated calls from posting or registering again.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * The device's location, on the platform LocationManager. connect() reports onConnected once
 * (posted to the main thread); startLocationUpdates() connects first if needed and then sends
 * every fix to onLocationChanged.
 */
public class LocationHelper implements LocationListener {

    public interface LocationCallback {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);

        void onConnectionFailed(ConnectionResult connectionResult);

        void onLocationChanged(Location location);
    }

    public interface SettingsFailureListener {
        void onFailure();
    }

    /**
     * Minimum time between fixes per provider. The minimum distance passed with it is 0, so only
     * time limits updates.
     */
    private static final long UPDATE_INTERVAL_MS = 5000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationCallback callback;
    private Location lastLocation;
    private boolean connected;
    private boolean updating;

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void connect(LocationCallback callback) {
        setLocationCallback(callback);
        connect();
    }

    /** Reports onConnected once per connection; calling it again while connected does nothing. */
    public void connect() {
        if (connected) {
            return;
        }
        // Set before posting, so a second connect() returns early. The Runnable checks it again,
        // so a disconnect() before the post runs cancels onConnected.
        connected = true;
        requestLocation();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && callback != null) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        stopLocationUpdates();
        connected = false;
    }

    public void startLocationUpdates() {
        connect();
        if (updating) {
            return;
        }
        try {
            for (String provider : enabledProviders()) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper());
                // Set inside the loop, so with no enabled provider it stays false and a later call
                // tries again. A SecurityException, raised without location permission, is only
                // logged.
                updating = true;
            }
        } catch (SecurityException e) {
            AppLogger.logException("LocationHelper", e);
        }
    }

    public void stopLocationUpdates() {
        if (updating) {
            // removeUpdates drops this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
            updating = false;
        }
    }

    /** Refreshes the last known location from the enabled providers. */
    public void requestLocation() {
        try {
            for (String provider : enabledProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by time. For example, a stored fix at 2000 ms and providers
                // at 1000 and 3000 ms leave the 3000 one. Ties go to the provider read later.
                if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            AppLogger.logException("LocationHelper", e);
        }
    }

    public Location getLastLocation() {
        // Refreshes first, so the result is the newest of the stored and last-known fixes, or null
        // if none exists.
        requestLocation();
        return lastLocation;
    }

    /** Hands the last known location (possibly null) to the listener on the main thread. */
    public void getLastLocation(Activity activity, final OnSuccessListener<Location> listener) {
        // Read now, on the caller's thread. The listener gets this value even if a newer fix
        // arrives before the post runs.
        final Location location = getLastLocation();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(location);
            }
        });
    }

    /**
     * Succeeds when a location provider is on. Otherwise the location settings screen is opened
     * with requestCode and the failure listener is told.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void checkLocationSettings(Activity activity, int requestCode, OnSuccessListener successListener, SettingsFailureListener failureListener) {
        if (AppUtils.isLocationEnabled(activity)) {
            successListener.onSuccess(null);
        } else {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            // The failure listener is told right after the settings screen is launched, not when
            // that screen returns a result.
            failureListener.onFailure();
        }
    }

    private List<String> enabledProviders() {
        // true limits the list to enabled providers. An empty list leaves the loops above doing
        // nothing.
        return locationManager.getProviders(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before forwarding, so getLastLocation() sees the fix the callback just got.
        lastLocation = location;
        if (callback != null) {
            callback.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
