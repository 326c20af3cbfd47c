// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.CameraUpdateFactory
// (play-services-maps is not on the build).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate((current, map) -> camera);
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((current, map) ->
                CameraPosition.builder(current).zoom(current.zoom + amount).build());
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    /**
     * Shows the whole of the bounds, centred, at the greatest zoom that leaves {@code padding}
     * pixels free on each side of the map's padded area; bearing goes back to 0. Throws
     * IllegalStateException when applied to a map that has not been laid out or leaves no room.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, map) -> {
            int width = map.mapWidth();
            int height = map.mapHeight();
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size is 0: the map view has not been laid out yet.");
            }
            int roomX = width - map.paddingLeft - map.paddingRight - 2 * padding;
            int roomY = height - map.paddingTop - map.paddingBottom - 2 * padding;
            if (roomX <= 0 || roomY <= 0) {
                throw new IllegalStateException("The padding leaves no room on a " + width + "x" + height
                        + " map for the bounds.");
            }
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double top = Projection.y(bounds.northeast.latitude);
            double bottom = Projection.y(bounds.southwest.latitude);
            double tile = Projection.TILE_SIZE * map.density();
            double zoomX = east > west ? log2(roomX / ((east - west) * tile)) : Double.POSITIVE_INFINITY;
            double zoomY = bottom > top ? log2(roomY / ((bottom - top) * tile)) : Double.POSITIVE_INFINITY;
            double zoom = Math.min(zoomX, zoomY);
            LatLng center = new LatLng(Projection.latitude((top + bottom) / 2.0),
                    Projection.longitude((west + east) / 2.0));
            return new CameraPosition.Builder()
                    .target(center)
                    .zoom((float) Math.min(zoom, Float.MAX_VALUE))
                    .bearing(0f)
                    .build();
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
