// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.Projection
// (play-services-maps is not on the build): a snapshot of the map's camera and size that turns
// coordinates into map-view pixels. Web Mercator, 256 dp per tile at zoom 0, no tilt.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final double centerX;
    private final double centerY;
    private final double worldSize;

    Projection(CameraPosition camera, GoogleMap map) {
        this.camera = camera;
        int width = map.mapWidth();
        int height = map.mapHeight();
        centerX = map.paddingLeft + (width - map.paddingLeft - map.paddingRight) / 2.0;
        centerY = map.paddingTop + (height - map.paddingTop - map.paddingBottom) / 2.0;
        worldSize = TILE_SIZE * map.density() * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        // Take the shorter way round the world.
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = y(location.latitude) - y(camera.target.latitude);
        double px = dx * worldSize;
        double py = dy * worldSize;
        // The camera faces `bearing` degrees clockwise from north, so the world turns the other way.
        double b = Math.toRadians(camera.bearing);
        double rx = px * Math.cos(b) + py * Math.sin(b);
        double ry = -px * Math.sin(b) + py * Math.cos(b);
        return new Point((int) Math.round(centerX + rx), (int) Math.round(centerY + ry));
    }

    /** Longitude to a world fraction in [0, 1), west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to a world fraction in [0, 1], north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
