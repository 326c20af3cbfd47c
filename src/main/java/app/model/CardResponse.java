package app.model;

import app.annotations.Expose;
import app.annotations.FieldAlias;

public class CardResponse {

    @Expose
    @FieldAlias("status_id")
    private String statusId;
    @Expose
    @FieldAlias("token")
    private String token;
    @Expose
    @FieldAlias("cc_num")
    private String cardNumber;
    @Expose
    @FieldAlias("cc_type")
    private String cardType;
    @Expose
    @FieldAlias("msg")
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
