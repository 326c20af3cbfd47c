/*
 * Part of the stand-in for the app's backend (see StubServer): the booking map's data: the city's
 * vehicle types with rates, free drivers near the pickup, fare estimates, the wallet line and the
 * rider's favourite addresses.
 */
package server;

import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_NO_DRIVER_NEARBY;
import static server.StubServer.E_NO_SERVICE;
import static server.StubServer.arr;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.round2;
import static server.StubServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MapEndpoints {
    private MapEndpoints() {
    }

    static void register(StubServer server) {
        server.route("typelist_selectedcountrycity", true, MapEndpoints::typeList);
        server.route("getnearbyprovider", true, MapEndpoints::nearbyProviders);
        server.route("getfareestimate", true, MapEndpoints::fareEstimate);
        server.route("get_wallet_detail", true, c -> AccountEndpoints.merge(ok(), obj("wallet", round2(d(c.user, "wallet", 0)),
                "currency_sign", s(c.user, "currency_sign"), "wallet_currency_code", s(c.user, "wallet_currency_code"),
                "is_use_wallet", i(c.user, "is_use_wallet"))));
        server.route("get_fav_address", true, c -> AccountEndpoints.merge(ok(), obj("user_address", favourites(c))));
        server.route("add_fav_address", true, MapEndpoints::addFavourite);
        server.route("add_favourite_address", true, MapEndpoints::addFavourite);
        server.route("delete_fav_address", true, MapEndpoints::deleteFavourite);
    }

    static JsonObject typeList(StubServer.Call c) {
        JsonObject city = c.store.cityFor(c.num("latitude", 0), c.num("longitude", 0), c.str("city"), c.str("subAdminCity"));
        if (city == null) {
            return fail(E_NO_SERVICE);
        }
        return AccountEndpoints.merge(ok(), obj("server_time", iso(System.currentTimeMillis()), "currency", s(city, "currency"),
                "city_detail", Store.cityDetail(city), "citytypes", city.getAsJsonArray("citytypes").deepCopy(),
                "payment_gateway", c.store.settings.getAsJsonArray("payment_gateway").deepCopy()));
    }

    static JsonObject nearbyProviders(StubServer.Call c) {
        JsonObject type = c.store.cityType(c.str("service_type_id"));
        if (type == null) {
            return fail(E_NO_SERVICE);
        }
        double lat = c.num("latitude", 0), lng = c.num("longitude", 0);
        List<JsonObject> found = c.store.freeDrivers(c.str("service_type_id"), lat, lng, "", Collections.emptySet());
        if (found.isEmpty()) {
            return fail(E_NO_DRIVER_NEARBY);
        }
        double speed = d(c.store.settings, "assumed_speed_kmh", 30);
        JsonArray providers = new JsonArray();
        for (JsonObject driver : found) {
            double km = Geo.km(lat, lng, Store.lat(driver, "location"), Store.lng(driver, "location"));
            providers.add(obj("_id", s(driver, "_id"), "first_name", s(driver, "first_name"), "last_name", s(driver, "last_name"),
                    "providerLocation", driver.get("location").deepCopy(), "bearing", d(driver, "bearing", 0),
                    "admintypeid", s(type.getAsJsonObject("type_details"), "_id"), "service_type_id", s(driver, "service_type_id"),
                    "distance", round2(km), "eta_minutes", Math.max(1, Math.round(Geo.seconds(km, speed) / 60.0))));
        }
        return AccountEndpoints.merge(ok(), obj("providers", providers));
    }

    /** The type ids asked for: a JSON array, a text holding one, or a single id. */
    static JsonArray typeIds(JsonObject body) {
        JsonElement e = body.get("service_type_id");
        if (e != null && e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        String text = s(body, "service_type_id");
        return text.startsWith("[") ? JsonParser.parseString(text).getAsJsonArray() : arr(text);
    }

    static JsonObject fareEstimate(StubServer.Call c) {
        double pickupLat = c.num("pickup_latitude", 0), pickupLng = c.num("pickup_longitude", 0);
        double km = c.num("distance", -1) / 1000.0;
        if (km < 0) {
            km = Geo.km(pickupLat, pickupLng, c.num("destination_latitude", pickupLat), c.num("destination_longitude", pickupLng));
        }
        double seconds = c.num("time", -1);
        if (seconds < 0) {
            seconds = Geo.seconds(km, d(c.store.settings, "assumed_speed_kmh", 30));
        }
        JsonArray response = new JsonArray();
        for (JsonElement id : typeIds(c.body)) {
            JsonObject type = c.store.cityType(id.getAsString());
            JsonObject city = c.store.cityOfType(id.getAsString());
            if (type == null) {
                continue;
            }
            JsonObject fare = TripEndpoints.fare(type, km, seconds / 60.0, 0, c.flag("is_surge_hours"), 0);
            double unitDistance = i(city, "unit") == 0 ? km * 0.621371 : km;
            response.add(obj("service_type_id", id.getAsString(), "trip_type", 0,
                    "estimated_fare", d(fare, "total_after_tax_fees", 0), "distance", round2(unitDistance),
                    "time", (int) Math.round(seconds / 60.0), "is_min_fare_used", i(fare, "is_min_fare_used"),
                    "base_price", d(type, "base_price", 0), "price_per_unit_distance", d(type, "price_per_unit_distance", 0),
                    "price_per_unit_time", d(type, "price_for_total_time", 0), "currency", s(city, "currency")));
        }
        if (response.size() == 0) {
            return fail(E_NO_SERVICE);
        }
        return AccountEndpoints.merge(ok(), obj("response", response));
    }

    static JsonArray favourites(StubServer.Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject address : c.store.list("fav_address", c.userId())) {
            out.add(address.deepCopy());
        }
        return out;
    }

    static JsonObject addFavourite(StubServer.Call c) {
        double lat = c.num("latitude", Double.NaN), lng = c.num("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng) || c.str("address").isEmpty()) {
            return fail(E_MISSING);
        }
        String category = c.str("category_type").isEmpty() ? "Other" : c.str("category_type");
        List<JsonObject> list = c.store.list("fav_address", c.userId());
        if (category.equalsIgnoreCase("home") || category.equalsIgnoreCase("work")) {
            list.removeIf(a -> s(a, "category_type").equalsIgnoreCase(category));
        }
        list.add(obj("_id", c.store.newId(), "address", c.str("address"), "lat_lng", arr(lat, lng),
                "category_type", category, "category_name", c.str("category_name").isEmpty() ? category : c.str("category_name")));
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("user_address", favourites(c))),
                category.toLowerCase(Locale.ROOT) + " address saved");
    }

    static JsonObject deleteFavourite(StubServer.Call c) {
        if (!c.store.list("fav_address", c.userId()).removeIf(a -> s(a, "_id").equals(c.str("fav_address_id")))) {
            return fail(E_NOT_FOUND);
        }
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("user_address", favourites(c))), "Address deleted");
    }
}
