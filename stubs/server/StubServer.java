/*
 * Stand-in for the app's own backend (the booking server behind every HttpRequest the app makes)
 * and for the Google web services it calls (Geocoding, Distance Matrix, Directions, Places
 * Autocomplete and Details). Neither can be had here. This is a small working replacement: it keeps
 * users, tokens, trips, cards, wallets, addresses, contacts, documents and parking sessions in
 * memory and computes every reply from that state and from the JSON data files in its data folder.
 * JDK HttpServer plus Gson only, so it also runs as a plain JVM program (see README-server.md).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class StubServer {

    // Error codes. The app reacts by number to: 451 token invalid (logs out), 464 payment pending,
    // 711 unknown number plate, 428 no driver near the pickup, 437 chosen driver gone (shown as
    // 406), 725 the request ended without a driver, and in social sign-in 430 phone number needed,
    // 704 code sent (otpForSMS), 403 account not registered. The others only pick an error text.
    static final String E_TOKEN = "451", E_PAYMENT_PENDING = "464", E_UNKNOWN_PLATE = "711",
            E_NO_DRIVER_NEARBY = "428", E_DRIVER_GONE = "437", E_NO_DRIVER_FOUND = "725",
            E_PHONE_NEEDED = "430", E_OTP_SENT = "704", E_NOT_REGISTERED = "403",
            E_MISSING = "400", E_BAD_LOGIN = "401", E_WRONG_PASSWORD = "402", E_EMAIL_TAKEN = "407",
            E_PHONE_TAKEN = "405", E_NOT_FOUND = "409", E_NO_TRIP = "410", E_NO_SERVICE = "411",
            E_PROMO_INVALID = "412", E_PROMO_USED = "413", E_REFERRAL_INVALID = "414",
            E_NO_CARD = "415", E_BAD_AMOUNT = "416", E_WRONG_STATE = "417", E_TRIP_RUNNING = "418",
            E_PARKING_RUNNING = "419", E_PLATE_NOT_VALID = "420", E_LIMIT = "421",
            E_NO_CONTACTS = "422", E_PROMO_NOT_FOR_PAYMENT = "426", E_SERVER = "500";

    /** Answers one request with the reply object. */
    interface Handler {
        JsonObject handle(Call c) throws Exception;
    }

    /** One request: its JSON body (query parameters merged in) and, on guarded routes, the user. */
    static final class Call {
        final Store store;
        final JsonObject body;
        JsonObject user;

        Call(Store store, JsonObject body) {
            this.store = store;
            this.body = body;
        }

        String str(String key) {
            return s(body, key);
        }

        double num(String key, double fallback) {
            return d(body, key, fallback);
        }

        int integer(String key, int fallback) {
            return (int) d(body, key, fallback);
        }

        boolean flag(String key) {
            return b(body, key);
        }

        String userId() {
            return s(user, "_id");
        }
    }

    private static final class Route {
        final Handler handler;
        final boolean guarded;

        Route(Handler handler, boolean guarded) {
            this.handler = handler;
            this.guarded = guarded;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        AccountEndpoints.register(this);
        MapEndpoints.register(this);
        TripEndpoints.register(this);
        DriverEndpoints.register(this);
        PaymentEndpoints.register(this);
        ProfileEndpoints.register(this);
        ParkingEndpoints.register(this);
        DispatcherEndpoints.register(this);
        GoogleEndpoints.register(this);
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with a fresh state. */
    public static StubServer start(int port) {
        try {
            Store store = new Store(Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StubServer server = new StubServer(http, store);
            http.createContext("/", server::serve);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.baseUrl());
    }

    /**
     * Registers a route. The key is the last path segment ("userslogin") or the last two
     * ("driver/accept", "geocode/json"). A guarded route needs user_id (or provider_id) with the
     * token issued at sign-in, else it answers 451.
     */
    void route(String key, boolean guarded, Handler handler) {
        routes.put(key, new Route(handler, guarded));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            List<String> segments = new ArrayList<>();
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.trim().isEmpty()) {
                    segments.add(part.trim());
                }
            }
            int n = segments.size();
            String path = String.join("/", segments);
            Route route = n >= 2 ? routes.get(segments.get(n - 2) + "/" + segments.get(n - 1)) : null;
            if (route == null && n >= 1) {
                route = routes.get(segments.get(n - 1));
            }
            byte[] file = store.file(path);
            if (file != null) {
                out = file;
                type = path.equals("terms") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (route == null) {
                status = 404;
                out = GSON.toJson(fail("404")).getBytes(StandardCharsets.UTF_8);
            } else {
                Call call = new Call(store, readBody(exchange));
                TripEndpoints.tick(store);
                JsonObject reply;
                if (route.guarded && (call.user = signedInUser(call.body)) == null) {
                    reply = fail(E_TOKEN);
                } else {
                    reply = route.handler.handle(call);
                }
                out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = GSON.toJson(fail(E_SERVER)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The body as a JSON object (a form body is read as pairs), with query parameters added. */
    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JsonObject body = new JsonObject();
        if (text.startsWith("{")) {
            body = JsonParser.parseString(text).getAsJsonObject();
        } else if (!text.isEmpty()) {
            addPairs(body, text);
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            addPairs(body, query);
        }
        return body;
    }

    private static void addPairs(JsonObject target, String pairs) {
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty() && !target.has(key)) {
                target.addProperty(key, value);
            }
        }
    }

    private JsonObject signedInUser(JsonObject body) {
        String id = s(body, "user_id");
        if (id.isEmpty()) {
            id = s(body, "provider_id");
        }
        JsonObject user = store.users.get(id);
        String token = s(body, "token");
        return user != null && !token.isEmpty() && token.equals(s(user, "token")) ? user : null;
    }

    // ---- JSON helpers -------------------------------------------------------------------------

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject fail(String errorCode) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error_code", errorCode);
        return o;
    }

    /** An object from key/value pairs; values are strings, numbers, booleans, JSON or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.add((String) pairs[i], json(pairs[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(json(v));
        }
        return a;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(v.toString());
    }

    /** A value as text: "" when absent or null, numbers without a needless ".0". */
    static String s(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive()) {
            return e.toString();
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsDouble() == Math.rint(p.getAsDouble()) && !p.getAsString().contains("e")) {
            return String.valueOf(p.getAsLong());
        }
        return p.getAsString().trim();
    }

    /** A number (also read from text); the fallback when absent, empty or not a number. */
    static double d(JsonObject o, String key, double fallback) {
        String text = s(o, key);
        if (text.equalsIgnoreCase("true")) {
            return 1;
        }
        try {
            return text.isEmpty() ? fallback : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int i(JsonObject o, String key) {
        return (int) d(o, key, 0);
    }

    /** true, "true", 1 and "1" count as true. */
    static boolean b(JsonObject o, String key) {
        String text = s(o, key);
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** An amount as text with at most two decimals: 170 gives "170", 12.5 gives "12.5". */
    static String money(double v) {
        return s(obj("v", round2(v)), "v");
    }

    // ---- time and hashing ---------------------------------------------------------------------

    /** The time in the server's format, e.g. 2024-05-01T10:15:00.000Z (UTC). */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** Reads the server format or a plain yyyy-MM-dd date (UTC); -1 when it is neither. */
    static long parseTime(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return -1;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
