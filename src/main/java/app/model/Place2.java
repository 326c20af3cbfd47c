/*
 * Plain mutable holder for a place's name, address, phone and price level. Nothing is validated:
 * the strings stay null and priceLevel stays 0 until their setters run.
 */
package app.model;

public class Place2 {
    private String name;
    private String address;
    private String phone;
    private int priceLevel;

    public String getName() {
        return name;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
