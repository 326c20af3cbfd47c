// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.model.Marker
// (play-services-maps is not on the build): a marker on a GoogleMap, holding what was set on it.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> onRemove;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private float rotation;
    private float zIndex;
    private float anchorU;
    private float anchorV;
    private boolean removed;

    /** Stand-in: made by GoogleMap.addMarker, which passes how to take it off the map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.onRemove = onRemove;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("a marker needs a non-null position");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", rotation=" + rotation
                + ", zIndex=" + zIndex + ", anchor=(" + anchorU + "," + anchorV + ")"
                + (icon != null ? ", icon" : "") + (removed ? ", removed" : "") + "}";
    }
}
