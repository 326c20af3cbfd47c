// Stand-in for the Places SDK's com.google.android.libraries.places.api.model.AutocompleteSessionToken
// (the Places SDK is not served at a usable version): a random id that groups autocomplete
// requests into one session; sent as the web service's sessiontoken.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String token;

    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return token;
    }
}
