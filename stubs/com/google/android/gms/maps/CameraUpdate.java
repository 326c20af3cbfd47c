// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.CameraUpdate
// (play-services-maps is not on the build): a camera move, worked out against the map it is
// applied to (its size, padding and current camera).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition from(CameraPosition current, GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
