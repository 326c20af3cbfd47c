package server;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

/**
 * Test-only access to what the server replacement holds: moves records back in time, as if they
 * had been made days earlier.
 */
public final class ServerData {
    private static final long DAY = 86400000L;

    private ServerData() {
    }

    private static Store store(StubServer server) throws Exception {
        Field field = StubServer.class.getDeclaredField("store");
        field.setAccessible(true);
        return (Store) field.get(server);
    }

    private static void shift(JsonObject record, String key, int days) {
        record.addProperty(key, StubServer.iso(StubServer.parseTime(StubServer.s(record, key)) - days * DAY));
    }

    /** Books the trip the given number of days earlier. */
    public static void moveTripBack(StubServer server, String tripId, int days) throws Exception {
        shift(store(server).trips.get(tripId), "user_create_time", days);
    }

    /** Moves the user's newest wallet entry the given number of days back. */
    public static void moveNewestWalletEntryBack(StubServer server, String userId, int days) throws Exception {
        shift(store(server).list("wallet_history", userId).get(0), "created_at", days);
    }
}
