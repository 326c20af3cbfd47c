// Stand-in for the Google Maps Android SDK's com.google.android.gms.maps.model.MapStyleOptions
// (play-services-maps is not on the build): a map style, as the JSON text of its style rules.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Reads a raw resource; a missing one throws Resources.NotFoundException. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId)
            throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("failed to read style resource " + resourceId + ": " + e);
        }
    }

    /** Stand-in helper (not in the real API): the style JSON, read by GoogleMap.setMapStyle. */
    public String stubJson() {
        return json;
    }
}
