/*
 * A mutable place record pairing an id, name and address with a latitude and longitude. The
 * coordinates are primitive doubles, so an unset point reads as 0.0, 0.0 instead of null, and the
 * setters store any value without range checks.
 */
package app.model;

public class GeoPoint {
    private String address;
    private double latitude;
    private double longitude;
    private String name;

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
