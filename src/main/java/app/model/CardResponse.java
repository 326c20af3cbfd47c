/*
 * Holds a card-related server reply that Gson fills from the status_id, token, cc_num, cc_type and
 * msg keys. Every field is a String with only a getter, so the values come only from
 * deserialization.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardResponse {

    @Expose
    @SerializedName("status_id")
    private String statusId;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("cc_num")
    private String cardNumber;
    @Expose
    @SerializedName("cc_type")
    private String cardType;
    @Expose
    @SerializedName("msg")
    private String message;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMessage() {
        return message;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getToken() {
        return token;
    }

}
