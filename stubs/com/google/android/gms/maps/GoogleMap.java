// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.GoogleMap
// (play-services-maps is not on the build). It draws nothing: it holds what the code sets
// (markers, polylines, camera, padding, map type, style, switches, listeners) and calls the
// callbacks on the main looper as the map would. A camera animation ends after its duration
// (on the main looper's clock); one that is replaced or cut short by a move is cancelled where
// it then stood.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private Animation animation;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoom = MAX_ZOOM;
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    /** Made by MapView, whose size the map takes. */
    GoogleMap(View view) {
        this.view = view;
    }

    int mapWidth() {
        return view.getWidth();
    }

    int mapHeight() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (animation == null && camera.zoom > maxZoom) {
            camera = CameraPosition.builder(camera).zoom(maxZoom).build();
        }
    }

    /** Needs a granted location permission, else throws SecurityException. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    /** Returns false, keeping the old style, when the JSON is not an array of style rules. */
    public final boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.stubJson());
                for (int i = 0; i < rules.length(); i++) {
                    rules.getJSONObject(i);
                }
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        this.style = style;
        return true;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Where the camera is now; part way along while an animation runs. */
    public final CameraPosition getCameraPosition() {
        return animation != null ? animation.now() : camera;
    }

    public final Projection getProjection() {
        return new Projection(getCameraPosition(), this);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public final void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition target = clamp(update.move.from(getCameraPosition(), this));
        cancelAnimation();
        camera = target;
        postCameraIdle();
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        CameraPosition start = getCameraPosition();
        CameraPosition target = clamp(update.move.from(start, this));
        cancelAnimation();
        final Animation started = new Animation(start, target, durationMs, callback);
        animation = started;
        handler.postDelayed(started, durationMs);
    }

    private void cancelAnimation() {
        Animation cancelled = animation;
        if (cancelled != null) {
            camera = cancelled.now();
            animation = null;
            handler.removeCallbacks(cancelled);
            if (cancelled.callback != null) {
                cancelled.callback.onCancel();
            }
        }
    }

    private void postCameraIdle() {
        handler.post(() -> {
            if (animation == null && cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, position.zoom));
        return zoom == position.zoom ? position : CameraPosition.builder(position).zoom(zoom).build();
    }

    /** Called by MapView.onDestroy: drops pending callbacks and stops any animation silently. */
    void release() {
        if (animation != null) {
            camera = animation.now();
            animation = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /** Stand-in helper (not in the real API): the markers now on the map, oldest first. */
    public List<Marker> stubMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in helper (not in the real API): the polylines now on the map, oldest first. */
    public List<Polyline> stubPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * Stand-in helper (not in the real API): a tap on a marker of this map. The click listener
     * gets it first; if it does not consume the tap, the camera moves to the marker as the map's
     * default does. Returns whether the listener consumed it.
     */
    public boolean stubClickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(getCameraPosition()).target(marker.getPosition()).build()));
        return false;
    }

    @Override
    public String toString() {
        return "GoogleMap{camera=" + getCameraPosition() + ", markers=" + markers.size() + ", polylines="
                + polylines.size() + ", mapType=" + mapType + ", maxZoom=" + maxZoom + ", myLocation="
                + myLocationEnabled + ", styled=" + (style != null) + ", padding=[" + paddingLeft + ","
                + paddingTop + "," + paddingRight + "," + paddingBottom + "], " + uiSettings + "}";
    }

    /** A running camera animation; run() is its end. */
    private final class Animation implements Runnable {
        final CameraPosition from;
        final CameraPosition to;
        final long startMs = SystemClock.uptimeMillis();
        final int durationMs;
        final CancelableCallback callback;

        Animation(CameraPosition from, CameraPosition to, int durationMs, CancelableCallback callback) {
            this.from = from;
            this.to = to;
            this.durationMs = durationMs;
            this.callback = callback;
        }

        /** Linear in latitude, longitude (the short way), zoom and bearing (the short way). */
        CameraPosition now() {
            float t = Math.max(0f, Math.min(1f, (SystemClock.uptimeMillis() - startMs) / (float) durationMs));
            double dLng = to.target.longitude - from.target.longitude;
            if (dLng > 180) {
                dLng -= 360;
            } else if (dLng < -180) {
                dLng += 360;
            }
            float dBearing = to.bearing - from.bearing;
            if (dBearing > 180) {
                dBearing -= 360;
            } else if (dBearing < -180) {
                dBearing += 360;
            }
            return new CameraPosition.Builder()
                    .target(new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * t,
                            from.target.longitude + dLng * t))
                    .zoom(from.zoom + (to.zoom - from.zoom) * t)
                    .bearing(from.bearing + dBearing * t)
                    .build();
        }

        @Override
        public void run() {
            if (animation != this) {
                return;
            }
            animation = null;
            camera = to;
            if (callback != null) {
                callback.onFinish();
            }
            postCameraIdle();
        }
    }
}
