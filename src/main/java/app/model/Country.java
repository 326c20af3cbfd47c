/*
 * Holds one country's name, calling code and phone length limits, filled through setters and read
 * through getters whose names differ from the fields'.
 */
package app.model;

/**
 * A country the user can register in: its name, calling code and allowed phone lengths.
 */
public class Country {
    private String name;
    /**
     * Read through getCountryPhoneCode.
     */
    private String callingCode;
    /**
     * The maximum length, read through getMaxPhoneLength.
     */
    private int phoneLength;
    private int minPhoneLength;

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryName() {
        return name;
    }

    public void setCallingCode(String callingCode) {
        this.callingCode = callingCode;
    }

    public String getCountryPhoneCode() {
        return callingCode;
    }

    public void setPhoneLength(int phoneLength) {
        this.phoneLength = phoneLength;
    }

    public int getMaxPhoneLength() {
        return phoneLength;
    }

    public void setMinPhoneLength(int minPhoneLength) {
        this.minPhoneLength = minPhoneLength;
    }

    public int getMinPhoneLength() {
        return minPhoneLength;
    }

}
