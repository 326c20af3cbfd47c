package app.model;

/**
 * The country code of the place the rider is in, as the geocoder gave it.
 */
public class CountryInfo {
    private static final CountryInfo INSTANCE = new CountryInfo();
    private String countryCode;

    public static CountryInfo getInstance() {
        return INSTANCE;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
