package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.AppLogger;

/**
 * Sends one request as soon as it is made, off the main thread, and hands the reply to the
 * listener on the main thread: the body, or null when the request failed, so callers can close
 * their progress dialogs either way.
 * <p>
 * The system property {@code belnotec.server} names the host every request goes to (for example
 * "http://127.0.0.1:8089"); the path and query of the URL are kept. Unset, the URL is used as
 * written.
 */
public class HttpRequest {
    public static final String SERVER_SETTING = "belnotec.server";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    public HttpRequest(Context context, String url, JSONObject body, int requestCode,
                       ResponseListener listener, String method) {
        this(context, url, body, requestCode, listener, method, null);
    }

    public HttpRequest(Context context, String url, JSONObject body, int requestCode,
                       ResponseListener listener, String method, String authorization) {
        final String target = resolve(url.trim());
        final String payload = body == null ? null : body.toString();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            String reply = send(target, method, payload, authorization);
            main.post(() -> listener.onResponse(reply, requestCode));
        });
    }

    /**
     * The URL with its scheme and host replaced by the configured server, if one is set.
     */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_SETTING, "");
        if (server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "/" : url.substring(pathStart);
        return server.replaceAll("/+$", "") + rest;
    }

    private static String send(String url, String method, String payload, String authorization) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (payload != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            AppLogger.logException("HttpRequest", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
