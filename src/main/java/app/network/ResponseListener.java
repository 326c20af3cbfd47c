package app.network;

/**
 * Receives the reply of an HttpRequest on the main thread: the body, or null when the request
 * failed, with the request code the caller gave.
 */
public interface ResponseListener {
    void onResponse(String response, int requestCode);
}
