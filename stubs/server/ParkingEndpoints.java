/*
 * Part of the stand-in for the app's backend (see StubServer): taxi number-plate checks against
 * the plates data file, and parking sessions (start, look up, end with a total from the duration
 * and the hourly rate, paid from the wallet or the card).
 */
package server;

import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_NO_CARD;
import static server.StubServer.E_PARKING_RUNNING;
import static server.StubServer.E_PLATE_NOT_VALID;
import static server.StubServer.E_UNKNOWN_PLATE;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.round2;
import static server.StubServer.s;

import com.google.gson.JsonObject;

import java.util.Locale;

final class ParkingEndpoints {
    private ParkingEndpoints() {
    }

    static void register(StubServer server) {
        server.route("check_number_plate", false, ParkingEndpoints::checkPlate);
        server.route("create_parking", true, ParkingEndpoints::create);
        server.route("get_parking", true, c -> {
            JsonObject parking = c.store.parkings.get(c.str("parking_id"));
            return parking == null || !s(parking, "user_id").equals(c.userId()) ? fail(E_NOT_FOUND)
                    : AccountEndpoints.merge(ok(), obj("parking_detail", parking.deepCopy()));
        });
        server.route("end_parking", true, ParkingEndpoints::end);
    }

    static String plate(String text) {
        return text.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    static JsonObject checkPlate(StubServer.Call c) {
        String wanted = plate(c.str("vehicle_plate_no"));
        if (wanted.isEmpty()) {
            return fail(E_MISSING);
        }
        for (JsonObject p : Store.objects(c.store.plates)) {
            if (plate(s(p, "plate")).equals(wanted)) {
                if (s(p, "status").equals("licensed")) {
                    return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("vehicle_plate_no", wanted,
                            "operator", s(p, "operator"))), wanted + " is a licensed taxi");
                }
                JsonObject reply = fail(E_PLATE_NOT_VALID);
                reply.addProperty("status", s(p, "status"));
                reply.addProperty("email", s(c.store.settings.getAsJsonObject("setting_detail"), "admin_email"));
                return reply;
            }
        }
        return fail(E_UNKNOWN_PLATE);
    }

    /** The user's running parking session, or null. */
    static JsonObject running(Store store, String userId) {
        for (JsonObject p : store.parkings.values()) {
            if (s(p, "user_id").equals(userId) && i(p, "status") == 0) {
                return p;
            }
        }
        return null;
    }

    static JsonObject create(StubServer.Call c) {
        String plate = plate(c.str("vehicle_plate_no"));
        if (plate.isEmpty()) {
            return fail(E_MISSING);
        }
        if (running(c.store, c.userId()) != null) {
            return fail(E_PARKING_RUNNING);
        }
        int mode = c.integer("payment_mode", 2);
        if (mode == 0 && c.store.defaultCard(c.userId()) == null) {
            return fail(E_NO_CARD);
        }
        double lat = c.num("latitude", 0), lng = c.num("longitude", 0);
        JsonObject city = c.store.cityFor(lat, lng, c.str("city"));
        String currency = city != null ? s(city, "currency") : s(c.user, "wallet_currency_code");
        String now = iso(System.currentTimeMillis());
        String id = c.store.newId();
        JsonObject parking = obj("_id", id, "unique_id", c.store.parkings.size() + 1, "parking_type", 1, "user_id", c.userId(),
                "address", c.str("address"), "latitude", lat, "longitude", lng, "city", c.str("city"), "country", c.str("country"),
                "Rate", s(c.store.settings, "parking_rate_per_hour"), "total", 0, "is_paid", 0, "wallet_payment", 0,
                "total_after_wallet_payment", 0, "remaining_payment", 0, "payment_mode", mode, "created_at", now,
                "updated_at", now, "payment_error_message", "", "payment_error", "", "total_time", 0,
                "timezone", c.str("timezone"), "admin_currencycode", currency, "admin_currency", currency,
                "currencycode", currency, "currency", currency, "vehicle_plate_no", plate, "invoice_number", "",
                "start_time", now, "end_time", "", "is_parking_start", 1, "is_parking_end", 0, "status", 0);
        c.store.parkings.put(id, parking);
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("parking_detail", parking.deepCopy())), "Parking started");
    }

    static JsonObject end(StubServer.Call c) {
        JsonObject parking = c.store.parkings.get(c.str("parking_id"));
        if (parking == null || !s(parking, "user_id").equals(c.userId()) || i(parking, "status") != 0) {
            return fail(E_NOT_FOUND);
        }
        long end = System.currentTimeMillis();
        long minutes = Math.max(1, (long) Math.ceil((end - StubServer.parseTime(s(parking, "start_time"))) / 60000.0));
        double total = round2(d(parking, "Rate", 0) * minutes / 60.0);
        double wallet = 0, left = total;
        if (i(parking, "payment_mode") == 2 && d(c.user, "wallet", 0) > 0) {
            wallet = Math.min(total, d(c.user, "wallet", 0));
            c.store.changeWallet(c.user, -wallet, 8);
            left = round2(total - wallet);
        }
        double remaining = left > 0 && c.store.defaultCard(c.userId()) == null ? left : 0;
        AccountEndpoints.merge(parking, obj("end_time", iso(end), "updated_at", iso(end), "total_time", minutes, "total", total,
                "wallet_payment", round2(wallet), "total_after_wallet_payment", left, "remaining_payment", remaining,
                "is_paid", remaining > 0 ? 0 : 1, "payment_error", remaining > 0 ? "no_card" : "",
                "invoice_number", "PRK-" + i(parking, "unique_id"), "is_parking_end", 1, "status", 1));
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("parking_detail", parking.deepCopy())), "Parking ended");
    }
}
