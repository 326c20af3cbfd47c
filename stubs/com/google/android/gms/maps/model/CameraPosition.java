// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.model.CameraPosition
// (play-services-maps is not on the build): where the camera looks (target, zoom, bearing).
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's CameraPosition, this stub has no tilt, its constructor is private so only
 * Builder.build() makes one, and it keeps Object's equals, so two positions with the same values
 * compare unequal.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    /** Degrees clockwise from north, in [0, 360). */
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float bearing) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
        float b = bearing % 360f;
        this.bearing = b < 0 ? b + 360f : b;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float bearing;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            bearing = previous.bearing;
        }

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
