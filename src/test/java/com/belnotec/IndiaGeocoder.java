package com.belnotec;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for tests that put the device in Ahmedabad: every position is on Relief
 * Road, Ahmedabad, India (Robolectric's own geocoder knows no places).
 */
@Implements(Geocoder.class)
public class IndiaGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Relief Road, Ahmedabad");
        address.setCountryName("India");
        address.setCountryCode("IN");
        address.setLocality("Ahmedabad");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
