/*
 * Part of the stand-in for the app's backend (see StubServer): the dispatcher's screens, for a
 * user allowed to book on a customer's behalf (settings "dispatcher_emails"): the group's drivers,
 * the dispatcher's bookings (trip_type 20) and the status of one of them.
 */
package server;

import static server.StubServer.E_WRONG_STATE;
import static server.StubServer.b;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.parseTime;
import static server.StubServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class DispatcherEndpoints {
    private DispatcherEndpoints() {
    }

    static void register(StubServer server) {
        server.route("get_provider_list_for_dispatcher", true, DispatcherEndpoints::providers);
        server.route("get_dispatcher_request_list", true, DispatcherEndpoints::requests);
        server.route("usergetdispatcherstatus", true, TripEndpoints::tripStatus);
    }

    static JsonObject providers(StubServer.Call c) {
        if (!b(c.user, "use_as_a_dispatcher")) {
            return fail(E_WRONG_STATE);
        }
        String group = s(c.store.settings, "dispatcher_group_name");
        JsonArray list = new JsonArray();
        for (JsonObject driver : c.store.drivers.values()) {
            if (s(driver, "group").equalsIgnoreCase(group) && b(driver, "is_active")) {
                list.add(obj("_id", s(driver, "_id"), "first_name", s(driver, "first_name"), "last_name", s(driver, "last_name"),
                        "service_type_id", s(driver, "service_type_id"), "is_available", c.store.isFree(driver)));
            }
        }
        return AccountEndpoints.merge(ok(), obj("group_name", group, "provider_list", list));
    }

    static JsonObject requests(StubServer.Call c) {
        long from = c.str("start_date").isEmpty() ? Long.MIN_VALUE : parseTime(c.str("start_date"));
        long to = c.str("end_date").isEmpty() ? Long.MAX_VALUE : parseTime(c.str("end_date")) + 86400000L - 1;
        List<JsonObject> all = new ArrayList<>(c.store.trips.values());
        JsonArray list = new JsonArray();
        for (int k = all.size() - 1; k >= 0; k--) {
            JsonObject trip = all.get(k);
            long created = parseTime(s(trip, "user_create_time"));
            if (!s(trip, "user_id").equals(c.userId()) || i(trip, "trip_type") != 20 || created < from || created > to) {
                continue;
            }
            JsonObject item = obj("_id", s(trip, "_id"), "unique_id", i(trip, "unique_id"),
                    "fixed_price", d(trip, "fixed_price", 0), "total", d(trip, "total", 0),
                    "server_start_time_for_schedule", trip.get("server_start_time_for_schedule").deepCopy(),
                    "sourceLocation", trip.get("sourceLocation").deepCopy(), "destinationLocation", trip.get("destinationLocation").deepCopy());
            for (String key : new String[] {"user_first_name", "user_last_name", "provider_first_name", "provider_last_name",
                    "user_create_time", "currency", "source_address", "destination_address"}) {
                item.addProperty(key, s(trip, key));
            }
            for (String key : new String[] {"unit", "is_trip_cancelled_by_user", "is_trip_cancelled", "is_trip_end", "is_cancellation_fee",
                    "is_trip_completed", "is_provider_accepted", "is_provider_status"}) {
                item.addProperty(key, i(trip, key));
            }
            item.addProperty("total_distance", d(trip, "total_distance", 0));
            item.addProperty("total_time", d(trip, "total_time", 0));
            list.add(item);
        }
        return AccountEndpoints.merge(ok(), obj("request_list", list));
    }
}
