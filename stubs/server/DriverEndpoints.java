/*
 * Part of the stand-in for the app's backend (see StubServer): the driver's side, standing in for
 * the driver app. There is no push here; the rider app polls usergettripstatus. POST
 * /driver/<action> with JSON {trip_id, ...}:
 *   accept   the offered driver (or provider_id, or the nearest free one) accepts;
 *   offer    {provider_id[, offer_price][, estimated_time]} a driver's price for a trip whose rider
 *            chooses (by default the rider's: the estimate plus the raise);
 *   coming, arrived, started, ended   move the trip to status 2, 4, 6, 9 (ended makes the invoice);
 *   move     {latitude, longitude[, bearing]} (trip_id or provider_id) moves the driver, and while
 *            the trip runs, adds the point to the route driven;
 *   cancel   the driver drops the trip before it starts; it goes to the next free driver.
 * GET /debug/outbox lists the SMS and e-mails the server would have sent.
 */
package server;

import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_NO_DRIVER_NEARBY;
import static server.StubServer.E_WRONG_STATE;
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
import com.google.gson.JsonObject;

import java.util.List;

final class DriverEndpoints {
    private DriverEndpoints() {
    }

    static void register(StubServer server) {
        server.route("driver/accept", false, DriverEndpoints::accept);
        server.route("driver/offer", false, DriverEndpoints::offer);
        server.route("driver/coming", false, c -> step(c, 2));
        server.route("driver/arrived", false, c -> step(c, 4));
        server.route("driver/started", false, c -> step(c, 6));
        server.route("driver/ended", false, c -> step(c, 9));
        server.route("driver/move", false, DriverEndpoints::move);
        server.route("driver/cancel", false, DriverEndpoints::cancel);
        server.route("debug/outbox", false, c -> {
            JsonArray messages = new JsonArray();
            c.store.outbox.forEach(m -> messages.add(m.deepCopy()));
            return AccountEndpoints.merge(ok(), obj("messages", messages));
        });
    }

    private static JsonObject reply(Store store, JsonObject trip) {
        JsonObject driver = store.drivers.get(s(trip, "current_provider"));
        return AccountEndpoints.merge(ok(), obj("trip", TripEndpoints.publicView(trip),
                "provider", driver == null ? obj() : TripEndpoints.providerView(driver)));
    }

    /** The open, unfinished trip named by trip_id, or null. */
    private static JsonObject liveTrip(StubServer.Call c) {
        JsonObject trip = c.store.trips.get(c.str("trip_id"));
        return trip != null && TripEndpoints.open(trip) && i(trip, "is_trip_completed") == 0 ? trip : null;
    }

    static JsonObject accept(StubServer.Call c) {
        JsonObject trip = liveTrip(c);
        if (trip == null) {
            return fail(E_NOT_FOUND);
        }
        if (StubServer.b(trip, "is_use_offer") || i(trip, "is_provider_accepted") == 1) {
            return fail(E_WRONG_STATE);
        }
        String wanted = c.str("provider_id");
        if (!wanted.isEmpty() && !wanted.equals(s(trip, "current_provider"))) {
            JsonObject driver = c.store.drivers.get(wanted);
            if (driver == null || !c.store.isFree(driver) || !s(driver, "service_type_id").equals(s(trip, "service_type_id"))) {
                return fail(E_NO_DRIVER_NEARBY);
            }
            TripEndpoints.release(c.store, trip);
            TripEndpoints.unassign(trip);
            TripEndpoints.assign(c.store, trip, driver);
        } else if (i(trip, "is_provider_accepted") == 0) {
            TripEndpoints.dispatch(c.store, trip);
            if (i(trip, "is_provider_accepted") == 0) {
                return fail(E_NO_DRIVER_NEARBY);
            }
        }
        trip.addProperty("is_provider_accepted", 1);
        trip.addProperty("is_provider_status", 1);
        trip.addProperty("x_accepted_ms", System.currentTimeMillis());
        return reply(c.store, trip);
    }

