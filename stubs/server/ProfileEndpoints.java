/*
 * Part of the stand-in for the app's backend (see StubServer): profile update (old password
 * checked), the rider's documents and their upload, emergency contacts and the notification list.
 */
package server;

import static server.StubServer.E_LIMIT;
import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_PHONE_TAKEN;
import static server.StubServer.E_WRONG_PASSWORD;
import static server.StubServer.E_WRONG_STATE;
import static server.StubServer.b;
import static server.StubServer.d;
import static server.StubServer.fail;
import static server.StubServer.i;
import static server.StubServer.iso;
import static server.StubServer.obj;
import static server.StubServer.ok;
import static server.StubServer.parseTime;
import static server.StubServer.s;
import static server.StubServer.sha256;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ProfileEndpoints {
    private ProfileEndpoints() {
    }

    static void register(StubServer server) {
        server.route("userupdate", true, ProfileEndpoints::update);
        server.route("getuserdocument", true, c -> {
            JsonArray out = new JsonArray();
            documents(c).forEach(doc -> out.add(doc.deepCopy()));
            return AccountEndpoints.merge(ok(), obj("userdocument", out));
        });
        server.route("uploaduserdocument", true, ProfileEndpoints::upload);
        server.route("get_emergency_contact_list", true, c -> {
            JsonArray out = new JsonArray();
            c.store.list("contacts", c.userId()).forEach(x -> out.add(x.deepCopy()));
            return AccountEndpoints.merge(ok(), obj("emergency_contact_data", out));
        });
        server.route("add_emergency_contact", true, c -> saveContact(c, null));
        server.route("update_emergency_contact", true, c -> {
            JsonObject contact = Store.find(c.store.list("contacts", c.userId()), "_id", c.str("emergency_contact_detail_id"));
            return contact == null ? fail(E_NOT_FOUND) : saveContact(c, contact);
        });
        server.route("delete_emergency_contact", true, c -> c.store.list("contacts", c.userId())
                .removeIf(x -> s(x, "_id").equals(c.str("emergency_contact_detail_id")))
                ? AccountEndpoints.message(ok(), "Contact deleted") : fail(E_NOT_FOUND));
        server.route("get_notification_list", false, ProfileEndpoints::notifications);
    }

    static JsonObject update(StubServer.Call c) {
        JsonObject user = c.user;
        if (s(user, "login_by").equals("manual") ? !s(user, "password").equals(sha256(c.str("old_password")))
                : !c.str("social_unique_id").isEmpty() && !c.str("social_unique_id").equals(s(user, "social_unique_id"))) {
            return fail(E_WRONG_PASSWORD);
        }
        String phone = AccountEndpoints.digits(c.str("phone"));
        String callingCode = c.str("country_phone_code").isEmpty() ? s(user, "country_phone_code") : c.str("country_phone_code");
        if (!phone.isEmpty() && AccountEndpoints.phoneOwner(c.store, phone, callingCode, user) != null) {
            return fail(E_PHONE_TAKEN);
        }
        for (String key : new String[] {"first_name", "last_name", "bio", "address", "zipcode"}) {
            if (c.body.has(key)) {
                user.addProperty(key, c.str(key));
            }
        }
        if (!phone.isEmpty()) {
            user.addProperty("phone", phone);
            user.addProperty("country_phone_code", callingCode);
        }
        if (!c.str("new_password").isEmpty() && s(user, "login_by").equals("manual")) {
            user.addProperty("password", sha256(c.str("new_password")));
        }
        String picture = c.store.saveImage(c.str("pictureData"), s(user, "_id") + "_profile");
        if (!picture.isEmpty()) {
            user.addProperty("picture", picture);
        }
        return AccountEndpoints.profile(c.store, user, "Your profile is updated");
    }

    /** The rider's documents, one per document type of the settings. */
    static List<JsonObject> documents(StubServer.Call c) {
        List<JsonObject> docs = c.store.list("documents", c.userId());
        if (docs.isEmpty()) {
            for (JsonObject type : Store.objects(c.store.settings.getAsJsonArray("user_documents"))) {
                docs.add(obj("_id", c.store.newId(), "document_id", s(type, "_id"), "name", s(type, "name"),
                        "option", i(type, "option"), "is_expired_date", b(type, "is_expired_date"),
                        "is_unique_code", b(type, "is_unique_code"), "is_uploaded", 0, "document_picture", "",
                        "unique_code", "", "expired_date", ""));
            }
        }
        return docs;
    }

    static JsonObject upload(StubServer.Call c) {
        List<JsonObject> docs = documents(c);
        JsonObject doc = Store.find(docs, "_id", c.str("document_id"));
        if (doc == null) {
            doc = Store.find(docs, "document_id", c.str("document_id"));
        }
        if (doc == null) {
            return fail(E_NOT_FOUND);
        }
        long expiry = parseTime(c.str("expired_date"));
        if (c.str("pictureData").isEmpty() || (b(doc, "is_unique_code") && c.str("unique_code").isEmpty())
                || (b(doc, "is_expired_date") && expiry < 0)) {
            return fail(E_MISSING);
        }
        if (expiry >= 0 && expiry + 86400000L < System.currentTimeMillis()) {
            return fail(E_WRONG_STATE);
        }
        String picture = c.store.saveImage(c.str("pictureData"), s(doc, "_id"));
        if (picture.isEmpty()) {
            return fail(E_MISSING);
        }
        doc.addProperty("document_picture", picture);
        doc.addProperty("is_uploaded", 1);
        doc.addProperty("unique_code", c.str("unique_code"));
        doc.addProperty("expired_date", expiry >= 0 ? iso(expiry) : "");
        boolean all = true;
        for (JsonObject d : docs) {
            all &= i(d, "option") != 1 || i(d, "is_uploaded") == 1;
        }
        c.user.addProperty("is_document_uploaded", all ? 1 : 0);
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("document_picture", picture, "is_uploaded", 1,
                "expired_date", s(doc, "expired_date"), "unique_code", s(doc, "unique_code"),
                "is_document_uploaded", all ? 1 : 0)), "Document uploaded");
    }

    static JsonObject saveContact(StubServer.Call c, JsonObject existing) {
        List<JsonObject> contacts = c.store.list("contacts", c.userId());
        String phone = AccountEndpoints.digits(c.str("phone"));
        if (phone.isEmpty() || c.str("name").isEmpty()) {
            return fail(E_MISSING);
        }
        JsonObject same = Store.find(contacts, "phone", phone);
        if (same != null && same != existing) {
            return fail(E_PHONE_TAKEN);
        }
        if (existing == null && contacts.size() >= (int) d(c.store.settings, "max_emergency_contacts", 5)) {
            return fail(E_LIMIT);
        }
        JsonObject contact = existing != null ? existing : obj("_id", c.store.newId());
        contact.addProperty("name", c.str("name"));
        contact.addProperty("phone", phone);
        contact.addProperty("is_always_share_ride_detail", c.integer("is_always_share_ride_detail", 0) == 1 ? 1 : 0);
        if (existing == null) {
            contacts.add(contact);
        }
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("emergency_contact_data", contact.deepCopy())),
                existing == null ? "Contact added" : "Contact updated");
    }

    static JsonObject notifications(StubServer.Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : Store.objects(c.store.settings.getAsJsonArray("notifications"))) {
            if (s(n, "country").isEmpty() || s(n, "country").equalsIgnoreCase(c.str("country"))) {
                found.add(n);
            }
        }
        found.sort(Comparator.comparing((JsonObject n) -> s(n, "created_at")).reversed());
        JsonArray list = new JsonArray();
        found.forEach(n -> list.add(obj("message", s(n, "message"), "created_at", s(n, "created_at"))));
        return AccountEndpoints.merge(ok(), obj("list", list));
    }
}
