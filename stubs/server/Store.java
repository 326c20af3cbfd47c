/*
 * Part of the stand-in for the app's backend (see StubServer): the in-memory state of one server
 * instance (users, trips, drivers' positions, per-user lists, sent messages, uploaded files) and
 * the data files it starts from.
 */
package server;

import static server.StubServer.arr;
import static server.StubServer.d;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.round2;
import static server.StubServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    final JsonObject settings;
    final JsonArray countries, cities, places, promoCodes, referralCodes, plates;
    /** Drivers by id; "location", "bearing" and "x_trip" (the trip they serve) change at run time. */
    final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Trips by id. Keys starting with "x_" are internal and never sent. */
    final Map<String, JsonObject> trips = new LinkedHashMap<>();
    final Map<String, JsonObject> parkings = new LinkedHashMap<>();
    /** What the server would have sent by SMS or e-mail. */
    final List<JsonObject> outbox = new ArrayList<>();
    /** Uploaded pictures by path, served back on GET. */
    final Map<String, byte[]> files = new HashMap<>();
    /** The data folder. */
    private final Path dir;
    private final Map<String, List<JsonObject>> lists = new HashMap<>();
    private final long idBase = System.currentTimeMillis() / 1000;
    private long sequence;
    private int tripNumber = 1000;

    Store(Path dir) throws IOException {
        settings = read(dir, "settings.json").getAsJsonObject();
        countries = read(dir, "countries.json").getAsJsonArray();
        cities = read(dir, "cities.json").getAsJsonArray();
        places = read(dir, "places.json").getAsJsonArray();
        promoCodes = read(dir, "promo_codes.json").getAsJsonArray();
        referralCodes = read(dir, "referral_codes.json").getAsJsonArray();
        plates = read(dir, "number_plates.json").getAsJsonArray();
        for (JsonObject driver : objects(read(dir, "drivers.json").getAsJsonArray())) {
            drivers.put(s(driver, "_id"), driver.deepCopy());
        }
        this.dir = dir.normalize();
    }

    /**
     * What GET answers for a path: an uploaded picture, the terms page (terms.html) or a picture in
     * the data folder's images; null when there is none.
     */
    byte[] file(String path) throws IOException {
        if (files.containsKey(path)) {
            return files.get(path);
        }
        Path data = dir.resolve(path.equals("terms") ? "terms.html" : path).normalize();
        return (path.equals("terms") || path.startsWith("images/")) && data.startsWith(dir) && Files.isRegularFile(data)
                ? Files.readAllBytes(data) : null;
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    String newId() {
        return String.format("%08x%016x", idBase, ++sequence);
    }

    int nextTripNumber() {
        return ++tripNumber;
    }

    /** A per-user list ("cards", "fav_address", "contacts", "wallet_history", "documents"...). */
    List<JsonObject> list(String kind, String userId) {
        return lists.computeIfAbsent(kind + ":" + userId, k -> new ArrayList<>());
    }

    static JsonObject find(Collection<JsonObject> items, String key, String value) {
        for (JsonObject o : items) {
            if (!value.isEmpty() && s(o, key).equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    JsonObject userBy(String key, String value) {
        return find(users.values(), key, value);
    }

    /** A country by name, ISO code or calling code ("+91" or "91"); else the default country. */
    JsonObject country(String nameOrCode) {
        String wanted = nameOrCode.trim().replace("+", "");
        JsonObject fallback = null;
        for (JsonObject c : objects(countries)) {
            if (!wanted.isEmpty() && (s(c, "countryname").equalsIgnoreCase(wanted)
                    || s(c, "country_code").equalsIgnoreCase(wanted)
                    || s(c, "countryphonecode").replace("+", "").equals(wanted))) {
                return c;
            }
            if (fallback == null || StubServer.b(c, "is_default")) {
                fallback = c;
            }
        }
        return fallback;
    }

    JsonObject city(String id) {
        return find(objects(cities), "_id", id);
    }

    /** The city type (vehicle type with rates) with this id, or null. */
    JsonObject cityType(String typeId) {
        for (JsonObject city : objects(cities)) {
            JsonObject type = find(objects(city.getAsJsonArray("citytypes")), "_id", typeId);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    JsonObject cityOfType(String typeId) {
        for (JsonObject city : objects(cities)) {
            if (find(objects(city.getAsJsonArray("citytypes")), "_id", typeId) != null) {
                return city;
            }
        }
        return null;
    }

    /** The served city named so (any of the names), else the one whose area holds the point. */
    JsonObject cityFor(double lat, double lng, String... names) {
        for (JsonObject city : objects(cities)) {
            for (String name : names) {
                if (name != null && !name.trim().isEmpty() && s(city, "cityname").equalsIgnoreCase(name.trim())) {
                    return city;
                }
            }
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject city : objects(cities)) {
            JsonArray c = city.getAsJsonArray("center");
            double km = Geo.km(lat, lng, c.get(0).getAsDouble(), c.get(1).getAsDouble());
            if (km <= d(city, "radius_km", 30) && km < bestKm) {
                best = city;
                bestKm = km;
            }
        }
        return best;
    }

    /** The city detail block the app reads with every type list and trip status. */
    static JsonObject cityDetail(JsonObject city) {
        JsonObject detail = obj("_id", s(city, "_id"), "cityname", s(city, "cityname"),
                "countryname", s(city, "countryname"), "timezone", s(city, "timezone"), "unit", i(city, "unit"));
        for (String flag : new String[] {"is_payment_mode_card", "is_payment_mode_cash", "isPromoApplyForCard", "isPromoApplyForCash"}) {
            detail.addProperty(flag, i(city, flag));
        }
        detail.add("payment_gateway", city.get("payment_gateway").deepCopy());
        return detail;
    }

    static double lat(JsonObject o, String key) {
        return o.getAsJsonArray(key).get(0).getAsDouble();
    }

    static double lng(JsonObject o, String key) {
        return o.getAsJsonArray(key).get(1).getAsDouble();
    }

    boolean isFree(JsonObject driver) {
        return StubServer.b(driver, "is_active") && s(driver, "x_trip").isEmpty();
    }

    /**
     * Free drivers of a vehicle type within the search radius of a point, nearest first. An empty
     * group means any group.
     */
    List<JsonObject> freeDrivers(String typeId, double lat, double lng, String group, Collection<String> excluded) {
        double radius = d(settings, "provider_search_radius_km", 10);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject driver : drivers.values()) {
            if (isFree(driver) && s(driver, "service_type_id").equals(typeId)
                    && (group.isEmpty() || s(driver, "group").equalsIgnoreCase(group))
                    && !excluded.contains(s(driver, "_id"))
                    && Geo.km(lat, lng, lat(driver, "location"), lng(driver, "location")) <= radius) {
                found.add(driver);
            }
        }
        found.sort(Comparator.comparingDouble(x -> Geo.km(lat, lng, lat(x, "location"), lng(x, "location"))));
        return found;
    }

    /** Adds to (or, with a negative amount, takes from) the wallet and writes a history entry. */
    void changeWallet(JsonObject user, double amount, int commentId) {
        double before = d(user, "wallet", 0);
        double after = round2(before + amount);
        user.addProperty("wallet", after);
        String code = s(user, "wallet_currency_code");
        list("wallet_history", s(user, "_id")).add(0, obj("_id", newId(), "added_wallet", round2(Math.abs(amount)),
                "total_wallet_amount", after, "created_at", iso(System.currentTimeMillis()),
                "wallet_status", amount >= 0 ? 1 : 2, "from_amount", round2(Math.abs(amount)),
                "from_currency_code", code, "to_currency_code", code, "wallet_comment_id", commentId));
    }

    JsonObject defaultCard(String userId) {
        for (JsonObject card : list("cards", userId)) {
            if (i(card, "is_default") == 1) {
                return card;
            }
        }
        return null;
    }

    /** Records a message the server would have sent (channel "sms" or "email"). */
    void send(String channel, String to, String text) {
        outbox.add(obj("channel", channel, "to", to, "text", text, "created_at", iso(System.currentTimeMillis())));
    }

    /** Keeps a base64 picture as uploads/<name>.jpg and returns that path ("" when there is none). */
    String saveImage(String base64, String name) {
        String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        if (data.trim().isEmpty()) {
            return "";
        }
        try {
            String path = "uploads/" + name + ".jpg";
            files.put(path, java.util.Base64.getMimeDecoder().decode(data));
            return path;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static JsonArray copyOf(JsonArray a) {
        return a == null ? arr() : a.deepCopy();
    }
}
