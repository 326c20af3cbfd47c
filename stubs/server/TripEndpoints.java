/*
 * Part of the stand-in for the app's backend (see StubServer): booking and the trip itself.
 * createtrip gives the request to the nearest free driver of the chosen type (or, when the rider
 * offers a price, collects the drivers' offers for the rider to choose from); the driver's side
 * (DriverEndpoints) moves the trip on. Status numbers as the app reads them:
 *   is_provider_accepted: 0 no driver yet (searching, or collecting offers), 2 offered to a driver
 *                         who has not answered, 1 accepted;
 *   is_provider_status:   1 accepted, 2 driver on the way, 4 arrived, 6 trip started, 9 completed.
 * Fares, the invoice and the payment split are computed from the city type's rates, the distance
 * driven and the time taken.
 */
package server;

import static server.StubServer.E_DRIVER_GONE;
import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_NO_CARD;
import static server.StubServer.E_NO_CONTACTS;
import static server.StubServer.E_NO_DRIVER_FOUND;
import static server.StubServer.E_NO_SERVICE;
import static server.StubServer.E_NO_TRIP;
import static server.StubServer.E_PAYMENT_PENDING;
import static server.StubServer.E_PROMO_INVALID;
import static server.StubServer.E_PROMO_NOT_FOR_PAYMENT;
import static server.StubServer.E_PROMO_USED;
import static server.StubServer.E_TRIP_RUNNING;
import static server.StubServer.E_WRONG_STATE;
import static server.StubServer.arr;
import static server.StubServer.b;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.parseTime;
import static server.StubServer.round2;
import static server.StubServer.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class TripEndpoints {
    private TripEndpoints() {
    }

    static void register(StubServer server) {
        server.route("createtrip", true, TripEndpoints::createTrip);
        server.route("usergettripstatus", true, TripEndpoints::tripStatus);
        server.route("user_assign_provider", true, TripEndpoints::assignProvider);
        server.route("canceltrip", true, TripEndpoints::cancelTrip);
        server.route("get_scheduled_trips", true, TripEndpoints::scheduledTrips);
        server.route("getproviderlatlong", false, TripEndpoints::providerLocation);
        server.route("get_provider_info", false, c -> {
            JsonObject driver = c.store.drivers.get(c.str("provider_id"));
            return driver == null ? fail(E_NOT_FOUND) : AccountEndpoints.merge(ok(), obj("provider", providerView(driver)));
        });
        server.route("getgooglemappath", true, TripEndpoints::mapPath);
        server.route("usersetdestination", true, TripEndpoints::setDestination);
        server.route("userchangepaymenttype", true, TripEndpoints::changePaymentType);
        server.route("apply_promo_code", true, TripEndpoints::applyPromo);
        server.route("send_sms_to_emergency_contact", true, TripEndpoints::sos);
        server.route("pay_payment", true, TripEndpoints::payPayment);
        server.route("usertripdetail", true, TripEndpoints::tripDetail);
        server.route("userhistory", true, TripEndpoints::history);
        server.route("rate_provider", true, TripEndpoints::rateProvider);
    }

    // ---- fares ---------------------------------------------------------------------------------

    /**
     * The fare parts at a city type's rates, each in whole cents so that they add up to the total:
     * the base price covers base_price_distance km, then distance, time and waiting are charged
     * per unit; surge multiplies that in surge hours; a fixed price replaces it; the minimum fare
     * applies; tax and the user's city tax (percent) come on top.
     */
    static JsonObject fare(JsonObject rates, double km, double minutes, double waitMinutes, boolean surge, double fixedPrice) {
        double base = d(rates, "base_price", 0);
        double distanceCost = round2(Math.max(0, km - d(rates, "base_price_distance", 0)) * d(rates, "price_per_unit_distance", 0));
        double timeCost = round2(minutes * d(rates, "price_for_total_time", 0));
        double waitCost = round2(waitMinutes * d(rates, "price_for_waiting_time", 0));
        double subtotal = base + distanceCost + timeCost + waitCost;
        double surgeFee = round2(surge && i(rates, "is_surge_hours") == 1 ? subtotal * (d(rates, "surge_multiplier", 1) - 1) : 0);
        double afterSurge = round2(fixedPrice > 0 ? fixedPrice : subtotal + surgeFee);
        boolean minUsed = afterSurge < d(rates, "min_fare", 0);
        if (minUsed) {
            afterSurge = d(rates, "min_fare", 0);
        }
        double tax = round2(afterSurge * d(rates, "tax", 0) / 100.0);
        double userTax = round2(afterSurge * d(rates, "user_tax", 0) / 100.0);
        return obj("base_price", round2(base), "distance_cost", distanceCost, "time_cost", timeCost,
                "waiting_time_cost", waitCost, "surge_fee", fixedPrice > 0 ? 0 : surgeFee,
                "total_after_surge_fees", afterSurge, "is_min_fare_used", minUsed ? 1 : 0,
                "tax_fee", tax, "user_tax_fee", userTax, "total_after_tax_fees", round2(afterSurge + tax + userTax));
    }

    // ---- trip state ----------------------------------------------------------------------------

    static boolean open(JsonObject trip) {
        return i(trip, "is_trip_cancelled") == 0 && !(i(trip, "is_trip_completed") == 1 && i(trip, "is_provider_rated") == 1);
    }

    static boolean waitingSchedule(JsonObject trip) {
        return b(trip, "is_schedule_trip") && !b(trip, "x_dispatched");
    }

    /** The rider's own open trip (not a dispatcher booking, not a scheduled one still waiting). */
    static JsonObject currentTrip(Store store, JsonObject user) {
        JsonObject found = null;
        for (JsonObject trip : store.trips.values()) {
            if (s(trip, "user_id").equals(s(user, "_id")) && open(trip) && i(trip, "trip_type") != 20 && !waitingSchedule(trip)) {
                found = trip;
            }
        }
        return found;
    }

    /** The trip named by trip_id if it is the user's, else the user's current trip. */
    static JsonObject ownTrip(StubServer.Call c) {
        if (!c.str("trip_id").isEmpty()) {
            JsonObject trip = c.store.trips.get(c.str("trip_id"));
            return trip != null && s(trip, "user_id").equals(c.userId()) ? trip : null;
        }
        return currentTrip(c.store, c.user);
    }

    static boolean hasPendingPayment(Store store, String userId) {
        for (JsonObject trip : store.trips.values()) {
            if (s(trip, "user_id").equals(userId) && d(trip, "remaining_payment", 0) > 0) {
                return true;
            }
        }
        return false;
    }

    static JsonObject publicView(JsonObject trip) {
        JsonObject view = trip.deepCopy();
        for (String key : new ArrayList<>(view.keySet())) {
            if (key.startsWith("x_")) {
                view.remove(key);
            }
        }
        return view;
    }

    static JsonObject providerView(JsonObject driver) {
        JsonObject view = obj("rate", d(driver, "rating", 0), "providerLocation", driver.get("location").deepCopy(),
                "bearing", d(driver, "bearing", 0));
        for (String key : new String[] {"_id", "first_name", "last_name", "phone", "country_phone_code", "email", "picture",
                "car_model", "car_number", "service_type_id"}) {
            view.addProperty(key, s(driver, key));
        }
        return view;
    }

    static void assign(Store store, JsonObject trip, JsonObject driver) {
        trip.addProperty("current_provider", s(driver, "_id"));
        trip.addProperty("provider_first_name", s(driver, "first_name"));
        trip.addProperty("provider_last_name", s(driver, "last_name"));
        trip.addProperty("is_provider_accepted", 2);
        trip.addProperty("x_assigned_ms", System.currentTimeMillis());
        driver.addProperty("x_trip", s(trip, "_id"));
    }

    static void release(Store store, JsonObject trip) {
        JsonObject driver = store.drivers.get(s(trip, "current_provider"));
        if (driver != null && s(driver, "x_trip").equals(s(trip, "_id"))) {
            driver.remove("x_trip");
        }
    }

    static void unassign(JsonObject trip) {
        trip.add("current_provider", null);
        trip.addProperty("provider_first_name", "");
        trip.addProperty("provider_last_name", "");
        trip.addProperty("is_provider_accepted", 0);
        trip.addProperty("is_provider_status", 0);
    }

    /** Takes the trip from its driver, who counts as declining it, and offers it to the next one. */
    static void redispatch(Store store, JsonObject trip) {
        trip.getAsJsonArray("x_declined").add(s(trip, "current_provider"));
        release(store, trip);
        unassign(trip);
        trip.remove("x_arrived_ms");
        trip.addProperty("x_search_started", System.currentTimeMillis());
        dispatch(store, trip);
    }

    /** Offers the trip to the nearest free driver (or opens it for offers). */
    static void dispatch(Store store, JsonObject trip) {
        if (i(trip, "is_provider_accepted") != 0) {
            return;
        }
        if (!trip.has("x_search_started")) {
            trip.addProperty("x_search_started", System.currentTimeMillis());
        }
        if (b(trip, "is_use_offer")) {
            if (!trip.has("x_offer_deadline")) {
                trip.addProperty("x_offer_deadline", System.currentTimeMillis() + 1000L * i(store.settings.getAsJsonObject("setting_detail"), "user_response_timeout"));
            }
            return;
        }
        Set<String> declined = new HashSet<>();
        for (JsonElement id : trip.getAsJsonArray("x_declined")) {
            declined.add(id.getAsString());
        }
        JsonObject driver = null;
        if (i(trip, "driver_type") == 2) {
            JsonObject wanted = store.drivers.get(s(trip, "x_requested_provider"));
            driver = wanted != null && store.isFree(wanted) && !declined.contains(s(wanted, "_id")) ? wanted : null;
        } else {
            List<JsonObject> free = store.freeDrivers(s(trip, "service_type_id"), Store.lat(trip, "sourceLocation"),
                    Store.lng(trip, "sourceLocation"), s(trip, "x_group"), declined);
            driver = free.isEmpty() ? null : free.get(0);
        }
        if (driver != null) {
            assign(store, trip, driver);
        }
    }

    static void closeWithoutDriver(Store store, JsonObject trip) {
        release(store, trip);
        trip.addProperty("is_trip_cancelled", 1);
        trip.addProperty("x_no_provider", true);
    }

    /** Runs before each request: due scheduled trips are dispatched, searches retried or ended. */
    static void tick(Store store) {
        long now = System.currentTimeMillis();
        long timeout = 1000L * (long) d(store.settings, "provider_search_timeout_seconds", 120);
        long preStart = 60000L * i(store.settings.getAsJsonObject("setting_detail"), "scheduledRequestPreStartMinute");
        for (JsonObject trip : store.trips.values()) {
            if (!open(trip) || i(trip, "is_trip_completed") == 1 || i(trip, "is_provider_accepted") != 0) {
                continue;
            }
            if (waitingSchedule(trip)) {
                if (now >= parseTime(s(trip, "server_start_time_for_schedule")) - preStart) {
                    trip.addProperty("x_dispatched", true);
                    dispatch(store, trip);
                }
            } else if (b(trip, "is_use_offer")) {
                if (now > (long) d(trip, "x_offer_deadline", now) && trip.getAsJsonArray("provider_offer").size() == 0) {
                    closeWithoutDriver(store, trip);
                }
            } else {
                dispatch(store, trip);
                if (i(trip, "is_provider_accepted") == 0 && now - (long) d(trip, "x_search_started", now) > timeout) {
                    closeWithoutDriver(store, trip);
                }
            }
        }
    }

    // ---- booking -------------------------------------------------------------------------------

    static JsonObject createTrip(StubServer.Call c) {
        JsonObject user = c.user;
        if (hasPendingPayment(c.store, c.userId())) {
            return fail(E_PAYMENT_PENDING);
        }
        int tripType = c.integer("trip_type", 0);
        boolean scheduled = c.flag("is_schedule_trip");
        if (tripType == 20 && !b(user, "use_as_a_dispatcher")) {
            return fail(E_WRONG_STATE);
        }
        JsonObject running = currentTrip(c.store, user);
        if (!scheduled && tripType != 20 && running != null && i(running, "is_trip_completed") == 0) {
            return fail(E_TRIP_RUNNING);
        }
        String typeId = c.str("service_type_id");
        JsonObject type = c.store.cityType(typeId), city = c.store.cityOfType(typeId);
        double lat = c.num("latitude", Double.NaN), lng = c.num("longitude", Double.NaN);
        if (type == null) {
            return fail(E_NO_SERVICE);
        }
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return fail(E_MISSING);
        }
        if (c.store.cityFor(lat, lng) != city) {
            return fail(E_NO_SERVICE);
        }
        double dLat = c.num("d_latitude", Double.NaN), dLng = c.num("d_longitude", Double.NaN);
        boolean hasDestination = !Double.isNaN(dLat) && !Double.isNaN(dLng);
        long now = System.currentTimeMillis();
        String id = c.store.newId();
        JsonObject rates = type.deepCopy();
        rates.remove("type_details");
        rates.addProperty("user_tax", d(type, "user_tax", 0));
        rates.addProperty("provider_tax", 0);
        double estimate = -1;
        JsonArray response = c.body.has("response") && c.body.get("response").isJsonArray() ? c.body.getAsJsonArray("response") : arr();
        for (JsonObject entry : Store.objects(response)) {
            if (estimate < 0 || s(entry, "service_type_id").equals(typeId)) {
                estimate = d(entry, "estimated_fare", -1);
            }
        }
        if (estimate < 0) {
            double km = hasDestination ? Geo.km(lat, lng, dLat, dLng) : 0;
            estimate = d(fare(rates, km, Geo.seconds(km, d(c.store.settings, "assumed_speed_kmh", 30)) / 60.0, 0,
                    c.flag("is_surge_hours"), 0), "total_after_tax_fees", 0);
        }
        double offerPrice = c.num("user_offer_price", 0);
        double fixedPrice = tripType == 20 && c.integer("fare_type", 1) != 1 ? c.num("fixed_price", 0) : 0;
        int driverType = c.integer("driver_type", 0);
        JsonObject trip = obj("_id", id, "unique_id", c.store.nextTripNumber(), "user_id", c.userId(),
                "user_first_name", s(user, "first_name"), "user_last_name", s(user, "last_name"),
                "city_id", s(city, "_id"), "service_type_id", typeId, "type_id", s(type.getAsJsonObject("type_details"), "_id"),
                "trip_type", tripType, "source_address", c.str("source_address"),
                "destination_address", hasDestination ? c.str("destination_address") : "",
                "sourceLocation", arr(lat, lng), "destinationLocation", hasDestination ? arr(dLat, dLng) : arr(null, null),
                "payment_mode", c.integer("payment_mode", 1), "currency", s(city, "currency"), "unit", i(city, "unit"),
                "timezone", c.str("timezone").isEmpty() ? s(city, "timezone") : c.str("timezone"), "note", c.str("note"),
                "user_offer_price", round2(offerPrice), "fixed_price", round2(fixedPrice), "fare_type", c.integer("fare_type", 1),
                "driver_type", driverType, "dispatcher_fee", round2(c.num("dispatcher_fee", 0)), "extra", round2(c.num("extra", 0)),
                "total_passengers", c.str("total_passengers"), "total_luggage", c.str("total_luggage"),
                "total_hours", c.str("total_hours"), "is_toll", c.flag("is_toll"), "toll_amount", 0,
                "is_surge_hours", c.flag("is_surge_hours"), "est_fare", round2(estimate),
                "is_schedule_trip", scheduled,
                "server_start_time_for_schedule", scheduled ? iso(now + (long) c.num("start_time", 0)) : null,
                "user_create_time", iso(now), "created_at", iso(now),
                "is_use_offer", offerPrice > 0 && !scheduled && tripType != 20, "provider_offer", arr(),
                "current_provider", null, "provider_first_name", "", "provider_last_name", "",
                "is_provider_accepted", 0, "is_provider_status", 0, "is_provider_rated", 0, "is_user_rated", 0,
                "is_trip_end", 0, "is_trip_completed", 0, "is_trip_cancelled", 0, "is_trip_cancelled_by_user", 0,
                "is_trip_cancelled_by_provider", 0, "is_cancellation_fee", 0, "cancel_reason", "", "is_tip", false,
                "promo_code", "", "provider_trip_start_time", "", "provider_trip_end_time", "",
                "total_distance", 0, "total_time", 0, "total_waiting_time", 0, "total", 0, "is_paid", 0, "invoice_number", "",
                "x_service", rates, "x_path", arr(), "x_declined", arr(), "x_group",
                driverType == 1 ? s(c.store.settings, "dispatcher_group_name") : "", "x_requested_provider", c.str("provider_id"));
        for (String key : new String[] {"distance_cost", "time_cost", "waiting_time_cost", "surge_fee", "total_after_surge_fees",
                "tax_fee", "user_tax_fee", "total_after_tax_fees", "promo_payment", "referral_payment", "wallet_payment",
                "card_payment", "cash_payment", "remaining_payment", "tip_amount", "user_miscellaneous_fee",
                "provider_miscellaneous_fee", "provider_tax_fee", "is_min_fare_used"}) {
            trip.addProperty(key, 0);
        }
        c.store.trips.put(id, trip);
        if (!scheduled) {
            dispatch(c.store, trip);
        }
        JsonObject reply = ok();
        reply.addProperty("trip_id", id);
        reply.addProperty("unique_id", i(trip, "unique_id"));
        reply.addProperty("is_provider_accepted", i(trip, "is_provider_accepted"));
        JsonObject driver = c.store.drivers.get(s(trip, "current_provider"));
        if (driver != null) {
            for (String key : new String[] {"first_name", "last_name", "picture", "phone", "car_model", "car_number"}) {
                reply.addProperty(key, s(driver, key));
            }
            reply.addProperty("provider_id", s(driver, "_id"));
        }
        return AccountEndpoints.message(reply, scheduled ? "Your ride is scheduled" : "Your request has been sent");
    }

    static long waitSeconds(Store store, JsonObject trip) {
        if (!trip.has("x_arrived_ms")) {
            return 0;
        }
        long end = trip.has("x_started_ms") ? (long) d(trip, "x_started_ms", 0) : System.currentTimeMillis();
        return (end - (long) d(trip, "x_arrived_ms", 0)) / 1000 - 60L * i(trip.getAsJsonObject("x_service"), "waiting_time_start_after_minute");
    }

    static JsonObject statusReply(Store store, JsonObject trip) {
        JsonObject rates = trip.getAsJsonObject("x_service");
        JsonObject driver = store.drivers.get(s(trip, "current_provider"));
        long now = System.currentTimeMillis();
        int timeout = i(store.settings.getAsJsonObject("setting_detail"), "user_response_timeout");
        long left = b(trip, "is_use_offer") ? ((long) d(trip, "x_offer_deadline", now) - now) / 1000
                : i(trip, "is_provider_accepted") == 2 ? timeout - (now - (long) d(trip, "x_assigned_ms", now)) / 1000 : 0;
        JsonObject city = store.city(s(trip, "city_id"));
        return AccountEndpoints.merge(ok(), obj("waiting_time_start_after_minute", i(rates, "waiting_time_start_after_minute"),
                "price_for_waiting_time", d(rates, "price_for_waiting_time", 0),
                "provider_rating", driver == null ? "" : String.format(Locale.US, "%.1f", d(driver, "rating", 0)),
                "provider_evp_doc", driver == null ? "" : s(driver, "evp_doc"), "total_wait_time", waitSeconds(store, trip),
                "time_left_to_responds_trip", Math.max(0, left), "user_response_timeout", timeout,
                "is_use_offer", b(trip, "is_use_offer"), "cancellation_fee", d(rates, "cancellation_fee", 0),
                "isPromoUsed", s(trip, "promo_code").isEmpty() ? 0 : 1,
                "city_detail", city == null ? obj() : Store.cityDetail(city),
                "payment_gateway", store.settings.getAsJsonArray("payment_gateway").deepCopy(), "trip", publicView(trip)));
    }

    /** usergettripstatus (and usergetdispatcherstatus with a trip_id). */
    static JsonObject tripStatus(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip != null && open(trip) && !waitingSchedule(trip)) {
            return statusReply(c.store, trip);
        }
        String code = E_NO_TRIP;
        for (JsonObject t : c.store.trips.values()) {
            boolean asked = c.str("trip_id").isEmpty() || s(t, "_id").equals(c.str("trip_id"));
            if (asked && s(t, "user_id").equals(c.userId()) && b(t, "x_no_provider") && !b(t, "x_reported")) {
                t.addProperty("x_reported", true);
                code = E_NO_DRIVER_FOUND;
            }
        }
        JsonObject reply = fail(code);
        JsonObject parking = ParkingEndpoints.running(c.store, c.userId());
        reply.addProperty("is_parking", parking != null);
        reply.addProperty("parking_id", parking == null ? "" : s(parking, "_id"));
        return reply;
    }

    /**
     * user_assign_provider: gives the trip to the driver named by provider_id among those who
     * offered a price; without provider_id, takes it from the driver it is offered to and offers
     * it to the next free driver of its type.
     */
    static JsonObject assignProvider(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (c.str("provider_id").isEmpty()) {
            if (trip == null || !open(trip) || i(trip, "is_provider_accepted") != 2) {
                return fail(E_WRONG_STATE);
            }
            redispatch(c.store, trip);
            return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("trip_id", s(trip, "_id"))),
                    i(trip, "is_provider_accepted") == 2 ? "Your trip is offered to another driver" : "Looking for another driver");
        }
        if (trip == null || !open(trip) || !b(trip, "is_use_offer")) {
            return fail(E_DRIVER_GONE);
        }
        JsonObject offer = Store.find(Store.objects(trip.getAsJsonArray("provider_offer")), "id", c.str("provider_id"));
        JsonObject driver = c.store.drivers.get(c.str("provider_id"));
        if (offer == null || driver == null || !c.store.isFree(driver)) {
            return fail(E_DRIVER_GONE);
        }
        assign(c.store, trip, driver);
        trip.addProperty("is_provider_accepted", 1);
        trip.addProperty("is_provider_status", 1);
        trip.addProperty("is_use_offer", false);
        trip.addProperty("fixed_price", d(offer, "offer_price", 0));
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("trip_id", s(trip, "_id"), "provider_id", s(driver, "_id"))),
                s(driver, "first_name") + " is on the way for " + s(trip, "currency") + " " + StubServer.money(d(offer, "offer_price", 0)));
    }

    static JsonObject cancelTrip(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null || !open(trip)) {
            return fail(E_NO_TRIP);
        }
        if (i(trip, "is_provider_status") >= 6 || i(trip, "is_trip_completed") == 1) {
            return fail(E_WRONG_STATE);
        }
        String text = "Your trip is cancelled";
        if (i(trip, "is_provider_status") >= 4) {
            double fee = d(trip.getAsJsonObject("x_service"), "cancellation_fee", 0);
            trip.addProperty("is_cancellation_fee", 1);
            trip.addProperty("total", fee);
            charge(c.store, trip, fee);
            text += "; a cancellation fee of " + s(trip, "currency") + " " + StubServer.money(fee) + " applies";
        }
        release(c.store, trip);
        trip.addProperty("is_trip_cancelled", 1);
        trip.addProperty("is_trip_cancelled_by_user", 1);
        trip.addProperty("cancel_reason", c.str("cancel_reason"));
        return AccountEndpoints.message(ok(), text);
    }

    static JsonObject scheduledTrips(StubServer.Call c) {
        JsonArray list = new JsonArray();
        for (JsonObject trip : c.store.trips.values()) {
            if (s(trip, "user_id").equals(c.userId()) && b(trip, "is_schedule_trip") && open(trip) && i(trip, "is_provider_status") == 0) {
                list.add(obj("_id", s(trip, "_id"), "unique_id", i(trip, "unique_id"), "source_address", s(trip, "source_address"),
                        "destination_address", s(trip, "destination_address"),
                        "server_start_time_for_schedule", s(trip, "server_start_time_for_schedule"),
                        "is_provider_accepted", i(trip, "is_provider_accepted"), "user_offer_price", d(trip, "user_offer_price", 0),
                        "est_fare", d(trip, "est_fare", 0), "currency", s(trip, "currency")));
            }
        }
        return AccountEndpoints.merge(ok(), obj("scheduledtrip", list));
    }

    // ---- the trip ------------------------------------------------------------------------------

    /** Distance driven so far (km) along the reported positions. */
    static double pathKm(JsonObject trip) {
        JsonArray path = trip.getAsJsonArray("x_path");
        double km = 0;
        for (int k = 1; k < path.size(); k++) {
            JsonArray a = path.get(k - 1).getAsJsonArray(), p = path.get(k).getAsJsonArray();
            km += Geo.km(a.get(0).getAsDouble(), a.get(1).getAsDouble(), p.get(0).getAsDouble(), p.get(1).getAsDouble());
        }
        return km;
    }

    static JsonObject providerLocation(StubServer.Call c) {
        JsonObject trip = c.store.trips.get(c.str("trip_id"));
        JsonObject driver = c.store.drivers.get(c.str("provider_id").isEmpty() && trip != null
                ? s(trip, "current_provider") : c.str("provider_id"));
        if (driver == null) {
            return fail(E_NOT_FOUND);
        }
        boolean running = trip != null && i(trip, "is_provider_status") == 6;
        double minutes = running ? (System.currentTimeMillis() - (long) d(trip, "x_started_ms", 0)) / 60000.0 : 0;
        return AccountEndpoints.merge(ok(), obj("providerLocation", driver.get("location").deepCopy(), "bearing", d(driver, "bearing", 0),
                "total_distance", StubServer.money(running ? pathKm(trip) : 0), "total_time", StubServer.money(minutes)));
    }

    static String pickupToDestination(JsonObject trip) {
        JsonArray to = trip.getAsJsonArray("destinationLocation");
        if (to.get(0).isJsonNull()) {
            return "";
        }
        return Geo.encode(Geo.straightRoute(Store.lat(trip, "sourceLocation"), Store.lng(trip, "sourceLocation"),
                to.get(0).getAsDouble(), to.get(1).getAsDouble()));
    }

    static JsonObject mapPath(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null) {
            return fail(E_NOT_FOUND);
        }
        return AccountEndpoints.merge(ok(), obj("triplocation", obj("googlePickUpLocationToDestinationLocation", pickupToDestination(trip),
                "startTripToEndTripLocations", trip.getAsJsonArray("x_path").deepCopy())));
    }

    static JsonObject setDestination(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        double lat = c.num("d_latitude", Double.NaN), lng = c.num("d_longitude", Double.NaN);
        if (trip == null || !open(trip) || i(trip, "is_trip_completed") == 1) {
            return fail(E_NO_TRIP);
        }
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return fail(E_MISSING);
        }
        trip.add("destinationLocation", arr(lat, lng));
        trip.addProperty("destination_address", c.str("destination_address"));
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("destinationLocation", arr(lat, lng))), "Destination updated");
    }

    static JsonObject changePaymentType(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null || !open(trip) || i(trip, "is_trip_completed") == 1) {
            return fail(E_NO_TRIP);
        }
        int mode = c.integer("payment_type", 1);
        JsonObject city = c.store.city(s(trip, "city_id"));
        if (i(city, mode == 0 ? "is_payment_mode_card" : "is_payment_mode_cash") != 1) {
            return fail(E_WRONG_STATE);
        }
        if (mode == 0 && c.store.defaultCard(c.userId()) == null) {
            return fail(E_NO_CARD);
        }
        trip.addProperty("payment_mode", mode);
        return AccountEndpoints.message(ok(), mode == 0 ? "You will pay by card" : "You will pay in cash");
    }

    static JsonObject promo(Store store, String code) {
        return Store.find(Store.objects(store.promoCodes), "promo_code", code);
    }

    static JsonObject applyPromo(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null || !open(trip) || i(trip, "is_trip_completed") == 1) {
            return fail(E_NO_TRIP);
        }
        JsonObject promo = promo(c.store, c.str("promocode"));
        JsonObject city = c.store.city(s(trip, "city_id"));
        long validUntil = promo == null ? -1 : parseTime(s(promo, "valid_until"));
        if (promo == null || !b(promo, "is_active") || (validUntil >= 0 && validUntil + 86400000L < System.currentTimeMillis())
                || (!s(promo, "country").isEmpty() && !s(promo, "country").equalsIgnoreCase(s(city, "countryname")))
                || (!s(promo, "city").isEmpty() && !s(promo, "city").equalsIgnoreCase(s(city, "cityname")))) {
            return fail(E_PROMO_INVALID);
        }
        if (!s(trip, "promo_code").isEmpty()) {
            return fail(E_PROMO_USED);
        }
        int uses = 0;
        for (JsonObject t : c.store.trips.values()) {
            uses += s(t, "user_id").equals(c.userId()) && s(t, "promo_code").equalsIgnoreCase(s(promo, "promo_code")) ? 1 : 0;
        }
        if (uses >= i(promo, "max_uses_per_user")) {
            return fail(E_PROMO_USED);
        }
        if (i(city, i(trip, "payment_mode") == 0 ? "isPromoApplyForCard" : "isPromoApplyForCash") != 1) {
            return fail(E_PROMO_NOT_FOR_PAYMENT);
        }
        trip.addProperty("promo_code", s(promo, "promo_code"));
        String off = i(promo, "type") == 1 ? s(promo, "value") + "% off" : s(trip, "currency") + " " + s(promo, "value") + " off";
        return AccountEndpoints.message(ok(), "Promo code applied: " + off);
    }

    static double promoDiscount(Store store, JsonObject trip, double amount) {
        JsonObject promo = promo(store, s(trip, "promo_code"));
        if (promo == null) {
            return 0;
        }
        double off = i(promo, "type") == 1 ? amount * d(promo, "value", 0) / 100.0 : d(promo, "value", 0);
        return round2(Math.min(amount, Math.min(off, d(promo, "max_discount", off))));
    }

    static JsonObject sos(StubServer.Call c) {
        List<JsonObject> contacts = c.store.list("contacts", c.userId());
        if (contacts.isEmpty()) {
            return fail(E_NO_CONTACTS);
        }
        JsonObject trip = currentTrip(c.store, c.user);
        String text = s(c.user, "first_name") + " " + s(c.user, "last_name") + " needs help. Location: " + c.str("map")
                + (trip == null ? "" : " (trip " + s(trip, "unique_id") + " with " + s(trip, "provider_first_name") + ")");
        for (JsonObject contact : contacts) {
            c.store.send("sms", s(contact, "phone"), text);
        }
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("sent_to", contacts.size())), "Your emergency contacts were alerted");
    }

    /** Collects an amount for the trip: wallet first (if the rider uses it), then cash or card. */
    static void charge(Store store, JsonObject trip, double amount) {
        JsonObject user = store.users.get(s(trip, "user_id"));
        double left = round2(amount);
        double wallet = d(user, "wallet", 0);
        if (i(user, "is_use_wallet") == 1 && wallet > 0 && left > 0) {
            double used = Math.min(wallet, left);
            store.changeWallet(user, -used, 4);
            trip.addProperty("wallet_payment", round2(d(trip, "wallet_payment", 0) + used));
            left = round2(left - used);
        }
        if (left > 0) {
            String part = i(trip, "payment_mode") == 1 ? "cash_payment"
                    : store.defaultCard(s(trip, "user_id")) != null ? "card_payment" : "remaining_payment";
            trip.addProperty(part, round2(d(trip, part, 0) + left));
        }
        trip.addProperty("is_paid", d(trip, "remaining_payment", 0) > 0 ? 0 : 1);
    }

    /** Ends the trip: distance and time taken, the invoice, the payment split; frees the driver. */
    static void finish(Store store, JsonObject trip) {
        long now = System.currentTimeMillis();
        JsonObject rates = trip.getAsJsonObject("x_service");
        JsonArray path = trip.getAsJsonArray("x_path");
        JsonArray to = trip.getAsJsonArray("destinationLocation");
        if (path.size() < 2 && !to.get(0).isJsonNull()) {
            path.add(to.deepCopy());
        }
        double km = pathKm(trip);
        double minutes = (now - (long) d(trip, "x_started_ms", now)) / 60000.0;
        double waitMinutes = Math.max(0, waitSeconds(store, trip) / 60.0);
        JsonObject fare = fare(rates, km, minutes, waitMinutes, b(trip, "is_surge_hours"), d(trip, "fixed_price", 0));
        AccountEndpoints.merge(trip, fare);
        double payable = d(fare, "total_after_tax_fees", 0) + d(trip, "extra", 0) + d(trip, "dispatcher_fee", 0);
        double promo = promoDiscount(store, trip, payable);
        JsonObject user = store.users.get(s(trip, "user_id"));
        double referral = round2(Math.min(d(user, "referral_credit", 0), payable - promo));
        user.addProperty("referral_credit", round2(d(user, "referral_credit", 0) - referral));
        trip.addProperty("promo_payment", promo);
        trip.addProperty("referral_payment", referral);
        trip.addProperty("total", round2(payable - promo - referral));
        trip.addProperty("total_distance", round2(km));
        trip.addProperty("total_time", round2(minutes));
        trip.addProperty("total_waiting_time", round2(waitMinutes));
        trip.addProperty("invoice_number", "INV-" + s(trip, "unique_id"));
        trip.addProperty("provider_trip_end_time", iso(now));
        trip.addProperty("is_provider_status", 9);
        trip.addProperty("is_trip_end", 1);
        trip.addProperty("is_trip_completed", 1);
        trip.addProperty("is_tip", b(store.settings, "tip_enabled"));
        charge(store, trip, d(trip, "total", 0));
        release(store, trip);
    }

    static JsonObject payPayment(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null || i(trip, "is_trip_completed") != 1) {
            return fail(E_NO_TRIP);
        }
        double tip = c.num("tip_amount", 0);
        if (tip > 0) {
            trip.addProperty("tip_amount", round2(d(trip, "tip_amount", 0) + tip));
            trip.addProperty("total", round2(d(trip, "total", 0) + tip));
            charge(c.store, trip, tip);
        }
        double pending = d(trip, "remaining_payment", 0);
        if (pending > 0 && c.store.defaultCard(c.userId()) != null) {
            trip.addProperty("card_payment", round2(d(trip, "card_payment", 0) + pending));
            trip.addProperty("remaining_payment", 0);
            trip.addProperty("is_paid", 1);
        }
        trip.addProperty("is_tip", false);
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("total", d(trip, "total", 0),
                "remaining_payment", d(trip, "remaining_payment", 0))), tip > 0 ? "Thank you for the tip" : "Payment done");
    }

    static JsonObject tripDetail(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null) {
            return fail(E_NOT_FOUND);
        }
        JsonObject driver = c.store.drivers.get(s(trip, "current_provider"));
        JsonArray path = trip.getAsJsonArray("x_path");
        StringBuilder map = new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?size=640x320");
        if (path.size() > 1) {
            List<double[]> points = new ArrayList<>();
            for (JsonElement p : path) {
                points.add(new double[] {p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
            }
            map.append("&path=enc:").append(Geo.encode(points));
        } else {
            map.append("&markers=").append(Store.lat(trip, "sourceLocation")).append(',').append(Store.lng(trip, "sourceLocation"));
        }
        return AccountEndpoints.merge(ok(), obj("trip", publicView(trip), "tripservice", trip.getAsJsonObject("x_service").deepCopy(),
                "provider", driver == null ? obj() : providerView(driver), "startTripToEndTripLocations", path.deepCopy(),
                "map", map.toString(), "isPromoUsed", s(trip, "promo_code").isEmpty() ? 0 : 1));
    }

    /** The rider's finished and cancelled trips, newest first, optionally between two dates. */
    static JsonObject history(StubServer.Call c) {
        long from = c.str("start_date").isEmpty() ? Long.MIN_VALUE : parseTime(c.str("start_date"));
        long to = c.str("end_date").isEmpty() ? Long.MAX_VALUE : parseTime(c.str("end_date")) + 86400000L - 1;
        JsonArray trips = new JsonArray();
        List<JsonObject> all = new ArrayList<>(c.store.trips.values());
        for (int k = all.size() - 1; k >= 0; k--) {
            JsonObject trip = all.get(k);
            long created = parseTime(s(trip, "user_create_time"));
            boolean past = i(trip, "is_trip_completed") == 1 || i(trip, "is_trip_cancelled") == 1;
            if (!s(trip, "user_id").equals(c.userId()) || !past || created < from || created > to) {
                continue;
            }
            JsonObject driver = c.store.drivers.get(s(trip, "current_provider"));
            trips.add(obj("trip_id", s(trip, "_id"), "unique_id", i(trip, "unique_id"),
                    "picture", driver == null ? "" : s(driver, "picture"),
                    "first_name", driver == null ? "" : s(driver, "first_name"), "last_name", driver == null ? "" : s(driver, "last_name"),
                    "trip_type", i(trip, "trip_type"), "fixed_price", d(trip, "fixed_price", 0),
                    "is_trip_cancelled_by_provider", i(trip, "is_trip_cancelled_by_provider"), "is_trip_cancelled", i(trip, "is_trip_cancelled"),
                    "is_trip_cancelled_by_user", i(trip, "is_trip_cancelled_by_user"), "total", d(trip, "total", 0),
                    "user_create_time", s(trip, "user_create_time"), "time", d(trip, "total_time", 0),
                    "currency", s(trip, "currency"), "unit", i(trip, "unit"),
                    "source_address", s(trip, "source_address"), "destination_address", s(trip, "destination_address")));
        }
        return AccountEndpoints.merge(ok(), obj("trips", trips));
    }

    static JsonObject rateProvider(StubServer.Call c) {
        JsonObject trip = ownTrip(c);
        if (trip == null || i(trip, "is_trip_completed") != 1) {
            return fail(E_NO_TRIP);
        }
        if (i(trip, "is_provider_rated") == 1) {
            return fail(E_WRONG_STATE);
        }
        double rating = Math.max(1, Math.min(5, c.num("rating", 5)));
        JsonObject driver = c.store.drivers.get(s(trip, "current_provider"));
        if (driver != null) {
            int count = i(driver, "rating_count");
            driver.addProperty("rating", round2((d(driver, "rating", 0) * count + rating) / (count + 1)));
            driver.addProperty("rating_count", count + 1);
        }
        trip.addProperty("is_provider_rated", 1);
        trip.addProperty("user_rating", rating);
        trip.addProperty("user_review", c.str("review"));
        return AccountEndpoints.message(ok(), "Thank you for your feedback");
    }
}
