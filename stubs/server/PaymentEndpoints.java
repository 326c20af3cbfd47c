/*
 * Part of the stand-in for the app's backend (see StubServer): saved cards, the wallet (top-up,
 * on/off, history) and the payment page hash. It also stands in for the payment gateway, a
 * billing service that is not rebuilt: its card page (request_page, which the app's web view
 * posts the order to) and its card tokenising (generate_card_token) answer as a gateway does
 * for an unpaid order: the card is declined and no token is issued.
 */
package server;

import static server.StubServer.E_BAD_AMOUNT;
import static server.StubServer.E_MISSING;
import static server.StubServer.E_NOT_FOUND;
import static server.StubServer.E_NO_CARD;
import static server.StubServer.E_PAYMENT_PENDING;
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

import java.util.List;

final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(StubServer server) {
        server.route("cards", true, PaymentEndpoints::cards);
        server.route("addcard", true, PaymentEndpoints::addCard);
        server.route("card_selection", true, PaymentEndpoints::selectCard);
        server.route("delete_card", true, PaymentEndpoints::deleteCard);
        server.route("add_wallet_amount", true, PaymentEndpoints::addWallet);
        server.route("change_user_wallet_status", true, c -> {
            c.user.addProperty("is_use_wallet", c.integer("is_use_wallet", 0) == 1 ? 1 : 0);
            return AccountEndpoints.merge(ok(), obj("is_use_wallet", i(c.user, "is_use_wallet")));
        });
        server.route("get_wallet_history", true, c -> {
            JsonArray history = new JsonArray();
            c.store.list("wallet_history", c.userId()).forEach(e -> history.add(e.deepCopy()));
            return AccountEndpoints.merge(ok(), obj("wallet_history", history));
        });
        server.route("generate_hash", false, c -> {
            JsonObject keys = c.store.settings.getAsJsonObject("app_keys");
            String order = "ORD" + c.store.newId();
            return AccountEndpoints.merge(ok(), obj("order_id", order, "merchant_id", s(keys, "marchant_id"),
                    "hash", sha256(s(keys, "marchant_id") + "|" + order + "|" + s(keys, "url_key"))));
        });
        server.route("generate_card_token", false, c -> obj("status", 0, "msg", "card_declined"));
        server.route("request_page", false, c -> obj("status_id", "0", "msg", "card_declined"));
    }

    static JsonObject cards(StubServer.Call c) {
        JsonArray cards = new JsonArray();
        c.store.list("cards", c.userId()).forEach(card -> cards.add(card.deepCopy()));
        return AccountEndpoints.merge(ok(), obj("wallet", round2(d(c.user, "wallet", 0)),
                "wallet_currency_code", s(c.user, "wallet_currency_code"), "is_use_wallet", i(c.user, "is_use_wallet"),
                "card", cards, "payment_gateway", c.store.settings.getAsJsonArray("payment_gateway").deepCopy()));
    }

    static JsonObject addCard(StubServer.Call c) {
        if (c.str("payment_token").isEmpty() || c.str("last_four").isEmpty()) {
            return fail(E_MISSING);
        }
        List<JsonObject> cards = c.store.list("cards", c.userId());
        String now = iso(System.currentTimeMillis());
        JsonObject card = obj("_id", c.store.newId(), "card_type", c.str("card_type"), "last_four", c.str("last_four"),
                "payment_token", c.str("payment_token"), "user_id", c.userId(), "customer_id", c.userId(),
                "is_default", cards.isEmpty() ? 1 : 0, "created_at", now, "updated_at", now);
        cards.add(card);
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), card), "Card added");
    }

    static JsonObject selectCard(StubServer.Call c) {
        List<JsonObject> cards = c.store.list("cards", c.userId());
        JsonObject chosen = Store.find(cards, "_id", c.str("card_id"));
        if (chosen == null) {
            return fail(E_NOT_FOUND);
        }
        cards.forEach(card -> card.addProperty("is_default", card == chosen ? 1 : 0));
        return AccountEndpoints.message(ok(), "Card selected");
    }

    static JsonObject deleteCard(StubServer.Call c) {
        List<JsonObject> cards = c.store.list("cards", c.userId());
        JsonObject card = Store.find(cards, "_id", c.str("card_id"));
        if (card == null) {
            return fail(E_NOT_FOUND);
        }
        if (cards.size() == 1 && TripEndpoints.hasPendingPayment(c.store, c.userId())) {
            return fail(E_PAYMENT_PENDING);
        }
        cards.remove(card);
        return AccountEndpoints.message(ok(), "Card deleted");
    }

    static JsonObject addWallet(StubServer.Call c) {
        double amount = c.num("wallet", 0);
        if (amount <= 0) {
            return fail(E_BAD_AMOUNT);
        }
        if (Store.find(c.store.list("cards", c.userId()), "_id", c.str("card_id")) == null) {
            return fail(E_NO_CARD);
        }
        c.store.changeWallet(c.user, amount, 2);
        return AccountEndpoints.message(AccountEndpoints.merge(ok(), obj("wallet", round2(d(c.user, "wallet", 0)),
                "wallet_currency_code", s(c.user, "wallet_currency_code"))),
                s(c.user, "wallet_currency_code") + " " + StubServer.money(amount) + " added to your wallet");
    }
}
