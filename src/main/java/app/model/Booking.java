/*
 * Holds one parking booking read from JSON by Gson, each exposed field bound to its server key
 * through SerializedName, and lets it pass between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel are a matched pair that read and write the same fields in the same
 * order. Each nullable Integer or Double travels behind a presence byte, 0 for null and 1 for a
 * value, while Strings and the primitive total and totalTime are written directly. Getters expose
 * only some fields; the rest are kept and parcelled but cannot be read from outside.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Booking implements Parcelable {

    /**
     * Android's parcelling looks up this public static field by the name CREATOR to rebuild
     * bookings. createFromParcel hands the Parcel to the protected constructor, and newArray only
     * allocates, so newArray(3) returns an array of three nulls.
     */
    public final static Parcelable.Creator<Booking> CREATOR = new Creator<Booking>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return (new Booking[size]);
        }

    };
    /**
     * Expose only matters to a Gson built with excludeFieldsWithoutExposeAnnotation; every field
     * here carries it, so the same fields map either way.
     */
    @Expose
    @SerializedName("unique_id")
    private Integer uniqueId;
    @Expose
    @SerializedName("parking_type")
    private Integer parkingType;
    @Expose
    @SerializedName("user_id")
    private String userId;
    @Expose
    @SerializedName("address")
    private String address;
    /**
     * This key is capitalised, unlike the others, and Gson matches names case-sensitively, so the
     * JSON must send exactly Rate for this field to be filled.
     */
    @Expose
    @SerializedName("Rate")
    private String rate;
    /**
     * A primitive double, so a missing key leaves 0.0 instead of null, and it is parcelled with no
     * presence byte.
     */
    @Expose
    @SerializedName("total")
    private double total;
    @Expose
    @SerializedName("is_paid")
    private Integer isPaid;
    @Expose
    @SerializedName("wallet_payment")
    private Double walletPayment;
    @Expose
    @SerializedName("total_after_wallet_payment")
    private Double totalAfterWallet;
    @Expose
    @SerializedName("remaining_payment")
    private Double remainingPayment;
    @Expose
    @SerializedName("payment_mode")
    private Integer paymentMode;
    @Expose
    @SerializedName("_id")
    private String bookingId;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("payment_error_message")
    private String paymentErrorMessage;
    @Expose
    @SerializedName("payment_error")
    private String paymentError;
    /**
     * A primitive long, so an absent key reads as 0 and the parcel needs no presence byte for it.
     */
    @Expose
    @SerializedName("total_time")
    private long totalTime;
    @Expose
    @SerializedName("timezone")
    private String timezone;
    @Expose
    @SerializedName("admin_currencycode")
    private String adminCurrencyCode;
    @Expose
    @SerializedName("admin_currency")
    private String adminCurrency;
    @Expose
    @SerializedName("currencycode")
    private String currencyCode;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("vehicle_plate_no")
    private String vehiclePlateNo;
    @Expose
    @SerializedName("invoice_number")
    private String invoiceNumber;
    @Expose
    @SerializedName("end_time")
    private String endTime;
    @Expose
    @SerializedName("is_parking_end")
    private Integer isParkingEnd;
    @Expose
    @SerializedName("start_time")
    private String startTime;
    @Expose
    @SerializedName("is_parking_start")
    private Integer isParkingStart;

    /**
     * Reads the fields back in the order writeToParcel wrote them. Adding, removing or reordering
     * one field here without the same change there shifts every later read onto the wrong bytes
     * and corrupts the rest of the booking.
     */
    protected Booking(Parcel in) {
        // A presence byte of 0 means the writer had null, and any other value means an int
        // follows. For example, uniqueId 42 was written as byte 1 then int 42, and a missing
        // uniqueId as byte 0 alone.
        if (in.readByte() == 0) {
            this.uniqueId = null;
        } else {
            this.uniqueId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.parkingType = null;
        } else {
            this.parkingType = in.readInt();
        }
        // Strings need no presence byte because Parcel.writeString and readString carry null
        // themselves.
        this.userId = in.readString();
        this.address = in.readString();
        this.rate = in.readString();
        this.total = in.readDouble();
        if (in.readByte() == 0) {
            this.isPaid = null;
        } else {
            this.isPaid = in.readInt();
        }
        if (in.readByte() == 0) {
            this.walletPayment = null;
        } else {
            this.walletPayment = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.totalAfterWallet = null;
        } else {
            this.totalAfterWallet = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.remainingPayment = null;
        } else {
            this.remainingPayment = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.paymentMode = null;
        } else {
            this.paymentMode = in.readInt();
        }
        this.bookingId = in.readString();
        this.updatedAt = in.readString();
        this.createdAt = in.readString();
        this.paymentErrorMessage = in.readString();
        this.paymentError = in.readString();
        // Read as a long to match writeLong; reading an int here would consume only half of the
        // value and misalign everything after it.
        this.totalTime = in.readLong();
        this.timezone = in.readString();
        this.adminCurrencyCode = in.readString();
        this.adminCurrency = in.readString();
        this.currencyCode = in.readString();
        this.currency = in.readString();
        this.vehiclePlateNo = in.readString();
        this.invoiceNumber = in.readString();
        this.endTime = in.readString();
        if (in.readByte() == 0) {
            this.isParkingEnd = null;
        } else {
            this.isParkingEnd = in.readInt();
        }
        this.startTime = in.readString();
        if (in.readByte() == 0) {
            this.isParkingStart = null;
        } else {
            this.isParkingStart = in.readInt();
        }
    }

    /**
     * @return The address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return The currencyCode
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @return The currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @return The endTime
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * The parcel carries no file descriptors, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @return The bookingId
     */
    public String getBookingId() {
        return bookingId;
    }

    /**
     * @return The isParkingEnd
     */
    public Integer getIsParkingEnd() {
        // May return null when the JSON lacked the key or the parcel held a 0 presence byte, so
        // unboxing the result to int needs a null check first.
        return isParkingEnd;
    }

    /**
     * @return The paymentMode
     */
    public Integer getPaymentMode() {
        // Nullable for the same reasons as getIsParkingEnd, so check before unboxing.
        return paymentMode;
    }

    /**
     * @return The rate
     */
    public String getRate() {
        return rate;
    }

    /**
     * @return The startTime
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * @return The total
     */
    public double getTotal() {
        // Never null: an absent value reads as 0.0.
        return total;
    }

    /**
     * @return The vehiclePlateNo
     */
    public String getVehiclePlateNo() {
        return vehiclePlateNo;
    }

    /**
     * Writes every field in the exact order the Parcel constructor reads them; the flags argument
     * is not used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt takes a primitive, so passing a null Integer would throw NullPointerException
        // while unboxing. Each boxed field is therefore tested first and, when null, marked with a
        // 0 byte instead.
        if (uniqueId == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(uniqueId);
        }
        if (parkingType == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(parkingType);
        }
        dest.writeString(userId);
        dest.writeString(address);
        dest.writeString(rate);
        dest.writeDouble(total);
        if (isPaid == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(isPaid);
        }
        if (walletPayment == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeDouble(walletPayment);
        }
        if (totalAfterWallet == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeDouble(totalAfterWallet);
        }
        if (remainingPayment == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeDouble(remainingPayment);
        }
        if (paymentMode == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(paymentMode);
        }
        dest.writeString(bookingId);
        dest.writeString(updatedAt);
        dest.writeString(createdAt);
        dest.writeString(paymentErrorMessage);
        dest.writeString(paymentError);
        dest.writeLong(totalTime);
        dest.writeString(timezone);
        dest.writeString(adminCurrencyCode);
        dest.writeString(adminCurrency);
        dest.writeString(currencyCode);
        dest.writeString(currency);
        dest.writeString(vehiclePlateNo);
        dest.writeString(invoiceNumber);
        dest.writeString(endTime);
        if (isParkingEnd == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(isParkingEnd);
        }
        // startTime sits between the two parking flags both here and in the constructor, and both
        // places must keep that position.
        dest.writeString(startTime);
        if (isParkingStart == null) {
            dest.writeByte(((byte) (0)));
        } else {
            dest.writeByte(((byte) (1)));
            dest.writeInt(isParkingStart);
        }
    }

}
