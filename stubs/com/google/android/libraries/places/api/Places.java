// Stand-in for the Places SDK's com.google.android.libraries.places.api.Places
// (the Places SDK is not served at a usable version). Its clients ask the Google place web
// services (autocomplete and details JSON) at the address app.network.HttpRequest.resolve gives,
// with an HTTP GET off the main thread, and complete their Task on the main thread.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.network.HttpRequest;

public final class Places {
    private static final String WEB_SERVICE = "https://maps.googleapis.com/maps/api/place/";
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key == null ? "" : key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new WebPlacesClient(apiKey);
    }

    private interface Parser<T> {
        T parse(JSONObject reply) throws Exception;
    }

    private static final class WebPlacesClient implements PlacesClient {
        private static final ExecutorService NETWORK = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "places-client");
            thread.setDaemon(true);
            return thread;
        });
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        private final String key;

        WebPlacesClient(String key) {
            this.key = key;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                FindAutocompletePredictionsRequest request) {
            StringBuilder url = new StringBuilder(WEB_SERVICE).append("autocomplete/json?input=")
                    .append(encode(request.getQuery() == null ? "" : request.getQuery()));
            if (!TextUtils.isEmpty(request.getCountry())) {
                url.append("&components=").append(encode("country:" + request.getCountry()));
            }
            RectangularBounds bias = request.getLocationBias();
            if (bias != null) {
                url.append("&locationbias=").append(encode("rectangle:"
                        + bias.getSouthwest().latitude + "," + bias.getSouthwest().longitude + "|"
                        + bias.getNortheast().latitude + "," + bias.getNortheast().longitude));
            }
            if (request.getSessionToken() != null) {
                url.append("&sessiontoken=").append(encode(request.getSessionToken().toString()));
            }
            url.append("&key=").append(encode(key));
            return get(url.toString(), reply -> {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                JSONArray list = reply.optJSONArray("predictions");
                for (int i = 0; list != null && i < list.length(); i++) {
                    predictions.add(new AutocompletePrediction(list.getJSONObject(i)));
                }
                return FindAutocompletePredictionsResponse.newInstance(predictions);
            });
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
            List<String> fields = new ArrayList<>();
            for (Place.Field field : request.getPlaceFields()) {
                fields.add(field == Place.Field.ID ? "place_id"
                        : field == Place.Field.NAME ? "name"
                        : field == Place.Field.ADDRESS ? "formatted_address" : "geometry");
            }
            String url = WEB_SERVICE + "details/json?place_id=" + encode(request.getPlaceId())
                    + "&fields=" + encode(TextUtils.join(",", fields)) + "&key=" + encode(key);
            return get(url, reply -> {
                JSONObject result = reply.optJSONObject("result");
                if (result == null) {
                    throw new IOException("place details reply has no result");
                }
                return FetchPlaceResponse.newInstance(new Place(result, request.getPlaceFields()));
            });
        }

        /** GETs the URL on a worker thread and completes the task with the parsed reply on the main thread. */
        private static <T> Task<T> get(final String url, final Parser<T> parser) {
            final TaskCompletionSource<T> source = new TaskCompletionSource<>();
            NETWORK.execute(() -> {
                T result = null;
                Exception error = null;
                // A failure ends the task with the IOException or JSONException raised here: a
                // non-2xx HTTP code, a status other than OK or ZERO_RESULTS, unreadable JSON, or a
                // details reply without a result. It is never the ApiException carrying a Status
                // that the Places SDK fails its tasks with, so callers that test for ApiException
                // will not match.
                try {
                    JSONObject reply = new JSONObject(download(HttpRequest.resolve(url)));
                    String status = reply.optString("status", "OK");
                    if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                        throw new IOException("place web service status " + status
                                + (reply.has("error_message") ? ": " + reply.optString("error_message") : ""));
                    }
                    result = parser.parse(reply);
                } catch (Exception e) {
                    error = e;
                }
                final T answer = result;
                final Exception failure = error;
                MAIN.post(() -> {
                    if (failure == null) {
                        source.setResult(answer);
                    } else {
                        source.setException(failure);
                    }
                });
            });
            return source.getTask();
        }

        private static String download(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " from " + address);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
