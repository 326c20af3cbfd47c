/*
 * Part of the stand-in for the app's backend and Google's web services (see StubServer): plain
 * geometry on latitude/longitude (great-circle distance, bearing, straight routes) and Google's
 * encoded polyline format.
 */
package server;

import java.util.ArrayList;
import java.util.List;

final class Geo {
    private Geo() {
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial heading from the first point to the second, 0..360 degrees clockwise from north. */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Seconds needed for a distance at the assumed speed (at least one second when moving). */
    static long seconds(double km, double speedKmh) {
        return km <= 0 ? 0 : Math.max(1, Math.round(km / speedKmh * 3600));
    }

    /** A straight route as points about every 200 m (2 to 51 points). */
    static List<double[]> straightRoute(double lat1, double lng1, double lat2, double lng2) {
        int parts = (int) Math.max(1, Math.min(50, Math.ceil(km(lat1, lng1, lat2, lng2) / 0.2)));
        List<double[]> points = new ArrayList<>();
        for (int k = 0; k <= parts; k++) {
            double t = (double) k / parts;
            points.add(new double[] {lat1 + (lat2 - lat1) * t, lng1 + (lng2 - lng1) * t});
        }
        return points;
    }

    /** Google's encoded polyline of the points. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** "lat,lng" as two numbers, or null when the text is not a coordinate pair. */
    static double[] parsePair(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String kmText(double km) {
        return String.format(java.util.Locale.US, "%.1f km", km);
    }

    static String minutesText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes + (minutes == 1 ? " min" : " mins");
    }
}
