/*
 * Fetches a driving route and hands it to a DirectionsListener as a styled line plus its points.
 * getDirections builds a Directions request URL and sends it through HttpRequest with this object
 * as the ResponseListener. onResponse takes the first route's overview_polyline string and passes
 * it to ParserTask. ParserTask runs decode on a worker thread, then on the main thread builds the
 * red route line and calls onRouteReady. A failed request, a reply with no routes, or unreadable
 * JSON ends without calling the listener.
 */
package app.directions;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.belnotec.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.network.HttpRequest;
import app.network.ResponseListener;
import app.util.AppLogger;
import app.util.UserSession;

/**
 * Fetches a driving route from the Directions web service (or decodes an encoded polyline the
 * server already holds) and hands the listener the route line and its points.
 */
public class DirectionsHelper implements ResponseListener {

    /**
     * Called at most once per request, on the main thread from onPostExecute; the list passed is
     * the same one whose points were added to the line.
     */
    public interface DirectionsListener {
        void onRouteReady(PolylineOptions polylineOptions, ArrayList<LatLng> points);
    }

    /**
     * The request code given to HttpRequest; onResponse handles every reply the same way whatever
     * its code.
     */
    private static final int DIRECTIONS = 48;

    private final Context context;
    private final DirectionsListener listener;

    public DirectionsHelper(Context context, DirectionsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void getDirections(LatLng origin, LatLng destination, String apiKey) {
        // Coordinates go in as Java's default double text, for example "48.85,2.35", with the key
        // appended last.
        String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude + "&key=" + apiKey;
        new HttpRequest(context, url, null, DIRECTIONS, this, "GET");
    }

    /** The route is fetched only when the user's route setting is on. */
    public void getDirections(LatLng origin, LatLng destination, boolean routeEnabled) {
        // When false, nothing is sent and the listener is never called.
        if (routeEnabled) {
            getDirections(origin, destination, UserSession.getInstance(context).getGoogleApiKey());
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // HttpRequest gives null when the request failed, so there is nothing to parse.
        if (response == null) {
            return;
        }
        try {
            JSONArray routes = new JSONObject(response).getJSONArray("routes");
            // Only the first route is used; an empty routes array ends silently, and a reply
            // without "routes" throws and is logged below.
            if (routes.length() > 0) {
                new ParserTask().execute(routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points"));
            }
        } catch (JSONException e) {
            AppLogger.logException("DirectionsHelper", e);
        }
    }

    /** Decodes an encoded polyline off the main thread and reports the styled route. */
    public class ParserTask extends AsyncTask<String, Void, ArrayList<LatLng>> {
        @Override
        protected ArrayList<LatLng> doInBackground(String... encoded) {
            // Only the first string passed to execute is decoded.
            return decode(encoded[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> points) {
            PolylineOptions options = new PolylineOptions()
                    .color(ContextCompat.getColor(context, R.color.color_app_red_path)).width(10f);
            for (LatLng point : points) {
                options.add(point);
            }
            // The same list object goes to the listener that fed the line.
            listener.onRouteReady(options, points);
        }
    }

    /** The Encoded Polyline Algorithm Format. */
    static ArrayList<LatLng> decode(String encoded) {
        // Each point is two variable-length numbers, the latitude change and then the longitude
        // change, in units of 1e-5 degrees. For example "AA" gives one point at (0.00001,
        // 0.00001).
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character minus 63 carries 5 data bits, low chunk first; a value of
                    // 0x20 or more means another chunk follows. A string that stops mid-number
                    // throws StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit is the sign: result 2 gives 1, and result 3 gives ~1, which is
                // -2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // The changes add onto the previous point's totals, which start at 0 before the first
            // point.
            lat += delta[0];
            lng += delta[1];
            // Integer totals become degrees, so 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
