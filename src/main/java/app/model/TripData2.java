/*
 * Carries one trip record in two forms: Gson fills the fields from JSON under the keys given by
 * each @SerializedName, and Android's Parcelable mechanism flattens the record into a Parcel and
 * rebuilds it. writeToParcel emits the fields in one fixed sequence, and the Parcel constructor,
 * reached through CREATOR, consumes that same sequence, so the two must change together; the
 * sequence does not follow the declaration order. Nullable numbers travel behind a presence byte,
 * Booleans as one three-valued byte, and Strings and LatLng values through Parcel's own null
 * handling. Accessors exist for only some fields; the rest are filled by Gson or by unparcelling.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Plain data holder with no validation: any field may be null after JSON parsing or unparcelling,
 * so callers must check before unboxing an Integer, Double or Boolean value, since unboxing null
 * throws NullPointerException.
 */
public class TripData2 implements Parcelable {

    /**
     * Filled from the JSON key _id and exposed through getRecordId and setRecordId; as a String it
     * is parcelled with writeString, which keeps null as null.
     */
    @Expose
    @SerializedName(value = "_id")
    private String recordId;
    @Expose
    @SerializedName(value = "provider_type_id")
    private String providerTypeId;
    /**
     * Numbers use boxed Integer rather than int so that a key absent from the JSON stays null;
     * writeToParcel then preserves that null through a presence byte instead of turning it into 0.
     */
    @Expose
    @SerializedName(value = "provider_type")
    private Integer providerType;
    @Expose
    @SerializedName(value = "trip_service_city_type_id")
    private String tripServiceCityTypeId;
    @Expose
    @SerializedName(value = "user_type")
    private Integer userType;
    /**
     * Settable through setUniqueId but has no getter here; it is parcelled as a nullable Integer
     * right after userType.
     */
    @Expose
    @SerializedName(value = "unique_id")
    private Integer uniqueId;
    @Expose
    @SerializedName(value = "service_type_id")
    private String serviceTypeId;
    @Expose
    @SerializedName(value = "confirmed_provider")
    private String confirmedProvider;
    @Expose
    @SerializedName(value = "current_provider")
    private String currentProvider;
    @Expose
    @SerializedName(value = "user_id")
    private String userId;
    @Expose
    @SerializedName(value = "provider_id")
    private String providerId;
    @Expose
    @SerializedName(value = "trip_type")
    private Integer tripType;
    /**
     * Flag-like fields such as this one are typed Integer, not Boolean, so they are parcelled with
     * the presence-byte scheme; changing one to Boolean would also require switching both Parcel
     * methods to the three-valued byte encoding used for isTip.
     */
    @Expose
    @SerializedName(value = "is_provider_accepted")
    private Integer isProviderAccepted;
    @Expose
    @SerializedName(value = "is_provider_status")
    private Integer isProviderStatus;
    @Expose
    @SerializedName(value = "is_trip_cancelled_by_provider")
    private Integer isTripCancelledByProvider;
    @Expose
    @SerializedName(value = "is_min_fare_used")
    private Integer isMinFareUsed;
    @Expose
    @SerializedName(value = "is_user_rated")
    private Integer isUserRated;
    @Expose
    @SerializedName(value = "is_provider_rated")
    private Integer isProviderRated;
    @Expose
    @SerializedName(value = "is_surge_hours")
    private Integer isSurgeHours;
    @Expose
    @SerializedName(value = "is_cancellation_fee")
    private Integer isCancellationFee;
    @Expose
    @SerializedName(value = "is_paid")
    private Integer isPaid;
    @Expose
    @SerializedName(value = "is_pending_payments")
    private Integer isPendingPayments;
    @Expose
    @SerializedName(value = "promo_code")
    private String promoCode;
    @Expose
    @SerializedName(value = "current_rate")
    private Integer currentRate;
    @Expose
    @SerializedName(value = "wallet_current_rate")
    private Integer walletCurrentRate;
    /**
     * Exposed through getUnit and setUnit; like every Integer field it can be null, so reading it
     * into an int without a check throws when the JSON lacked the key.
     */
    @Expose
    @SerializedName(value = "unit")
    private Integer unit;
    /**
     * Distance and time totals are Strings, unlike the Integer cost fields beside them, so they
     * are copied verbatim with writeString and any numeric parsing is left to whoever reads them.
     */
    @Expose
    @SerializedName(value = "total_distance")
    private String totalDistance;
    @Expose
    @SerializedName(value = "total_time")
    private String totalTime;
    @Expose
    @SerializedName(value = "total_waiting_time")
    private Integer totalWaitingTime;
    /**
     * Each cost and total in this block is a whole-number Integer; when the JSON carries a
     * fractional value such as 12.5 for one of these keys, Gson fails with a JsonSyntaxException
     * rather than rounding it.
     */
    @Expose
    @SerializedName(value = "base_distance_cost")
    private Integer baseDistanceCost;
    @Expose
    @SerializedName(value = "distance_cost")
    private Integer distanceCost;
    @Expose
    @SerializedName(value = "time_cost")
    private Integer timeCost;
    @Expose
    @SerializedName(value = "waiting_time_cost")
    private Integer waitingTimeCost;
    @Expose
    @SerializedName(value = "total_service_fees")
    private Integer totalServiceFees;
    @Expose
    @SerializedName(value = "tax_fee")
    private Integer taxFee;
    @Expose
    @SerializedName(value = "total_after_tax_fees")
    private Integer totalAfterTaxFees;
    @Expose
    @SerializedName(value = "surge_fee")
    private Integer surgeFee;
    @Expose
    @SerializedName(value = "total_after_surge_fees")
    private Integer totalAfterSurgeFees;
    @Expose
    @SerializedName(value = "promo_payment")
    private Integer promoPayment;
    @Expose
    @SerializedName(value = "total_after_promo_payment")
    private Integer totalAfterPromoPayment;
    @Expose
    @SerializedName(value = "referral_payment")
    private Integer referralPayment;
    @Expose
    @SerializedName(value = "total_after_referral_payment")
    private Integer totalAfterReferralPayment;
    @Expose
    @SerializedName(value = "total")
    private Integer total;
    @Expose
    @SerializedName(value = "total_after_wallet_payment")
    private Integer totalAfterWalletPayment;
    @Expose
    @SerializedName(value = "remaining_payment")
    private Integer remainingPayment;
    @Expose
    @SerializedName(value = "payment_mode")
    private Integer paymentMode;
    @Expose
    @SerializedName(value = "cash_payment")
    private Integer cashPayment;
    @Expose
    @SerializedName(value = "card_payment")
    private Integer cardPayment;
    @Expose
    @SerializedName(value = "wallet_payment")
    private Integer walletPayment;
    /**
     * The only Double among the amounts, so it is written with writeDouble and read with
     * readDouble; its presence byte works as for the Integer fields, e.g. 12.5 travels as byte 1
     * followed by the double 12.5.
     */
    @Expose
    @SerializedName(value = "provider_service_fees")
    private Double providerServiceFees;
    @Expose
    @SerializedName(value = "total_in_admin_currency")
    private Integer totalInAdminCurrency;
    @Expose
    @SerializedName(value = "service_total_in_admin_currency")
    private Integer serviceTotalInAdminCurrency;
    @Expose
    @SerializedName(value = "provider_service_fees_in_admin_currency")
    private Integer providerServiceFeesInAdminCurrency;
    @Expose
    @SerializedName(value = "promo_referral_amount")
    private Integer promoReferralAmount;
    /**
     * Boolean fields do not use the presence-byte scheme; writeToParcel packs each into one byte:
     * 0 for null, 1 for true, 2 for false, and the Parcel constructor maps 0 back to null and any
     * other byte to whether it equals 1.
     */
    @Expose
    @SerializedName(value = "is_tip")
    private Boolean isTip;
    @Expose
    @SerializedName(value = "is_toll")
    private Boolean isToll;
    /**
     * Filled from the JSON key __v; parcelled as a nullable Integer between isToll and updatedAt.
     */
    @Expose
    @SerializedName(value = "__v")
    private Integer version;
    /**
     * Time values in this class stay as the Strings received from JSON; nothing here parses or
     * converts them, so their format and the timezone field are for callers to interpret.
     */
    @Expose
    @SerializedName(value = "updated_at")
    private String updatedAt;
    @Expose
    @SerializedName(value = "created_at")
    private String createdAt;
    @Expose
    @SerializedName(value = "schedule_start_time")
    private String scheduleStartTime;
    @Expose
    @SerializedName(value = "is_schedule_trip")
    private Boolean isScheduleTrip;
    /**
     * Parcelled right after the isScheduleTrip byte and before serverStartTimeForSchedule, the
     * same place in both Parcel methods.
     */
    @Expose
    @SerializedName(value = "no_of_time_send_request")
    private Integer noOfTimeSendRequest;
    @Expose
    @SerializedName(value = "server_start_time_for_schedule")
    private String serverStartTimeForSchedule;
    @Expose
    @SerializedName(value = "accepted_time")
    private String acceptedTime;
    @Expose
    @SerializedName(value = "user_create_time")
    private String userCreateTime;
    @Expose
    @SerializedName(value = "secondpartner_service_fees")
    private Integer secondpartnerServiceFees;
    @Expose
    @SerializedName(value = "firstpartner_service_fees")
    private Integer firstpartnerServiceFees;
    @Expose
    @SerializedName(value = "payment_error_message")
    private String paymentErrorMessage;
    @Expose
    @SerializedName(value = "payment_error")
    private String paymentError;
    @Expose
    @SerializedName(value = "cancel_reason")
    private String cancelReason;
    @Expose
    @SerializedName(value = "timezone")
    private String timezone;
    /**
     * Of the four currency Strings, only currency has accessors here; adminCurrencycode,
     * adminCurrency and currencycode are filled by Gson or the Parcel constructor.
     */
    @Expose
    @SerializedName(value = "admin_currencycode")
    private String adminCurrencycode;
    @Expose
    @SerializedName(value = "admin_currency")
    private String adminCurrency;
    @Expose
    @SerializedName(value = "currencycode")
    private String currencycode;
    @Expose
    @SerializedName(value = "currency")
    private String currency;
    /**
     * The addresses and the LatLng fields below have separate setters, such as setSourceAddress
     * and setSourceLocation, so an address and its coordinates can disagree; nothing here keeps
     * them in step.
     */
    @Expose
    @SerializedName(value = "destination_address")
    private String destinationAddress;
    @Expose
    @SerializedName(value = "source_address")
    private String sourceAddress;
    @Expose
    @SerializedName(value = "is_trip_cancelled_by_user")
    private Integer isTripCancelledByUser;
    @Expose
    @SerializedName(value = "is_trip_cancelled")
    private Integer isTripCancelled;
    @Expose
    @SerializedName(value = "is_trip_completed")
    private Integer isTripCompleted;
    @Expose
    @SerializedName(value = "is_trip_end")
    private Integer isTripEnd;
    @Expose
    @SerializedName(value = "user_last_name")
    private String userLastName;
    @Expose
    @SerializedName(value = "user_first_name")
    private String userFirstName;
    @Expose
    @SerializedName(value = "provider_last_name")
    private String providerLastName;
    @Expose
    @SerializedName(value = "provider_first_name")
    private String providerFirstName;
    @Expose
    @SerializedName(value = "room_number")
    private String roomNumber;
    @Expose
    @SerializedName(value = "invoice_number")
    private String invoiceNumber;
    @Expose
    @SerializedName(value = "note")
    private String note;

