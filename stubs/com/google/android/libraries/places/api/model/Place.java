// Stand-in for the Places SDK's com.google.android.libraries.places.api.model.Place
// (the Places SDK is not served at a usable version): a place as the place details web service
// describes it. Only the fields that were asked for are filled; the others stay null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.List;

public final class Place {
    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    /**
     * Stand-in: built by PlacesClient from the web service's result object
     * (place_id, name, formatted_address, geometry{location{lat,lng}}).
     */
    public Place(JSONObject result, List<Field> fields) {
        id = fields.contains(Field.ID) ? result.optString("place_id", null) : null;
        name = fields.contains(Field.NAME) ? result.optString("name", null) : null;
        address = fields.contains(Field.ADDRESS) ? result.optString("formatted_address", null) : null;
        JSONObject geometry = result.optJSONObject("geometry");
        JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
        latLng = fields.contains(Field.LAT_LNG) && location != null && location.has("lat") && location.has("lng")
                ? new LatLng(location.optDouble("lat"), location.optDouble("lng")) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }
}
