/*
 * Part of the stand-in for the app's backend (see StubServer): start-up settings and keys, sign-up,
 * sign-in (manual and social, with the phone/code steps), verification codes, password reset,
 * log-out, device token, country list and referral codes.
 */
package server;

import static server.StubServer.E_BAD_LOGIN;
import static server.StubServer.E_EMAIL_TAKEN;
import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_REGISTERED;
import static server.StubServer.E_OTP_SENT;
import static server.StubServer.E_PHONE_NEEDED;
import static server.StubServer.E_PHONE_TAKEN;
import static server.StubServer.E_REFERRAL_INVALID;
import static server.StubServer.E_WRONG_PASSWORD;
import static server.StubServer.E_WRONG_STATE;
import static server.StubServer.arr;
import static server.StubServer.b;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.round2;
import static server.StubServer.s;
import static server.StubServer.sha256;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(StubServer server) {
        server.route("getsettingdetail", false, c -> merge(ok(), c.store.settings.getAsJsonObject("setting_detail")));
        server.route("getappkeys", false, c -> merge(ok(), c.store.settings.getAsJsonObject("app_keys")));
        server.route("all_country_list", false, AccountEndpoints::countries);
        server.route("verification", false, AccountEndpoints::verification);
        server.route("userregister", false, AccountEndpoints::register);
        server.route("userslogin", false, AccountEndpoints::login);
        server.route("forgotpassword", false, AccountEndpoints::forgotPassword);
        server.route("logout", true, c -> {
            c.user.addProperty("token", "");
            return message(ok(), "You are logged out");
        });
        server.route("updateuserdevicetoken", true, c -> {
            c.user.addProperty("device_token", c.str("device_token"));
            return message(ok(), "Device token updated");
        });
        server.route("apply_referral_code", true, AccountEndpoints::applyReferral);
        server.route("getuser_referalcredit", true, c -> merge(ok(), obj("currency", s(c.user, "wallet_currency_code"),
                "referral_credit", round2(d(c.user, "referral_credit", 0)), "total_referrals", i(c.user, "total_referrals"))));
    }

    static JsonObject merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, com.google.gson.JsonElement> e : source.entrySet()) {
            target.add(e.getKey(), e.getValue().deepCopy());
        }
        return target;
    }

    static JsonObject message(JsonObject reply, String text) {
        reply.addProperty("message", text);
        return reply;
    }

    static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    static String code(int length) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < length; k++) {
            out.append(ThreadLocalRandom.current().nextInt(10));
        }
        return out.toString();
    }

    /** Another user (not {@code self}) with this phone number and calling code. */
    static JsonObject phoneOwner(Store store, String phone, String callingCode, JsonObject self) {
        for (JsonObject u : store.users.values()) {
            if (u != self && !phone.isEmpty() && s(u, "phone").equals(phone)
                    && digits(s(u, "country_phone_code")).equals(digits(callingCode))) {
                return u;
            }
        }
        return null;
    }

    static JsonObject countries(StubServer.Call c) {
        JsonArray country = new JsonArray(), countryList = new JsonArray();
        for (JsonObject k : Store.objects(c.store.countries)) {
            country.add(k.deepCopy());
            countryList.add(obj("name", s(k, "countryname"), "alpha2", s(k, "country_code"),
                    "countryCallingCodes", arr(s(k, "countryphonecode")), "currencies", arr(s(k, "currency_code"))));
        }
        return merge(ok(), obj("country", country, "countryList", countryList));
    }

    static JsonObject verification(StubServer.Call c) {
        String email = c.str("email"), phone = digits(c.str("phone")), callingCode = c.str("country_phone_code");
        if (phone.isEmpty()) {
            return fail(E_MISSING);
        }
        if (!email.isEmpty() && c.store.userBy("email", email) != null) {
            return fail(E_EMAIL_TAKEN);
        }
        if (phoneOwner(c.store, phone, callingCode, null) != null) {
            return fail(E_PHONE_TAKEN);
        }
        String smsCode = code(6), emailCode = code(6);
        c.store.send("sms", callingCode + phone, "Your verification code is " + smsCode);
        if (!email.isEmpty()) {
            c.store.send("email", email, "Your verification code is " + emailCode);
        }
        return message(merge(ok(), obj("otpForSMS", smsCode, "otpForEmail", emailCode)), "Verification code sent");
    }

    /** The profile reply of sign-in, sign-up and profile update. */
    static JsonObject profile(Store store, JsonObject user, String text) {
        JsonObject reply = ok();
        for (String key : new String[] {"first_name", "last_name", "email", "phone", "country_phone_code", "country",
                "city", "bio", "address", "zipcode", "picture", "login_by", "social_unique_id", "token", "referral_code",
                "wallet_currency_code"}) {
            reply.addProperty(key, s(user, key));
        }
        reply.addProperty("user_id", s(user, "_id"));
        for (String key : new String[] {"is_referral", "is_document_uploaded", "is_approved"}) {
            reply.addProperty(key, i(user, key));
        }
        reply.addProperty("use_as_a_dispatcher", b(user, "use_as_a_dispatcher"));
        reply.addProperty("wallet", round2(d(user, "wallet", 0)));
        reply.add("country_detail", arr(store.country(s(user, "country")).deepCopy()));
        return message(reply, text);
    }

    static void signIn(StubServer.Call c, JsonObject user) {
        user.addProperty("token", sha256(s(user, "_id") + System.nanoTime() + code(8)).substring(0, 32));
        user.addProperty("device_token", c.str("device_token"));
        user.addProperty("device_type", c.str("device_type"));
        user.addProperty("app_version", c.str("app_version"));
    }

    static JsonObject register(StubServer.Call c) {
        String loginBy = c.str("login_by").isEmpty() ? "manual" : c.str("login_by").toLowerCase(Locale.ROOT);
        boolean manual = loginBy.equals("manual");
        String email = c.str("email").toLowerCase(Locale.ROOT), phone = digits(c.str("phone"));
        String callingCode = c.str("country_phone_code"), social = c.str("social_unique_id");
        if (c.str("first_name").isEmpty() || phone.isEmpty() || (manual ? email.isEmpty() || c.str("password").isEmpty() : social.isEmpty())) {
            return fail(E_MISSING);
        }
        if ((!email.isEmpty() && c.store.userBy("email", email) != null)
                || (!social.isEmpty() && c.store.userBy("social_unique_id", social) != null)) {
            return fail(E_EMAIL_TAKEN);
        }
        if (phoneOwner(c.store, phone, callingCode, null) != null) {
            return fail(E_PHONE_TAKEN);
        }
        JsonObject country = c.store.country(c.str("country").isEmpty() ? callingCode : c.str("country"));
        String id = c.store.newId();
        String first = c.str("first_name").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        boolean hasMandatoryDocument = false;
        for (JsonObject type : Store.objects(c.store.settings.getAsJsonArray("user_documents"))) {
            hasMandatoryDocument |= i(type, "option") == 1;
        }
        JsonObject user = obj("_id", id, "first_name", c.str("first_name"), "last_name", c.str("last_name"),
                "email", email, "phone", phone, "country_phone_code", callingCode, "country", s(country, "countryname"),
                "city", c.str("city"), "address", c.str("address"), "zipcode", c.str("zipcode"), "bio", c.str("bio"),
                "password", manual ? sha256(c.str("password")) : "", "login_by", loginBy, "social_unique_id", social,
                "referral_code", (first.length() >= 3 ? first.substring(0, 3) : first + "USR".substring(first.length()))
                        + (1000 + c.store.users.size() + 1),
                "is_referral", b(country, "is_referral") ? 0 : 1, "referral_credit", 0, "total_referrals", 0,
                "wallet", 0, "is_use_wallet", 1, "wallet_currency_code", s(country, "currency_code"),
                "currency_sign", s(country, "currency_sign"),
                "use_as_a_dispatcher", contains(c.store.settings.getAsJsonArray("dispatcher_emails"), email),
                "is_approved", b(c.store.settings, "auto_approve_users") ? 1 : 0,
                "is_document_uploaded", hasMandatoryDocument ? 0 : 1, "created_at", iso(System.currentTimeMillis()));
        user.addProperty("picture", c.store.saveImage(c.str("pictureData"), id + "_profile"));
        c.store.users.put(id, user);
        signIn(c, user);
        return profile(c.store, user, "You are registered");
    }

    static boolean contains(JsonArray values, String wanted) {
        for (int k = 0; values != null && k < values.size(); k++) {
            if (values.get(k).getAsString().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject login(StubServer.Call c) {
        String loginBy = c.str("login_by").isEmpty() ? "manual" : c.str("login_by").toLowerCase(Locale.ROOT);
        JsonObject user;
        if (loginBy.equals("manual")) {
            user = c.store.userBy("email", c.str("email"));
            if (user == null || !s(user, "login_by").equals("manual")) {
                return fail(E_BAD_LOGIN);
            }
            if (!s(user, "password").equals(sha256(c.str("password")))) {
                return fail(E_WRONG_PASSWORD);
            }
        } else {
            user = c.store.userBy("social_unique_id", c.str("social_unique_id"));
            if (user == null) {
                String phone = digits(c.str("phone"));
                if (phone.isEmpty()) {
                    return fail(E_PHONE_NEEDED);
                }
                if (!c.flag("is_verified")) {
                    String smsCode = code(6);
                    c.store.send("sms", c.str("country_phone_code") + phone, "Your verification code is " + smsCode);
                    JsonObject reply = fail(E_OTP_SENT);
                    reply.addProperty("otpForSMS", smsCode);
                    return reply;
                }
                user = phoneOwner(c.store, phone, c.str("country_phone_code"), null);
                if (user == null) {
                    return fail(E_NOT_REGISTERED);
                }
                user.addProperty("social_unique_id", c.str("social_unique_id"));
                user.addProperty("login_by", loginBy);
            }
        }
        signIn(c, user);
        return profile(c.store, user, "You are signed in");
    }

    static JsonObject forgotPassword(StubServer.Call c) {
        JsonObject user = c.store.userBy("email", c.str("email"));
        if (user == null || !s(user, "login_by").equals("manual")) {
            return fail(E_BAD_LOGIN);
        }
        String password = Long.toString(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 45), 36);
        user.addProperty("password", sha256(password));
        c.store.send("email", s(user, "email"), "Your new password is " + password);
        return message(ok(), "A new password has been sent to " + s(user, "email"));
    }

    static JsonObject applyReferral(StubServer.Call c) {
        JsonObject user = c.user;
        if (c.integer("is_skip", 0) == 1) {
            user.addProperty("is_referral", 1);
            return message(merge(ok(), obj("is_referral", 1)), "Referral skipped");
        }
        if (!s(user, "referred_by").isEmpty()) {
            return fail(E_WRONG_STATE);
        }
        String code = c.str("referral_code");
        JsonObject country = c.store.country(s(user, "country"));
        JsonObject owner = c.store.userBy("referral_code", code);
        double credit;
        if (owner != null && owner != user) {
            credit = d(country, "referral_bonus_to_user", 0);
            owner.addProperty("referral_credit", round2(d(owner, "referral_credit", 0) + d(country, "referral_bonus_to_owner", 0)));
            owner.addProperty("total_referrals", i(owner, "total_referrals") + 1);
        } else {
            JsonObject promo = Store.find(Store.objects(c.store.referralCodes), "referral_code", code);
            if (promo == null || !b(promo, "is_active") || owner == user) {
                return fail(E_REFERRAL_INVALID);
            }
            credit = d(promo, "credit", 0);
        }
        user.addProperty("referral_credit", round2(d(user, "referral_credit", 0) + credit));
        user.addProperty("is_referral", 1);
        user.addProperty("referred_by", code);
        return message(merge(ok(), obj("is_referral", 1, "referral_credit", d(user, "referral_credit", 0))),
                "Referral applied: " + s(user, "wallet_currency_code") + " " + StubServer.money(credit) + " credit added");
    }
}