    static JsonObject offer(StubServer.Call c) {
        JsonObject trip = liveTrip(c);
        JsonObject driver = c.store.drivers.get(c.str("provider_id"));
        if (trip == null || driver == null) {
            return fail(E_NOT_FOUND);
        }
        if (!StubServer.b(trip, "is_use_offer") || i(trip, "is_provider_accepted") != 0) {
            return fail(E_WRONG_STATE);
        }
        double lat = Store.lat(trip, "sourceLocation"), lng = Store.lng(trip, "sourceLocation");
        List<JsonObject> near = c.store.freeDrivers(s(trip, "service_type_id"), lat, lng, "", java.util.Collections.emptySet());
        if (!near.contains(driver)) {
            return fail(E_NO_DRIVER_NEARBY);
        }
        // The rider's offer is the estimate plus the raise the app sends as user_offer_price.
        double price = c.num("offer_price", d(trip, "est_fare", 0) + d(trip, "user_offer_price", 0));
        double km = Geo.km(lat, lng, Store.lat(driver, "location"), Store.lng(driver, "location"));
        long minutes = Math.max(1, Math.round(Geo.seconds(km, d(c.store.settings, "assumed_speed_kmh", 30)) / 60.0));
        JsonArray offers = trip.getAsJsonArray("provider_offer");
        for (int k = offers.size() - 1; k >= 0; k--) {
            if (s(offers.get(k).getAsJsonObject(), "id").equals(s(driver, "_id"))) {
                offers.remove(k);
            }
        }
        offers.add(obj("id", s(driver, "_id"), "first_name", s(driver, "first_name"), "last_name", s(driver, "last_name"),
                "estimated_time", c.str("estimated_time").isEmpty() ? String.valueOf(minutes) : c.str("estimated_time"),
                "offer_price", StubServer.money(price)));
        return reply(c.store, trip);
    }

    /** Moves the trip on to a status: 2 on the way, 4 arrived, 6 started, 9 ended. */
    static JsonObject step(StubServer.Call c, int status) {
        JsonObject trip = liveTrip(c);
        if (trip == null) {
            return fail(E_NOT_FOUND);
        }
        int now = i(trip, "is_provider_status");
        boolean allowed = i(trip, "is_provider_accepted") == 1 && (status == 9 ? now == 6 : now < status);
        if (!allowed) {
            return fail(E_WRONG_STATE);
        }
        JsonObject driver = c.store.drivers.get(s(trip, "current_provider"));
        long millis = System.currentTimeMillis();
        if (status >= 4 && !trip.has("x_arrived_ms")) {
            trip.addProperty("x_arrived_ms", millis);
            trip.addProperty("provider_arrived_time", iso(millis));
            driver.add("location", trip.get("sourceLocation").deepCopy());
        }
        if (status == 6) {
            trip.addProperty("x_started_ms", millis);
            trip.addProperty("provider_trip_start_time", iso(millis));
            trip.add("x_path", arr(driver.get("location").deepCopy()));
        }
        if (status == 9) {
            TripEndpoints.finish(c.store, trip);
            JsonArray path = trip.getAsJsonArray("x_path");
            driver.add("location", path.get(path.size() - 1).deepCopy());
        } else {
            trip.addProperty("is_provider_status", status);
        }
        return reply(c.store, trip);
    }

    static JsonObject move(StubServer.Call c) {
        JsonObject trip = c.store.trips.get(c.str("trip_id"));
        String driverId = !c.str("provider_id").isEmpty() ? c.str("provider_id") : trip == null ? "" : s(trip, "current_provider");
        JsonObject driver = c.store.drivers.get(driverId);
        double lat = c.num("latitude", Double.NaN), lng = c.num("longitude", Double.NaN);
        if (driver == null || Double.isNaN(lat) || Double.isNaN(lng)) {
            return fail(E_NOT_FOUND);
        }
        double oldLat = Store.lat(driver, "location"), oldLng = Store.lng(driver, "location");
        double bearing = c.num("bearing", Geo.km(oldLat, oldLng, lat, lng) > 0.001
                ? Geo.bearing(oldLat, oldLng, lat, lng) : d(driver, "bearing", 0));
        driver.add("location", arr(lat, lng));
        driver.addProperty("bearing", round2(bearing));
        JsonObject served = c.store.trips.get(s(driver, "x_trip"));
        if (served != null && i(served, "is_provider_status") == 6) {
            served.getAsJsonArray("x_path").add(arr(lat, lng));
        }
        JsonObject out = AccountEndpoints.merge(ok(), obj("provider", TripEndpoints.providerView(driver)));
        if (served != null) {
            out.add("trip", TripEndpoints.publicView(served));
            out.addProperty("distance_driven", round2(TripEndpoints.pathKm(served)));
        }
        return out;
    }

    static JsonObject cancel(StubServer.Call c) {
        JsonObject trip = liveTrip(c);
        if (trip == null || s(trip, "current_provider").isEmpty()) {
            return fail(E_NOT_FOUND);
        }
        if (i(trip, "is_provider_status") >= 6) {
            return fail(E_WRONG_STATE);
        }
        TripEndpoints.redispatch(c.store, trip);
        return reply(c.store, trip);
    }
}
