// Stand-in for the Google Maps Android SDK's
// com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps is not on the build).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
