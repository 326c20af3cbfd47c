/*
 * Keeps one process-wide record of a trip's pickup and drop points, schedule text, vehicle choice,
 * distance and duration figures, status and notes. The single instance is created eagerly and
 * reached through getInstance(), so every caller shares the same fields. clearPickup and clearDrop
 * reset one end of the trip, and clearAll runs both. Neither touches currentLatLng, the vehicle,
 * timing or distance fields, the notes, or the city and country details, so those survive a clear.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

public class TripData {
    /**
     * Built during class initialization, so getInstance() never returns null.
     */
    private static TripData instance = new TripData();
    
    private String pickupAddress;
    private String pickupTitle;
    private String dropTitle;
    private String dropAddress;
    private LatLng pickupLatLng;
    private LatLng dropLatLng;
    /**
     * Separate from pickupLatLng; none of the clear methods reset it.
     */
    private LatLng currentLatLng;
    private String pickupDate;
    private String pickupTimeText;
    private String dropTime;
    private String vehicleType;
    private String vehicleName;
    private double estimatedDistance;
    private double estimatedDuration;
    /**
     * The final distance and duration are kept apart from the estimated ones, and nothing here
     * copies or compares them.
     */
    private double finalDistance;
    private double finalDuration;
    private String status;
    private String note;
    /**
     * A second notes field beside note. setNote and setNotes write different fields, and getNote
     * and getNotes read them back separately.
     */
    private String notes;

    // Singleton
    private TripData() {}

    public static TripData getInstance() {
        return instance;
    }

    public void setCurrentLatLng(LatLng latLng) {
        this.currentLatLng = latLng;
    }

    public void setPickupTitle(String pickupTitle) {
        this.pickupTitle = pickupTitle;
    }

    public void setDropLatLng(LatLng dropLatLng) {
        this.dropLatLng = dropLatLng;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEstimatedDistance(double estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    public void setEstimatedDuration(double estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public void setPickupLatLng(LatLng pickupLatLng) {
        this.pickupLatLng = pickupLatLng;
    }

    public void setDropTime(String dropTime) {
        this.dropTime = dropTime;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public void setDropTitle(String dropTitle) {
        this.dropTitle = dropTitle;
    }

    public void setLegacyNotes(String notes) {
        // Value is not stored.
    }

    public void setLegacyLabel(String dropTitle) {
        // Value is not stored.
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFinalDistance(double finalDistance) {
        this.finalDistance = finalDistance;
    }

    public void setFinalDuration(double finalDuration) {
        this.finalDuration = finalDuration;
    }

    /**
     * Sets dropLatLng to null and dropAddress and dropTitle to empty strings; the pickup fields
     * are left as they are.
     */
    public void clearDrop() {
        // Clearing writes empty strings rather than null for the title and address, so after
        // clearDrop() getDropTitle() returns "" while getDropLatLng() returns null.
        setDropLatLng(null);
        setDropTitle("");
        setDropAddress("");
    }

    /**
     * Sets pickupLatLng to null and pickupAddress and pickupTitle to empty strings; the drop
     * fields are left as they are.
     */
    public void clearPickup() {
        // This mirrors clearDrop: afterwards getPickupAddress() and getPickupTitle() return ""
        // while getPickupLatLng() returns null.
        setPickupLatLng(null);
        setPickupAddress("");
        setPickupTitle("");
    }

    public String getNotes() {
        return notes;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public String getPickupTimeText() {
        return pickupTimeText;
    }

    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    public String getPickupTitle() {
        return pickupTitle;
    }

    public LatLng getDropLatLng() {
        return dropLatLng;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getStatus() {
        return status;
    }

    public double getEstimatedDistance() {
        return estimatedDistance;
    }

    public double getEstimatedDuration() {
        return estimatedDuration;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public LatLng getPickupLatLng() {
        return pickupLatLng;
    }

    public String getDropTime() {
        return dropTime;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public String getDropTitle() {
        return dropTitle;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getNote() {
        return note;
    }

    public double getFinalDistance() {
        return finalDistance;
    }

    public double getFinalDuration() {
        return finalDuration;
    }

    /**
     * Clears the pickup and then the drop. Since each clear touches only its own end, the order
     * has no effect on the result.
     */
    public void clearAll() {
        clearPickup();
        clearDrop();
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public void setPickupTimeText(String pickupTimeText) {
        this.pickupTimeText = pickupTimeText;
    }

    /** The pickup's city, country and sub-admin area, for the city's vehicle types. */
    private String cityName;
    private String countryName;
    private String subAdminArea;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }
}
