package com.belnotec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Talks to the server replacement directly, as another device would: signs a rider up and plays
 * the driver's side.
 */
public final class TestAccounts {
    private static long phone = 9000000000L;

    private TestAccounts() {
    }

    /** Registers a rider and returns the server's reply (user_id, token ...). */
    public static JSONObject register(ServerRule rule, String email) throws Exception {
        return post(rule, "userregister", new JSONObject().put("first_name", "Test").put("last_name", "Rider")
                .put("email", email).put("password", "secret1").put("phone", String.valueOf(++phone))
                .put("country_phone_code", "+91").put("login_by", "manual"));
    }

    /** Posts the body to the server (a GET without one) and returns its JSON reply. */
    public static JSONObject post(ServerRule rule, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(rule.server.baseUrl() + "/" + path).openConnection();
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}
