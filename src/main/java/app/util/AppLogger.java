package app.util;

import android.util.Log;

/**
 * Log lines of the app, under the caller's tag.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