    /**
     * Fields from here to isSelected come after note in both Parcel methods as well, so they are
     * among the last values in the stream, just before extraFirst and extraSecond.
     */
    @Expose
    @SerializedName(value = "dispatcher_fee")
    private Integer dispatcherFee;
    @Expose
    @SerializedName(value = "total_hours")
    private Integer totalHours;
    /**
     * Kept as a String, unlike the Integer fare fields, and returned by getFixedPrice unchanged.
     */
    @Expose
    @SerializedName(value = "fixed_price")
    private String fixedPrice;
    @Expose
    @SerializedName(value = "fare_type")
    private Integer fareType;
    @Expose
    @SerializedName(value = "driver_type")
    private Integer driverType;
    @Expose
    @SerializedName(value = "is_selected")
    private Integer isSelected;

    /**
     * These location keys are camelCase, unlike the snake_case keys above, so the JSON must use
     * exactly these names; the explicit null initializer matches the default. In the parcel they
     * are nested Parcelables placed apart from their declaration: sourceLocation follows
     * isPendingPayments, and providerLocation then destinationLocation follow currency.
     */
    @Expose
    @SerializedName(value = "sourceLocation")
    private LatLng sourceLocation = null;
    @Expose
    @SerializedName(value = "destinationLocation")
    private LatLng destinationLocation = null;
    @Expose
    @SerializedName(value = "providerLocation")
    private LatLng providerLocation = null;

