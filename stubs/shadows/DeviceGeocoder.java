// Stand-in for the device's geocoding service behind android.location.Geocoder (a host service
// these machines lack), as a Robolectric shadow registered in src/test/resources/robolectric.properties.
// It asks the Geocoding web service's JSON (latlng= for a position, address= for a name) at the
// address app.network.HttpRequest.resolve gives, that is the server replacement's geocode endpoint
// with its place data, on the calling thread, and turns each result into an Address.
package shadows;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.network.HttpRequest;

@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final String WEB_SERVICE = "https://maps.googleapis.com/maps/api/geocode/json?";
    private Locale locale;

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known place at the position, else the nearest one, as the address of the position. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return ask("latlng=" + latitude + "," + longitude, maxResults);
    }

    /** The places whose name or address matches the text. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return ask("address=" + URLEncoder.encode(locationName, StandardCharsets.UTF_8), maxResults);
    }

    private List<Address> ask(String query, int maxResults) throws IOException {
        String url = HttpRequest.resolve(WEB_SERVICE + query);
        List<Address> addresses = new ArrayList<>();
        try {
            JSONObject reply = new JSONObject(download(url));
            String status = reply.optString("status");
            if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                throw new IOException("geocoding service status " + status);
            }
            JSONArray results = reply.optJSONArray("results");
            for (int i = 0; results != null && i < results.length() && addresses.size() < maxResults; i++) {
                addresses.add(address(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException("geocoding service reply unreadable", e);
        }
        return addresses;
    }

    /** One line, the formatted address, and the parts the app reads from the address components. */
    private Address address(JSONObject result) throws JSONException {
        Address address = new Address(locale);
        address.setAddressLine(0, result.getString("formatted_address"));
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        address.setLatitude(location.getDouble("lat"));
        address.setLongitude(location.getDouble("lng"));
        JSONArray parts = result.optJSONArray("address_components");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String types = part.optJSONArray("types") == null ? "" : part.getJSONArray("types").toString();
            String name = part.optString("long_name");
            if (types.contains("\"locality\"")) {
                address.setLocality(name);
            } else if (types.contains("\"administrative_area_level_2\"")) {
                address.setSubAdminArea(name);
            } else if (types.contains("\"administrative_area_level_1\"")) {
                address.setAdminArea(name);
            } else if (types.contains("\"country\"")) {
                address.setCountryName(name);
                address.setCountryCode(part.optString("short_name"));
            }
        }
        return address;
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
