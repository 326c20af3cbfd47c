/*
 * Models a service provider's profile. Gson fills it from the JSON keys named in @SerializedName,
 * and Android can pass it between components as a Parcelable. The @Expose and @SerializedName used
 * here are Gson's own annotations, not the app.annotations types. writeToParcel flattens every
 * field in one fixed order, and the Parcel constructor reads them back in exactly that order. The
 * two must change together: adding, removing or reordering a field on only one side shifts every
 * later read onto the wrong bytes. Nullable Integer and Long fields carry a presence byte ahead of
 * their value, and the Boolean carries a three-state byte. String fields rely on Parcel's own null
 * handling.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Service-provider profile model. */
public class ProviderProfile implements Parcelable {

    @Expose
    @SerializedName("is_partner_approved_by_admin")
    private Integer partnerApprovedByAdmin;

    @Expose
    @SerializedName("provider_type")
    private Integer providerType;

    @Expose
    @SerializedName("provider_type_id")
    private String providerTypeId;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("cash_wallet")
    private Integer cashWallet;

    @Expose
    @SerializedName("app_version")
    private String appVersion;

    @Expose
    @SerializedName("is_approved_by_partner")
    private Integer approvedByPartner;

    @Expose
    @SerializedName("bio")
    private String bio;

    @Expose
    @SerializedName("device_type")
    private String deviceType;

    @Expose
    @SerializedName("is_referral")
    private Integer referral;

    @Expose
    @SerializedName("location_updated_time")
    private String locationUpdatedTime;

    @Expose
    @SerializedName("password")
    private String password;

    @Expose
    @SerializedName("referral_credit")
    private Integer referralCredit;

    @Expose
    @SerializedName("country_phone_code")
    private Integer countryPhoneCode;

    @Expose
    @SerializedName("__v")
    private Integer schemaVersion;

    /**
     * A boxed Boolean, so it has three states (absent, true and false), which the parcel code
     * keeps apart with a three-valued byte.
     */
    @Expose
    @SerializedName("is_use_google_distance")
    private Boolean useGoogleDistance;

    @Expose
    @SerializedName("unique_id")
    private Integer uniqueId;

    @Expose
    @SerializedName("bearing")
    private Integer bearing;

    @Expose
    @SerializedName("cityid")
    private String cityId;

    @Expose
    @SerializedName("zipcode")
    private Integer zipcode;

    @Expose
    @SerializedName("rate_count")
    private Integer rateCount;

    /**
     * A Long rather than an Integer, so both parcel methods use writeLong and readLong for it.
     * Changing only one side to an int would misalign every field read after it.
     */
    @Expose
    @SerializedName("phone")
    private Long phone;

    @Expose
    @SerializedName("_id")
    private String recordId;

    @Expose
    @SerializedName("device_timezone")
    private String deviceTimezone;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("is_document_uploaded")
    private Integer documentUploaded;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    @Expose
    @SerializedName("social_unique_id")
    private String socialUniqueId;

    @Expose
    @SerializedName("rate")
    private Integer rate;

    @Expose
    @SerializedName("total_referrals")
    private Integer totalReferrals;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("car_model")
    private String carModel;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("is_active")
    private Integer active;

    @Expose
    @SerializedName("wallet")
    private Integer wallet;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("picture")
    private String picture;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("is_available")
    private Integer available;

    @Expose
    @SerializedName("service_type")
    private String serviceType;

    @Expose
    @SerializedName("car_number")
    private Integer carNumber;

    @Expose
    @SerializedName("admintypeid")
    private String adminTypeId;

    @Expose
    @SerializedName("referral_code")
    private String referralCode;

    @Expose
    @SerializedName("device_token")
    private String deviceToken;

    @Expose
    @SerializedName("is_approved")
    private Integer approved;

    @Expose
    @SerializedName("login_by")
    private String loginBy;

    public String getFirstName() {
        return firstName;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns 0 because nothing in the flattened form is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Writes the fields in declaration order, with one encoding per field type. A boxed number
     * writes 0 when null, or 1 followed by its value. A String goes straight to writeString, which
     * handles null itself. The Boolean writes one byte: 0, 1 or 2.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // For example, partnerApprovedByAdmin = 5 writes byte 1 and then int 5, while null writes
        // only byte 0. The reader checks the byte for 0 to decide whether to call readInt at all.
        if (partnerApprovedByAdmin == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(partnerApprovedByAdmin);
        }
        if (providerType == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(providerType);
        }
        // Strings need no presence byte, because writeString records null itself and readString
        // returns null for it.
        out.writeString(providerTypeId);
        out.writeString(country);
        if (cashWallet == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(cashWallet);
        }
        out.writeString(appVersion);
        if (approvedByPartner == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(approvedByPartner);
        }
        out.writeString(bio);
        out.writeString(deviceType);
        if (referral == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(referral);
        }
        out.writeString(locationUpdatedTime);
        out.writeString(password);
        if (referralCredit == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(referralCredit);
        }
        if (countryPhoneCode == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(countryPhoneCode);
        }
        if (schemaVersion == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(schemaVersion);
        }
        // Maps null to 0, true to 1 and false to 2. The constructor turns 0 back into null and any
        // other byte into (byte == 1), so 2 becomes false.
        out.writeByte((byte)(useGoogleDistance == null ? 0 : useGoogleDistance ? 1 : 2));
        if (uniqueId == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(uniqueId);
        }
        if (bearing == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(bearing);
        }
        out.writeString(cityId);
        if (zipcode == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(zipcode);
        }
        if (rateCount == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(rateCount);
        }
        // The same presence-byte pattern as the Integer fields, but the value is written as a
        // long, matching readLong in the constructor.
        if (phone == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeLong(phone);
        }
        out.writeString(recordId);
        out.writeString(deviceTimezone);
        out.writeString(city);
        if (documentUploaded == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(documentUploaded);
        }
        out.writeString(createdAt);
        out.writeString(updatedAt);
        out.writeString(socialUniqueId);
        if (rate == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(rate);
        }
        if (totalReferrals == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(totalReferrals);
        }
        out.writeString(firstName);
        out.writeString(email);
        out.writeString(carModel);
        out.writeString(address);
        if (active == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(active);
        }
        if (wallet == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(wallet);
        }
        out.writeString(lastName);
        out.writeString(picture);
        out.writeString(token);
        if (available == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(available);
        }
        out.writeString(serviceType);
        if (carNumber == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(carNumber);
        }
        out.writeString(adminTypeId);
        out.writeString(referralCode);
        out.writeString(deviceToken);
        if (approved == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            out.writeInt(approved);
        }
        // The last field written; the constructor must also read it last.
        out.writeString(loginBy);
    }

