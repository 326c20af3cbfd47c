/*
 * Map view that handles pinch zoom itself instead of leaving it to the map. Touch dispatch counts
 * fingers; with two or more down it switches the map's own zoom gestures off and sends events only
 * to a ScaleGestureDetector, which turns span changes into zoomBy steps at most every 50 ms.
 * Double tap is caught to zoom in one level. The detectors and map reference exist only after
 * getMapAsync's wrapped callback runs, so touches before that pass straight to the map.
 */
package com.belnotec.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public class CustomEventMapView extends MapView {
    private GoogleMap mapController;
    private ScaleGestureDetector scaleDetector;
    private int pointerCount=0;
    private long lastScaleTime=0;
    private float lastSpan = -1;
    private GestureDetector gestureDetector;
    /**
     * Created with the constructing thread's looper, so the delayed re-enable in resumeZoom runs
     * on that thread.
     */
    private Handler handler = new Handler();

    public CustomEventMapView(Context context, AttributeSet a) {
        super(context, a);
    }

    // turns the map's own zoom gestures off while a pinch is handled here
    private void pauseZoom() {
      // Dropping pending callbacks stops an earlier queued re-enable from turning map zoom back on
      // mid-pinch.
      handler.removeCallbacksAndMessages(null);
        if(mapController!=null && mapController.getUiSettings().isZoomGesturesEnabled())
            mapController.getUiSettings().setZoomGesturesEnabled(false);
    }
    // turns the map's own zoom gestures back on shortly after all fingers are up
    private void resumeZoom() {
        if(mapController!=null && !mapController.getUiSettings().isZoomGesturesEnabled()) {
            // The 50 ms delay lets the last finger-up events reach the map before its zoom
            // gestures come back.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapController.getUiSettings().setZoomGesturesEnabled(true);
                }
            }, 50);
        }
    }
    /**
     * Maps the span ratio onto zoom levels with log base 1.55: span 100 to 155 gives +1.0, 155 to
     * 100 gives -1.0, and 100 to 200 gives about +1.58.
     */
    private float computeZoomDelta(float currentSpan, float lastSpan) {
        double a = Math.log(currentSpan / lastSpan) / Math.log(1.55);
        return (float)a;
    }


    @Override
    public void getMapAsync(final OnMapReadyCallback listener) {
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // lastSpan of -1 marks the first scale event of a gesture, which only
                        // records the span as the baseline.
                        if (lastSpan < 0) {}
                        else {
                            // Events under 50 ms after the last applied zoom are skipped without
                            // updating lastSpan, so the next applied step covers the whole span
                            // change since then.
                            if (detector.getEventTime() - lastScaleTime < 50)
                                return false;
                            lastScaleTime = detector.getEventTime();
                            googleMap.animateCamera(CameraUpdateFactory.zoomBy(computeZoomDelta(detector.getCurrentSpan(), lastSpan)), 50, null);
                        }
                        lastSpan = detector.getCurrentSpan();
                        return false;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        lastSpan = -1;
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        lastSpan = -1;
                    }
                });
                gestureDetector= new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        // Map zoom gestures are paused so the map does not also zoom on the double
                        // tap; they come back at ACTION_UP. Zooming only on the second tap's down
                        // event keeps its move and up events from zooming again.
                        pauseZoom();
                        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                            googleMap.animateCamera(CameraUpdateFactory.zoomIn(),400, null);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return false;
                    }
                });
                mapController=googleMap;
                // The caller's listener is invoked only when fine or coarse location permission is
                // granted; otherwise the map is set up here but the listener is not called.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                    listener.onMapReady(googleMap);
                }
            }
        });
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event before pointer counting, including those later
        // routed only to the scale detector.
        if(gestureDetector!=null)
            gestureDetector.onTouchEvent(ev);

        // ACTION_DOWN resets the count to 1 and ACTION_UP to 0, so any drift from pointer events
        // is cleared per gesture.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                break;
            case MotionEvent.ACTION_UP:
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                break;
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                break;

        }
        // With exactly one finger neither branch runs, so map zoom stays as it was until all
        // fingers lift.
        if(pointerCount >1) {//pinch gesture
            pauseZoom();
        }else if(pointerCount<1){
            resumeZoom();
        }
        if(pointerCount>1) {
            // While two or more fingers are down the map receives no events, so only this view's
            // scale handling zooms.
            if (scaleDetector != null)//deliver only scale
                return scaleDetector.onTouchEvent(ev);
            else
                return super.dispatchTouchEvent(ev);
        }else
            return super.dispatchTouchEvent(ev);
    }
}
