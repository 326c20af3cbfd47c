// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.OnMapReadyCallback
// (play-services-maps is not on the build).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
