/*
 * A mutable bean for the details of a ride: driver name and phone, vehicle plate, pickup and
 * dropoff notes, passenger count, and whether the ride is prepaid and shared. Each setter stores
 * its argument unchanged and each getter returns it. Counts start at 0, flags at false and text at
 * null until set.
 */
package app.model;

public class RideInfo {
    private String driverName;
    private String driverPhone;
    private boolean isPrepaid;
    private String pickupNote;
    private String dropoffNote;
    private String vehiclePlate;
    /**
     * Stored without bounds checks, so any int, zero or negative included, is kept as given.
     */
    private int passengerCount;
    private boolean isShared;
    private int capacity;

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getPickupNote() {
        return pickupNote;
    }

    public String getDropoffNote() {
        return dropoffNote;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public boolean isPrepaid() {
        return isPrepaid;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public void setPickupNote(String pickupNote) {
        this.pickupNote = pickupNote;
    }

    public void setDropoffNote(String dropoffNote) {
        this.dropoffNote = dropoffNote;
    }

    /**
     * Writes isPrepaid, which isPrepaid() returns; setShared does the same for isShared.
     */
    public void setPrepaid(boolean prepaid) {
        isPrepaid = prepaid;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public void setUnusedCount(int count) {
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }
}
