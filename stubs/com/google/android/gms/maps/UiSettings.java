// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.UiSettings
// (play-services-maps is not on the build): the map's on/off switches, held as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + myLocationButtonEnabled + ", mapToolbar=" + mapToolbarEnabled
                + ", zoomGestures=" + zoomGesturesEnabled + "}";
    }
}