    /**
     * A public no-argument constructor that leaves every field null. Gson can use it to create an
     * instance before setting fields by reflection.
     */
    public ProviderProfile() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. Each read consumes bytes from the
     * current parcel position, so the sequence, not the field names, decides which value lands
     * where.
     */
    protected ProviderProfile(Parcel in) {
        // A presence byte of 0 means the value was null and no int follows, so readInt is skipped.
        // Any other byte means an int follows.
        if (in.readByte() == 0) {
            partnerApprovedByAdmin = null;
        } else {
            partnerApprovedByAdmin = in.readInt();
        }
        if (in.readByte() == 0) {
            providerType = null;
        } else {
            providerType = in.readInt();
        }
        providerTypeId = in.readString();
        country = in.readString();
        if (in.readByte() == 0) {
            cashWallet = null;
        } else {
            cashWallet = in.readInt();
        }
        appVersion = in.readString();
        if (in.readByte() == 0) {
            approvedByPartner = null;
        } else {
            approvedByPartner = in.readInt();
        }
        bio = in.readString();
        deviceType = in.readString();
        if (in.readByte() == 0) {
            referral = null;
        } else {
            referral = in.readInt();
        }
        locationUpdatedTime = in.readString();
        password = in.readString();
        if (in.readByte() == 0) {
            referralCredit = null;
        } else {
            referralCredit = in.readInt();
        }
        if (in.readByte() == 0) {
            countryPhoneCode = null;
        } else {
            countryPhoneCode = in.readInt();
        }
        if (in.readByte() == 0) {
            schemaVersion = null;
        } else {
            schemaVersion = in.readInt();
        }
        // Held in a temporary so the single byte can be tested twice without reading the parcel
        // again.
        byte tmpUseGoogleDistance = in.readByte();
        // Byte 0 gives null, 1 gives true, and 2 (or any other nonzero byte) gives false,
        // reversing the encoding in writeToParcel.
        useGoogleDistance = (tmpUseGoogleDistance == 0) ? null : (tmpUseGoogleDistance == 1);
        if (in.readByte() == 0) {
            uniqueId = null;
        } else {
            uniqueId = in.readInt();
        }
        if (in.readByte() == 0) {
            bearing = null;
        } else {
            bearing = in.readInt();
        }
        cityId = in.readString();
        if (in.readByte() == 0) {
            zipcode = null;
        } else {
            zipcode = in.readInt();
        }
        if (in.readByte() == 0) {
            rateCount = null;
        } else {
            rateCount = in.readInt();
        }
        if (in.readByte() == 0) {
            // Reads a long, not an int, to match writeLong on the writing side.
            phone = null;
        } else {
            phone = in.readLong();
        }
        recordId = in.readString();
        deviceTimezone = in.readString();
        city = in.readString();
        if (in.readByte() == 0) {
            documentUploaded = null;
        } else {
            documentUploaded = in.readInt();
        }
        createdAt = in.readString();
        updatedAt = in.readString();
        socialUniqueId = in.readString();
        if (in.readByte() == 0) {
            rate = null;
        } else {
            rate = in.readInt();
        }
        if (in.readByte() == 0) {
            totalReferrals = null;
        } else {
            totalReferrals = in.readInt();
        }
        firstName = in.readString();
        email = in.readString();
        carModel = in.readString();
        address = in.readString();
        if (in.readByte() == 0) {
            active = null;
        } else {
            active = in.readInt();
        }
        if (in.readByte() == 0) {
            wallet = null;
        } else {
            wallet = in.readInt();
        }
        lastName = in.readString();
        picture = in.readString();
        token = in.readString();
        if (in.readByte() == 0) {
            available = null;
        } else {
            available = in.readInt();
        }
        serviceType = in.readString();
        if (in.readByte() == 0) {
            carNumber = null;
        } else {
            carNumber = in.readInt();
        }
        adminTypeId = in.readString();
        referralCode = in.readString();
        deviceToken = in.readString();
        if (in.readByte() == 0) {
            approved = null;
        } else {
            approved = in.readInt();
        }
        // Reads the final string, leaving the parcel positioned just after this object's data.
        loginBy = in.readString();
    }

    /**
     * Android locates this static field to rebuild instances from a parcel; without it,
     * unparceling a ProviderProfile fails at runtime.
     */
    public static final Creator<ProviderProfile> CREATOR = new Creator<ProviderProfile>() {
        @Override
        public ProviderProfile createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads the fields in write
            // order.
            return new ProviderProfile(in);
        }

        @Override
        public ProviderProfile[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null; the caller fills
            // it.
            return new ProviderProfile[size];
        }
    };
}
