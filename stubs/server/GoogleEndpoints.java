/*
 * Part of the stand-in for Google's web services (see StubServer): Geocoding, Distance Matrix,
 * Directions and Places Autocomplete/Details, answered in Google's JSON shapes from the places and
 * cities data files. Distances are straight lines, durations come from an assumed speed, and a
 * route is a straight line of points between its two ends.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.d;
import static server.StubServer.obj;
import static server.StubServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class GoogleEndpoints {
    private GoogleEndpoints() {
    }

    static void register(StubServer server) {
        server.route("geocode/json", false, GoogleEndpoints::geocode);
        server.route("distancematrix/json", false, GoogleEndpoints::distanceMatrix);
        server.route("directions/json", false, GoogleEndpoints::directions);
        server.route("autocomplete/json", false, GoogleEndpoints::autocomplete);
        server.route("details/json", false, GoogleEndpoints::details);
    }

    /** A place of the data file with its city: name, address, coordinates and address parts. */
    static final class Spot {
        String placeId = "", name = "", street = "", postal = "", formatted;
        double lat, lng;
        JsonObject city;

        String cityName() {
            return s(city, "cityname");
        }

        String description() {
            return (name.isEmpty() ? "" : name + ", ") + formatted;
        }
    }

    private static Spot spot(Store store, JsonObject place) {
        Spot p = new Spot();
        p.placeId = s(place, "place_id");
        p.name = s(place, "name");
        p.street = s(place, "street");
        p.postal = s(place, "postal_code");
        p.lat = d(place, "lat", 0);
        p.lng = d(place, "lng", 0);
        p.city = store.cityFor(p.lat, p.lng);
        p.formatted = address(p.street, p.city, p.postal);
        return p;
    }

    private static String address(String street, JsonObject city, String postal) {
        StringBuilder text = new StringBuilder(street);
        if (city != null) {
            text.append(text.length() > 0 ? ", " : "").append(s(city, "cityname")).append(", ").append(s(city, "state"))
                    .append(postal.isEmpty() ? "" : " " + postal).append(", ").append(s(city, "countryname"));
        }
        return text.toString();
    }

    static List<Spot> spots(Store store) {
        List<Spot> all = new ArrayList<>();
        for (JsonObject place : Store.objects(store.places)) {
            all.add(spot(store, place));
        }
        return all;
    }

    /** The address of a point: the place there (within 300 m), else "Near <nearest place>". */
    static Spot reverse(Store store, double lat, double lng) {
        Spot nearest = null;
        for (Spot p : spots(store)) {
            if (nearest == null || Geo.km(lat, lng, p.lat, p.lng) < Geo.km(lat, lng, nearest.lat, nearest.lng)) {
                nearest = p;
            }
        }
        JsonObject city = store.cityFor(lat, lng);
        if (nearest == null || (city == null && Geo.km(lat, lng, nearest.lat, nearest.lng) > 50)) {
            return null;
        }
        Spot at = new Spot();
        at.lat = lat;
        at.lng = lng;
        at.city = city != null ? city : nearest.city;
        if (Geo.km(lat, lng, nearest.lat, nearest.lng) <= 0.3) {
            at.placeId = nearest.placeId;
            at.name = nearest.name;
            at.street = nearest.street;
            at.postal = nearest.postal;
        } else {
            at.street = "Near " + nearest.name;
        }
        at.formatted = address(at.street, at.city, at.postal);
        return at;
    }

    /** Places whose name or address holds the text (or every word of it), nearest first. */
    static List<Spot> search(Store store, String text, double[] near) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        List<Spot> found = new ArrayList<>();
        if (wanted.isEmpty()) {
            return found;
        }
        for (Spot p : spots(store)) {
            String hay = p.description().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : wanted.split("[\\s,]+")) {
                all &= word.isEmpty() || hay.contains(word);
            }
            if (all || hay.contains(wanted) || (!p.name.isEmpty() && wanted.contains(p.name.toLowerCase(Locale.ROOT)))) {
                found.add(p);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(p -> Geo.km(near[0], near[1], p.lat, p.lng)));
        }
        return found;
    }

    /** A coordinate pair, a place or a served city as a spot; null when nothing matches. */
    static Spot resolve(Store store, String text) {
        double[] pair = Geo.parsePair(text);
        if (pair != null) {
            return reverse(store, pair[0], pair[1]);
        }
        List<Spot> found = search(store, text, null);
        if (!found.isEmpty()) {
            return found.get(0);
        }
        for (JsonObject city : Store.objects(store.cities)) {
            if (text.toLowerCase(Locale.ROOT).contains(s(city, "cityname").toLowerCase(Locale.ROOT))) {
                Spot c = new Spot();
                c.city = city;
                c.lat = Store.lat(city, "center");
                c.lng = Store.lng(city, "center");
                c.formatted = address("", city, "");
                return c;
            }
        }
        return null;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        return obj("long_name", longName, "short_name", shortName, "types", arr((Object[]) types));
    }

    private static JsonObject location(double lat, double lng) {
        return obj("lat", lat, "lng", lng);
    }

    static JsonObject geocodeResult(Spot p) {
        JsonArray parts = new JsonArray();
        if (!p.street.isEmpty()) {
            parts.add(component(p.street, p.street, "route"));
        }
        if (p.city != null) {
            parts.add(component(s(p.city, "cityname"), s(p.city, "cityname"), "locality", "political"));
            parts.add(component(s(p.city, "district"), s(p.city, "district"), "administrative_area_level_2", "political"));
            parts.add(component(s(p.city, "state"), s(p.city, "state"), "administrative_area_level_1", "political"));
            parts.add(component(s(p.city, "countryname"), s(p.city, "country_code"), "country", "political"));
        }
        if (!p.postal.isEmpty()) {
            parts.add(component(p.postal, p.postal, "postal_code"));
        }
        // The location_type is always APPROXIMATE here, whereas Google also reports ROOFTOP,
        // RANGE_INTERPOLATED or GEOMETRIC_CENTER depending on the match.
        return obj("place_id", p.placeId, "formatted_address", p.formatted, "address_components", parts,
                "geometry", obj("location", location(p.lat, p.lng), "location_type", "APPROXIMATE"),
                "types", arr(p.name.isEmpty() ? "street_address" : "establishment"));
    }

    /**
     * A request with neither latlng nor address is not refused with INVALID_REQUEST as Google
     * does, and a reverse lookup gives at most one result here, where Google usually lists
     * several.
     */
    static JsonObject geocode(StubServer.Call c) {
        String query = !c.str("latlng").isEmpty() ? c.str("latlng") : c.str("address");
        Spot p = resolve(c.store, query);
        if (p == null) {
            return obj("status", "ZERO_RESULTS", "results", arr());
        }
        return obj("status", "OK", "results", arr(geocodeResult(p)));
    }

    /**
     * The text is always in kilometres because no units parameter is read, whereas Google reports
     * miles for units=imperial.
     */
    private static JsonObject distanceValue(double km) {
        return obj("value", Math.round(km * 1000), "text", Geo.kmText(km));
    }

    /**
     * The text counts only minutes, so 7200 seconds reads "120 mins" where Google writes "2
     * hours"; Google moves to hours and days for long durations.
     */
    private static JsonObject durationValue(long seconds) {
        return obj("value", seconds, "text", Geo.minutesText(seconds));
    }

    static JsonObject distanceMatrix(StubServer.Call c) {
        double speed = d(c.store.settings, "assumed_speed_kmh", 30);
        List<Spot> origins = new ArrayList<>(), destinations = new ArrayList<>();
        JsonArray originNames = new JsonArray(), destinationNames = new JsonArray();
        for (String text : c.str("origins").split("\\|")) {
            Spot p = resolve(c.store, text);
            origins.add(p);
            originNames.add(p == null ? text : p.formatted);
        }
        for (String text : c.str("destinations").split("\\|")) {
            Spot p = resolve(c.store, text);
            destinations.add(p);
            destinationNames.add(p == null ? text : p.formatted);
        }
        JsonArray rows = new JsonArray();
        for (Spot from : origins) {
            JsonArray elements = new JsonArray();
            for (Spot to : destinations) {
                if (from == null || to == null) {
                    elements.add(obj("status", "NOT_FOUND"));
                    continue;
                }
                double km = Geo.km(from.lat, from.lng, to.lat, to.lng);
                long seconds = Geo.seconds(km, speed);
                JsonObject element = obj("status", "OK", "distance", distanceValue(km), "duration", durationValue(seconds));
                if (!c.str("departure_time").isEmpty()) {
                    // The traffic duration copies the plain duration, while Google predicts it
                    // from traffic at the departure time.
                    element.add("duration_in_traffic", durationValue(seconds));
                }
                elements.add(element);
            }
            rows.add(obj("elements", elements));
        }
        return obj("status", "OK", "origin_addresses", originNames, "destination_addresses", destinationNames, "rows", rows);
    }

    static JsonObject directions(StubServer.Call c) {
        Spot from = resolve(c.store, c.str("origin")), to = resolve(c.store, c.str("destination"));
        if (from == null || to == null) {
            return obj("status", "NOT_FOUND", "routes", arr());
        }
        double speed = d(c.store.settings, "assumed_speed_kmh", 30);
        List<double[]> points = Geo.straightRoute(from.lat, from.lng, to.lat, to.lng);
        JsonArray steps = new JsonArray();
        int perStep = Math.max(1, (points.size() - 1 + 4) / 5);
        for (int start = 0; start < points.size() - 1; start += perStep) {
            List<double[]> part = points.subList(start, Math.min(points.size(), start + perStep + 1));
            double[] a = part.get(0), b = part.get(part.size() - 1);
            double km = Geo.km(a[0], a[1], b[0], b[1]);
            String[] compass = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
            String heading = compass[(int) Math.round(Geo.bearing(a[0], a[1], b[0], b[1]) / 45) % 8];
            // The mode parameter is not read, so every step is DRIVING, whereas Google honours
            // walking, bicycling and transit.
            steps.add(obj("distance", distanceValue(km), "duration", durationValue(Geo.seconds(km, speed)),
                    "start_location", location(a[0], a[1]), "end_location", location(b[0], b[1]),
                    "polyline", obj("points", Geo.encode(part)), "html_instructions", "Head <b>" + heading + "</b>",
                    "travel_mode", "DRIVING"));
        }
        double km = Geo.km(from.lat, from.lng, to.lat, to.lng);
        JsonObject leg = obj("distance", distanceValue(km), "duration", durationValue(Geo.seconds(km, speed)),
                "start_address", from.formatted, "end_address", to.formatted,
                "start_location", location(from.lat, from.lng), "end_location", location(to.lat, to.lng), "steps", steps);
        JsonObject bounds = obj("northeast", location(Math.max(from.lat, to.lat), Math.max(from.lng, to.lng)),
                "southwest", location(Math.min(from.lat, to.lat), Math.min(from.lng, to.lng)));
        // The summary is the origin's city name rather than Google's main-road description, and
        // geocoded_waypoints stays empty, where Google gives one entry per waypoint with its
        // geocoder status.
        JsonObject route = obj("summary", from.cityName(), "bounds", bounds, "legs", arr(leg),
                "overview_polyline", obj("points", Geo.encode(points)), "warnings", arr(), "waypoint_order", arr());
        return obj("status", "OK", "geocoded_waypoints", arr(), "routes", arr(route));
    }

    static JsonObject autocomplete(StubServer.Call c) {
        String input = c.str("input");
        JsonArray predictions = new JsonArray();
        for (Spot p : search(c.store, input, Geo.parsePair(c.str("location")))) {
            if (predictions.size() == 5) {
                break;
            }
            int at = p.description().toLowerCase(Locale.ROOT).indexOf(input.trim().toLowerCase(Locale.ROOT));
            predictions.add(obj("place_id", p.placeId, "description", p.description(),
                    "structured_formatting", obj("main_text", p.name, "secondary_text", p.formatted),
                    "matched_substrings", at < 0 ? arr() : arr(obj("offset", at, "length", input.trim().length())),
                    "types", arr("establishment")));
        }
        return obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    static JsonObject details(StubServer.Call c) {
        for (Spot p : spots(c.store)) {
            if (p.placeId.equals(c.str("place_id"))) {
                JsonObject result = geocodeResult(p);
                result.addProperty("name", p.name);
                return obj("status", "OK", "result", result);
            }
        }
        return obj("status", "NOT_FOUND");
    }
}
