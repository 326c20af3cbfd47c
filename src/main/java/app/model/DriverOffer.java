package app.model;

import app.annotations.a_2;
import app.annotations.c_2;

/**
 * No setters exist, so these fields stay null unless set from outside this class. Price and time
 * are strings and must be parsed before arithmetic.
 */
public class DriverOffer {
    @a_2
    @c_2("id")
    private String id;

    @a_2
    @c_2("first_name")
    private String firstName;

    @a_2
    @c_2("last_name")
    private String lastName;

    @a_2
    @c_2("estimated_time")
    private String estimatedTime;

    @a_2
    @c_2("offer_price")
    private String offerPrice;

    public String getEstimatedTime() {
        return estimatedTime;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOfferPrice() {
        return offerPrice;
    }
}
