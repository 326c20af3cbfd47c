/*
 * Holds one driver's offer as Gson reads it from JSON, mapping id, names, estimated time and offer
 * price to snake_case keys. There are no setters or constructors, so the values come only from
 * deserialisation and the getters return them unchanged. Price and time stay as the raw strings
 * sent, with no numeric parsing here.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverOffer {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("estimated_time")
    private String estimatedTime;

    @Expose
    @SerializedName("offer_price")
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
