// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.model.MarkerOptions
// (play-services-maps is not on the build): what a new marker is made of.
package com.google.android.gms.maps.model;

/**
 * This stub holds only position, title, icon, rotation, z-index and anchor and is not Parcelable,
 * while the SDK's MarkerOptions also carries snippet, alpha, visibility, draggable and flat
 * settings.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private float zIndex;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("a marker needs a non-null position");
        }
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
