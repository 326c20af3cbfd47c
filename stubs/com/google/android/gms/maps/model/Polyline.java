// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.model.Polyline
// (play-services-maps is not on the build): a line on a GoogleMap. It keeps a copy of the
// options' points, so later changes to the options do not reach it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> onRemove;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean removed;

    /** Stand-in: made by GoogleMap.addPolyline, which passes how to take it off the map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }

    /** A copy of the line's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + points.size() + ", color=#" + Integer.toHexString(color)
                + ", width=" + width + (removed ? ", removed" : "") + "}";
    }
}