    private String extraFirst;
    private String extraSecond;

    /**
     * Leaves every field null; Gson can instantiate through this constructor before filling
     * fields, and callers can build a trip field by field with the setters.
     */
    public TripData2() {
    }


    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel. Each read must match the write
     * at the same position in kind and count; a single missing or extra read shifts every later
     * value, so later fields receive data meant for other fields.
     */
    protected TripData2(Parcel in) {
        recordId = in.readString();
        providerTypeId = in.readString();
        // Presence byte: 0 means the Integer was null and no int follows; otherwise an int
        // follows. For providerType 7 the writer emitted 1 then 7, so this branch reads 7; for
        // null it emitted only 0, and reading an int here would consume the next field's data.
        if (in.readByte() == 0) {
            providerType = null;
        } else {
            providerType = in.readInt();
        }
        tripServiceCityTypeId = in.readString();
        if (in.readByte() == 0) {
            userType = null;
        } else {
            userType = in.readInt();
        }
        if (in.readByte() == 0) {
            uniqueId = null;
        } else {
            uniqueId = in.readInt();
        }
        serviceTypeId = in.readString();
        confirmedProvider = in.readString();
        currentProvider = in.readString();
        userId = in.readString();
        providerId = in.readString();
        if (in.readByte() == 0) {
            tripType = null;
        } else {
            tripType = in.readInt();
        }
        if (in.readByte() == 0) {
            isProviderAccepted = null;
        } else {
            isProviderAccepted = in.readInt();
        }
        if (in.readByte() == 0) {
            isProviderStatus = null;
        } else {
            isProviderStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            isTripCancelledByProvider = null;
        } else {
            isTripCancelledByProvider = in.readInt();
        }
        if (in.readByte() == 0) {
            isMinFareUsed = null;
        } else {
            isMinFareUsed = in.readInt();
        }
        if (in.readByte() == 0) {
            isUserRated = null;
        } else {
            isUserRated = in.readInt();
        }
        if (in.readByte() == 0) {
            isProviderRated = null;
        } else {
            isProviderRated = in.readInt();
        }
        if (in.readByte() == 0) {
            isSurgeHours = null;
        } else {
            isSurgeHours = in.readInt();
        }
        if (in.readByte() == 0) {
            isCancellationFee = null;
        } else {
            isCancellationFee = in.readInt();
        }
        if (in.readByte() == 0) {
            isPaid = null;
        } else {
            isPaid = in.readInt();
        }
        if (in.readByte() == 0) {
            isPendingPayments = null;
        } else {
            isPendingPayments = in.readInt();
        }
        // Read at this position, not beside the other locations, because writeToParcel writes
        // sourceLocation right after isPendingPayments; the LatLng class loader lets
        // readParcelable find LatLng's CREATOR, and a null written by writeParcelable comes back
        // as null.
        sourceLocation = in.readParcelable(LatLng.class.getClassLoader());
        promoCode = in.readString();
        if (in.readByte() == 0) {
            currentRate = null;
        } else {
            currentRate = in.readInt();
        }
        if (in.readByte() == 0) {
            walletCurrentRate = null;
        } else {
            walletCurrentRate = in.readInt();
        }
        if (in.readByte() == 0) {
            unit = null;
        } else {
            unit = in.readInt();
        }
        // Strings need no presence byte, because readString returns null when writeString was
        // given null.
        totalDistance = in.readString();
        totalTime = in.readString();
        if (in.readByte() == 0) {
            totalWaitingTime = null;
        } else {
            totalWaitingTime = in.readInt();
        }
        if (in.readByte() == 0) {
            baseDistanceCost = null;
        } else {
            baseDistanceCost = in.readInt();
        }
        if (in.readByte() == 0) {
            distanceCost = null;
        } else {
            distanceCost = in.readInt();
        }
        if (in.readByte() == 0) {
            timeCost = null;
        } else {
            timeCost = in.readInt();
        }
        if (in.readByte() == 0) {
            waitingTimeCost = null;
        } else {
            waitingTimeCost = in.readInt();
        }
        if (in.readByte() == 0) {
            totalServiceFees = null;
        } else {
            totalServiceFees = in.readInt();
        }
        if (in.readByte() == 0) {
            taxFee = null;
        } else {
            taxFee = in.readInt();
        }
        if (in.readByte() == 0) {
            totalAfterTaxFees = null;
        } else {
            totalAfterTaxFees = in.readInt();
        }
        if (in.readByte() == 0) {
            surgeFee = null;
        } else {
            surgeFee = in.readInt();
        }
        if (in.readByte() == 0) {
            totalAfterSurgeFees = null;
        } else {
            totalAfterSurgeFees = in.readInt();
        }
        if (in.readByte() == 0) {
            promoPayment = null;
        } else {
            promoPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            totalAfterPromoPayment = null;
        } else {
            totalAfterPromoPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            referralPayment = null;
        } else {
            referralPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            totalAfterReferralPayment = null;
        } else {
            totalAfterReferralPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            total = null;
        } else {
            total = in.readInt();
        }
        if (in.readByte() == 0) {
            totalAfterWalletPayment = null;
        } else {
            totalAfterWalletPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            remainingPayment = null;
        } else {
            remainingPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            paymentMode = null;
        } else {
            paymentMode = in.readInt();
        }
        if (in.readByte() == 0) {
            cashPayment = null;
        } else {
            cashPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            cardPayment = null;
        } else {
            cardPayment = in.readInt();
        }
        if (in.readByte() == 0) {
            walletPayment = null;
        } else {
            walletPayment = in.readInt();
        }
        // The only readDouble in the constructor, mirroring writeDouble for providerServiceFees;
        // reading an int here would misalign everything after it.
        if (in.readByte() == 0) {
            providerServiceFees = null;
        } else {
            providerServiceFees = in.readDouble();
        }
        if (in.readByte() == 0) {
            totalInAdminCurrency = null;
        } else {
            totalInAdminCurrency = in.readInt();
        }
        if (in.readByte() == 0) {
            serviceTotalInAdminCurrency = null;
        } else {
            serviceTotalInAdminCurrency = in.readInt();
        }
        if (in.readByte() == 0) {
            providerServiceFeesInAdminCurrency = null;
        } else {
            providerServiceFeesInAdminCurrency = in.readInt();
        }
        if (in.readByte() == 0) {
            promoReferralAmount = null;
        } else {
            promoReferralAmount = in.readInt();
        }
        // Three-valued byte: 0 gives null, 1 gives true, and 2, which the writer emits for false,
        // gives false because 2 == 1 is false.
        byte tmpIsTip = in.readByte();
        isTip = tmpIsTip == 0 ? null : tmpIsTip == 1;
        byte tmpIsToll = in.readByte();
        isToll = tmpIsToll == 0 ? null : tmpIsToll == 1;
        if (in.readByte() == 0) {
            version = null;
        } else {
            version = in.readInt();
        }
        updatedAt = in.readString();
        createdAt = in.readString();
        scheduleStartTime = in.readString();
        // Same three-valued decoding as isTip; this byte sits between scheduleStartTime and
        // noOfTimeSendRequest in the stream.
        byte tmpIsScheduleTrip = in.readByte();
        isScheduleTrip = tmpIsScheduleTrip == 0 ? null : tmpIsScheduleTrip == 1;
        if (in.readByte() == 0) {
            noOfTimeSendRequest = null;
        } else {
            noOfTimeSendRequest = in.readInt();
        }
        serverStartTimeForSchedule = in.readString();
        acceptedTime = in.readString();
        userCreateTime = in.readString();
        if (in.readByte() == 0) {
            secondpartnerServiceFees = null;
        } else {
            secondpartnerServiceFees = in.readInt();
        }
        if (in.readByte() == 0) {
            firstpartnerServiceFees = null;
        } else {
            firstpartnerServiceFees = in.readInt();
        }
        paymentErrorMessage = in.readString();
        paymentError = in.readString();
        cancelReason = in.readString();
        timezone = in.readString();
        adminCurrencycode = in.readString();
        adminCurrency = in.readString();
        currencycode = in.readString();
        currency = in.readString();
        // providerLocation precedes destinationLocation here and in writeToParcel, the reverse of
        // their declaration order; since both are LatLng, swapping only one side would silently
        // exchange the two points instead of failing.
        providerLocation = in.readParcelable(LatLng.class.getClassLoader());
        destinationLocation = in.readParcelable(LatLng.class.getClassLoader());
        destinationAddress = in.readString();
        sourceAddress = in.readString();
        if (in.readByte() == 0) {
            isTripCancelledByUser = null;
        } else {
            isTripCancelledByUser = in.readInt();
        }
        if (in.readByte() == 0) {
            isTripCancelled = null;
        } else {
            isTripCancelled = in.readInt();
        }
        if (in.readByte() == 0) {
            isTripCompleted = null;
        } else {
            isTripCompleted = in.readInt();
        }
        if (in.readByte() == 0) {
            isTripEnd = null;
        } else {
            isTripEnd = in.readInt();
        }
        userLastName = in.readString();
        userFirstName = in.readString();
        providerLastName = in.readString();
        providerFirstName = in.readString();
        roomNumber = in.readString();
        invoiceNumber = in.readString();
        note = in.readString();
        if (in.readByte() == 0) {
            dispatcherFee = null;
        } else {
            dispatcherFee = in.readInt();
        }
        if (in.readByte() == 0) {
            totalHours = null;
        } else {
            totalHours = in.readInt();
        }
        fixedPrice = in.readString();
        if (in.readByte() == 0) {
            fareType = null;
        } else {
            fareType = in.readInt();
        }
        if (in.readByte() == 0) {
            driverType = null;
        } else {
            driverType = in.readInt();
        }
        if (in.readByte() == 0) {
            isSelected = null;
        } else {
            isSelected = in.readInt();
        }
        // The two extras are the final values in the stream, matching the last two writes in
        // writeToParcel.
        extraFirst = in.readString();
        extraSecond = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to unmarshal the class, so its
     * name and modifiers must stay as they are.
     */
    public static final Creator<TripData2> CREATOR = new Creator<TripData2>() {
        @Override
        public TripData2 createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which consumes the values in writeToParcel's
            // order.
            return new TripData2(in);
        }

        @Override
        public TripData2[] newArray(int size) {
            // Returns an array of nulls of the requested size, used when a typed TripData2 array
            // is unparcelled; createFromParcel fills the elements separately.
            return new TripData2[size];
        }
    };

