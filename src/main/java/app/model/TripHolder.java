/*
 * Keeps the trip being put together as one process-wide object. getInstance always returns the
 * same instance, so every caller reads and writes the same pickup, dropoff, stop and home points,
 * their names and addresses, and the vehicle type, payment method, coupon code and note. Values
 * persist until overwritten and no method clears them, so a new trip starts with the previous
 * trip's values unless each is set again.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

public class TripHolder {
    /**
     * Created once when the class initialises, before any getInstance call can return it.
     */
    private static TripHolder ourInstance = new TripHolder();
    private String pickup_address, dropoff_address;
    /**
     * Points are stored apart from their address and name strings, so setting a pickup LatLng
     * leaves its address and name as they were.
     */
    private LatLng pickup_latlng, dropoff_latlng, stop_latlng, home_latlng;
    private String pickup_name, dropoff_name, stop_name;
    private String vehicle_type,payment_method,coupon_code,note;

    public static TripHolder getInstance() {
        return ourInstance;
    }

    /**
     * Private so that no other class can create a second instance and split the shared state.
     */
    private TripHolder() {
    }

    public String getNote() {
        return note;
    }

    public String getStopName() {
        return stop_name;
    }

    public String getVehicleType() {
        return vehicle_type;
    }

    public LatLng getStopLatLng() {
        return stop_latlng;
    }

    public String getCouponCode() {
        return coupon_code;
    }

    public LatLng getHomeLatLng() {
        return home_latlng;
    }

    public String getDropoffAddress() {
        return dropoff_address;
    }

    public LatLng getDropoffLatLng() {
        return dropoff_latlng;
    }

    public String getPickupAddress() {
        return pickup_address;
    }

    public LatLng getPickupLatLng() {
        return pickup_latlng;
    }

    public String getPaymentMethod() {
        return payment_method;
    }

    public String getDropoffName() {
        return dropoff_name;
    }

    public String getPickupName() {
        return pickup_name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStopName(String stop_name) {
        this.stop_name = stop_name;
    }

    public void setVehicleType(String vehicle_type) {
        this.vehicle_type = vehicle_type;
    }

    public void setStopLatLng(LatLng stop_latlng) {
        this.stop_latlng = stop_latlng;
    }

    public void setDropoffAddress(String dropoff_address) {
        this.dropoff_address = dropoff_address;
    }

    public void setDropoffLatLng(LatLng dropoff_latlng) {
        this.dropoff_latlng = dropoff_latlng;
    }

    public void setPickupAddress(String pickup_address) {
        this.pickup_address = pickup_address;
    }

    /**
     * Replaces the stored point; passing null clears it.
     */
    public void setPickupLatLng(LatLng pickup_latlng) {
        this.pickup_latlng = pickup_latlng;
    }

    public void setPaymentMethod(String payment_method) {
        this.payment_method = payment_method;
    }

    public void setDropoffName(String dropoff_name) {
        this.dropoff_name = dropoff_name;
    }

    public void setPickupName(String pickup_name) {
        this.pickup_name = pickup_name;
    }
}
