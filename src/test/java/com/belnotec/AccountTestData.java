package com.belnotec;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-side set-up for the sign-in tests: a user registered straight at the server, and the
 * messages (SMS, e-mail) the server would have sent.
 */
final class AccountTestData {
    static final String EMAIL = "asha.patel@mail.example";
    static final String PASSWORD = "secret12";
    static final String PHONE = "9876543210";

    private AccountTestData() {
    }

    /** A manual account in India with the test e-mail, password and phone. */
    static JSONObject registerUser(ServerRule server) throws Exception {
        return TestAccounts.post(server, "userregister", new JSONObject().put("first_name", "Asha").put("last_name", "Patel")
                .put("email", EMAIL).put("password", PASSWORD).put("phone", PHONE)
                .put("country_phone_code", "+91").put("country", "India").put("login_by", "manual"));
    }

    /** The text of the last message the server sent over the channel ("sms" or "email"). */
    static String lastMessage(ServerRule server, String channel) throws Exception {
        JSONArray messages = TestAccounts.post(server, "debug/outbox", null).getJSONArray("messages");
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (messages.getJSONObject(i).getString("channel").equals(channel)) {
                return messages.getJSONObject(i).getString("text");
            }
        }
        return null;
    }

    static String lastCode(ServerRule server) throws Exception {
        String text = lastMessage(server, "sms");
        return text.substring(text.lastIndexOf(' ') + 1);
    }
}