    /**
     * Stores the flag as given; null is allowed and survives parcelling through presence byte 0.
     */
    public void setIsTripEnd(Integer isTripEnd) {
        this.isTripEnd = isTripEnd;
    }

    public void setProviderFirstName(String providerFirstName) {
        this.providerFirstName = providerFirstName;
    }

    public void setProviderLastName(String providerLastName) {
        this.providerLastName = providerLastName;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    /**
     * Stores the given LatLng reference; null is allowed and is parcelled as an absent Parcelable,
     * which reads back as null.
     */
    public void setSourceLocation(LatLng sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Extras have no JSON mapping, so apart from unparcelling these setters are the only way they
     * get values.
     */
    public void setExtraFirst(String extraFirst) {
        this.extraFirst = extraFirst;
    }

    public void setExtraSecond(String extraSecond) {
        this.extraSecond = extraSecond;
    }

    public void setUniqueId(Integer uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    /**
     * Returns the currency field only; currencycode, adminCurrency and adminCurrencycode have no
     * getters here.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the String as received, with no parsing into a number.
     */
    public String getFixedPrice() {
        return fixedPrice;
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * Returns 0 because no field holds a file descriptor, so the parcel needs no
     * CONTENTS_FILE_DESCRIPTOR flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when the flag was absent from the JSON, so callers comparing it with an int
     * should check for null first.
     */
    public Integer getIsTripCancelledByUser() {
        return isTripCancelledByUser;
    }

    public Integer getIsTripEnd() {
        return isTripEnd;
    }

    public String getProviderFirstName() {
        return providerFirstName;
    }

    public String getProviderLastName() {
        return providerLastName;
    }

    public String getExtraFirst() {
        return extraFirst;
    }

    public String getExtraSecond() {
        return extraSecond;
    }

    /**
     * May return null when the JSON omitted unit and setUnit was never called; unboxing that into
     * an int throws NullPointerException.
     */
    public Integer getUnit() {
        return unit;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setDestinationLocation(LatLng destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public void setFixedPrice(String fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    /**
     * Replaces the value Gson took from _id; getRecordId returns whatever was set last.
     */
    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setIsCancellationFee(Integer isCancellationFee) {
        this.isCancellationFee = isCancellationFee;
    }

    /**
     * Flattens the trip into dest in the fixed sequence the Parcel constructor reads back. Adding
     * a field means adding a write here and the matching read at the same position there;
     * otherwise every later field is read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordId);
        dest.writeString(providerTypeId);
        // Writes 1 and the int when present, or 0 alone when null: providerType 4 becomes 1 then
        // 4, while null becomes 0 and the next value follows immediately.
        if (providerType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(providerType);
        }
        dest.writeString(tripServiceCityTypeId);
        if (userType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(userType);
        }
        if (uniqueId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(uniqueId);
        }
        dest.writeString(serviceTypeId);
        dest.writeString(confirmedProvider);
        dest.writeString(currentProvider);
        dest.writeString(userId);
        dest.writeString(providerId);
        if (tripType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(tripType);
        }
        if (isProviderAccepted == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isProviderAccepted);
        }
        if (isProviderStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isProviderStatus);
        }
        if (isTripCancelledByProvider == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isTripCancelledByProvider);
        }
        if (isMinFareUsed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isMinFareUsed);
        }
        if (isUserRated == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isUserRated);
        }
        if (isProviderRated == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isProviderRated);
        }
        if (isSurgeHours == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isSurgeHours);
        }
        if (isCancellationFee == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isCancellationFee);
        }
        if (isPaid == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isPaid);
        }
        if (isPendingPayments == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isPendingPayments);
        }
        // flags is passed through so the nested LatLng sees the same write flags; this position
        // after isPendingPayments is mirrored in the constructor.
        dest.writeParcelable(sourceLocation, flags);
        dest.writeString(promoCode);
        if (currentRate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(currentRate);
        }
        if (walletCurrentRate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(walletCurrentRate);
        }
        if (unit == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(unit);
        }
        dest.writeString(totalDistance);
        dest.writeString(totalTime);
        if (totalWaitingTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalWaitingTime);
        }
        if (baseDistanceCost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(baseDistanceCost);
        }
        if (distanceCost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(distanceCost);
        }
        if (timeCost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(timeCost);
        }
        if (waitingTimeCost == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(waitingTimeCost);
        }
        if (totalServiceFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalServiceFees);
        }
        if (taxFee == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(taxFee);
        }
        if (totalAfterTaxFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalAfterTaxFees);
        }
        if (surgeFee == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(surgeFee);
        }
        if (totalAfterSurgeFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalAfterSurgeFees);
        }
        if (promoPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(promoPayment);
        }
        if (totalAfterPromoPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalAfterPromoPayment);
        }
        if (referralPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(referralPayment);
        }
        if (totalAfterReferralPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalAfterReferralPayment);
        }
        if (total == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(total);
        }
        if (totalAfterWalletPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalAfterWalletPayment);
        }
        if (remainingPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(remainingPayment);
        }
        if (paymentMode == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(paymentMode);
        }
        if (cashPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(cashPayment);
        }
        if (cardPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(cardPayment);
        }
        if (walletPayment == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(walletPayment);
        }
        // The only writeDouble, matching the readDouble for providerServiceFees in the
        // constructor.
        if (providerServiceFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(providerServiceFees);
        }
        if (totalInAdminCurrency == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalInAdminCurrency);
        }
        if (serviceTotalInAdminCurrency == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(serviceTotalInAdminCurrency);
        }
        if (providerServiceFeesInAdminCurrency == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(providerServiceFeesInAdminCurrency);
        }
        if (promoReferralAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(promoReferralAmount);
        }
        // Encodes null as 0, true as 1 and false as 2; the constructor treats 0 as null and
        // otherwise compares with 1, so false round-trips as 2 and back to false.
        dest.writeByte((byte) (isTip == null ? 0 : isTip ? 1 : 2));
        dest.writeByte((byte) (isToll == null ? 0 : isToll ? 1 : 2));
        if (version == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(version);
        }
        dest.writeString(updatedAt);
        dest.writeString(createdAt);
        dest.writeString(scheduleStartTime);
        dest.writeByte((byte) (isScheduleTrip == null ? 0 : isScheduleTrip ? 1 : 2));
        if (noOfTimeSendRequest == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(noOfTimeSendRequest);
        }
        dest.writeString(serverStartTimeForSchedule);
        dest.writeString(acceptedTime);
        dest.writeString(userCreateTime);
        if (secondpartnerServiceFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(secondpartnerServiceFees);
        }
        if (firstpartnerServiceFees == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(firstpartnerServiceFees);
        }
        dest.writeString(paymentErrorMessage);
        dest.writeString(paymentError);
        dest.writeString(cancelReason);
        dest.writeString(timezone);
        dest.writeString(adminCurrencycode);
        dest.writeString(adminCurrency);
        dest.writeString(currencycode);
        dest.writeString(currency);
        // providerLocation then destinationLocation, the order in which the constructor reads
        // them.
        dest.writeParcelable(providerLocation, flags);
        dest.writeParcelable(destinationLocation, flags);
        dest.writeString(destinationAddress);
        dest.writeString(sourceAddress);
        if (isTripCancelledByUser == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isTripCancelledByUser);
        }
        if (isTripCancelled == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isTripCancelled);
        }
        if (isTripCompleted == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isTripCompleted);
        }
        if (isTripEnd == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isTripEnd);
        }
        dest.writeString(userLastName);
        dest.writeString(userFirstName);
        dest.writeString(providerLastName);
        dest.writeString(providerFirstName);
        dest.writeString(roomNumber);
        dest.writeString(invoiceNumber);
        dest.writeString(note);
        if (dispatcherFee == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(dispatcherFee);
        }
        if (totalHours == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalHours);
        }
        dest.writeString(fixedPrice);
        if (fareType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(fareType);
        }
        if (driverType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(driverType);
        }
        if (isSelected == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isSelected);
        }
        // Extras come last; any value added after them must also be read after extraSecond in the
        // constructor.
        dest.writeString(extraFirst);
        dest.writeString(extraSecond);
    }

    /**
     * Accepts null, which writeToParcel records as presence byte 0 and the constructor restores as
     * null.
     */
    public void setIsTripCancelledByUser(Integer isTripCancelledByUser) {
        this.isTripCancelledByUser = isTripCancelledByUser;
    }

    /**
     * Stores the flag without touching isTripEnd or isTripCancelled; nothing in this class keeps
     * these flags consistent with one another.
     */
    public void setIsTripCompleted(Integer isTripCompleted) {
        this.isTripCompleted = isTripCompleted;
    }
}
