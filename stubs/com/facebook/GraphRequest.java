/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest). Only the "me" request:
 * it answers, on the main looper, with the profile of the device account the token was issued for
 * (id, name, email, first_name, last_name; names from the account name's local part).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** "fields" (comma-separated) limits the answer to those fields; id is always there. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = select(profile(), parameters.getString("fields"));
            if (callback != null) callback.onCompleted(me, new GraphResponse(me));
        });
    }

    private JSONObject profile() {
        String account = token.getAccountName(); // an e-mail address, unless the account is named otherwise
        String[] words = account.substring(0, account.contains("@") ? account.indexOf('@') : account.length())
                .split("[._\\-+\\s]+");
        StringBuilder last = new StringBuilder();
        for (int i = 1; i < words.length; i++) last.append(i > 1 ? " " : "").append(capitalize(words[i]));
        String first = capitalize(words[0]);
        try {
            JSONObject me = new JSONObject()
                    .put("id", token.getUserId())
                    .put("name", last.length() == 0 ? first : first + " " + last)
                    .put("first_name", first)
                    .put("last_name", last.toString());
            return account.contains("@") ? me.put("email", account) : me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject select(JSONObject profile, String fields) {
        if (fields == null) return profile;
        JSONObject selected = new JSONObject();
        try {
            selected.put("id", profile.get("id"));
            for (String field : fields.split(",")) {
                if (profile.has(field.trim())) selected.put(field.trim(), profile.get(field.trim()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return selected;
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
