// Stand-in for the Places SDK's com.google.android.libraries.places.api.net.PlacesClient
// (the Places SDK is not served at a usable version). Places.createClient gives one that asks the
// place web services (through app.network.HttpRequest.resolve) and answers on the main thread.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
