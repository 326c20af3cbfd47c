/*
 * Wraps one private SharedPreferences file as a process-wide singleton, with a typed getter and
 * setter per key. Reads go through small helpers whose defaults are null for strings, 0 for ints
 * and a per-key fallback for booleans. Writes go through put overloads that call apply(), so a
 * value is visible to later reads at once while the disk write happens in the background.
 * Coordinates are kept as strings and parsed back to doubles.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences store: the signed-in user, the session, the server's settings and
 * keys, and the user's own switches. Each value has one key and one accessor pair.
 */
public class UserSession {
    /**
     * Shared by all callers and created lazily in getInstance.
     */
    private static UserSession instance;
    private final SharedPreferences sp;

    private UserSession(Context context) {
        // The application context keeps the singleton from holding on to an Activity.
        sp = context.getApplicationContext().getSharedPreferences("belnotec_user", Context.MODE_PRIVATE);
    }

    public static synchronized UserSession getInstance(Context context) {
        // A new instance is built when none exists, or when the preferences object the context
        // returns now is not the same object the stored instance holds. Otherwise the existing one
        // is reused.
        if (instance == null || instance.sp != context.getApplicationContext()
                .getSharedPreferences("belnotec_user", Context.MODE_PRIVATE)) {
            instance = new UserSession(context);
        }
        return instance;
    }

    /**
     * Unset string keys read as null, so callers must handle a missing value.
     */
    private String str(String key) {
        return sp.getString(key, null);
    }

    private void put(String key, String value) {
        // apply() updates the in-memory values immediately and writes to disk asynchronously,
        // without reporting failure.
        sp.edit().putString(key, value).apply();
    }

    private int num(String key) {
        // Unset int keys read as 0, which the int getters below cannot tell apart from a stored 0.
        return sp.getInt(key, 0);
    }

    private void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * The fallback is returned for an unset key: false for most switches, true for the sound and
     * auto-start ones.
     */
    private boolean flag(String key, boolean fallback) {
        return sp.getBoolean(key, fallback);
    }

    private void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * user_id and session_token are the pair BookingActivity sends with each request.
     */
    public String getUserId() { return str("user_id"); }
    public void setUserId(String v) { put("user_id", v); }
    public String getSessionToken() { return str("session_token"); }
    public void setSessionToken(String v) { put("session_token", v); }
    /** The token held while a new user is on the referral screen. */
    public void setPendingToken(String v) { put("pending_token", v); }
    public String getTripId() { return str("trip_id"); }
    public void setTripId(String v) { put("trip_id", v); }
    /**
     * Read from is_approved, the key setApproved writes.
     */
    public int getIsApproved() { return num("is_approved"); }
    public void setApproved(int v) { put("is_approved", v); }

    public String getFirstName() { return str("first_name"); }
    public void setFirstName(String v) { put("first_name", v); }
    public String getLastName() { return str("last_name"); }
    public void setLastName(String v) { put("last_name", v); }
    public String getEmail() { return str("email"); }
    public void setEmail(String v) { put("email", v); }
    public String getContactNumber() { return str("contact_number"); }
    /**
     * setPhone writes contact_number, the key getContactNumber reads.
     */
    public void setPhone(String v) { put("contact_number", v); }
    public String getCountryPhoneCode() { return str("country_phone_code"); }
    public void setCountryPhoneCode(String v) { put("country_phone_code", v); }
    public String getCountry() { return str("country"); }
    public void setCountry(String v) { put("country", v); }
    public String getAddress() { return str("address"); }
    public void setAddress(String v) { put("address", v); }
    public String getBio() { return str("bio"); }
    public void setBio(String v) { put("bio", v); }
    public String getZipCode() { return str("zip_code"); }
    /**
     * The getter and setter differ in name case (getZipCode, setZipcode) but share the zip_code
     * key.
     */
    public void setZipcode(String v) { put("zip_code", v); }
    public String getProfilePicture() { return str("picture"); }
    /**
     * setPicture writes picture, the key getProfilePicture reads.
     */
    public void setPicture(String v) { put("picture", v); }
    public String getLoginBy() { return str("login_by"); }
    public void setLoginBy(String v) { put("login_by", v); }
    public String getSocialId() { return str("social_id"); }
    /**
     * setSocialUniqueId writes social_id, the key getSocialId reads.
     */
    public void setSocialUniqueId(String v) { put("social_id", v); }
    public boolean isDispatcher() { return flag("dispatcher", false); }
    /**
     * setUseAsDispatcher and isDispatcher share the dispatcher key; an unset value reads as false.
     */
    public void setUseAsDispatcher(boolean v) { put("dispatcher", v); }
    public int getDocumentUploadStatus() { return num("document_upload"); }
    public void setDocumentUploadStatus(int v) { put("document_upload", v); }
    public String getReferralCode() { return str("referral_code"); }
    public void setReferralCode(String v) { put("referral_code", v); }

    /**
     * hasReferral reads the boolean country_referral. The int is_referral read by
     * getReferralStatus is a separate value.
     */
    public boolean hasReferral() { return flag("country_referral", false); }
    public void setReferral(boolean v) { put("country_referral", v); }
    public int getReferralStatus() { return num("is_referral"); }
    public void setIsReferral(int v) { put("is_referral", v); }
    public boolean isParking() { return flag("parking", false); }
    public void setParking(boolean v) { put("parking", v); }
    public String getParkingId() { return str("parking_id"); }
    public void setParkingId(String v) { put("parking_id", v); }
    /**
     * The only long value. It uses the editor directly because the helpers handle only String, int
     * and boolean.
     */
    public void setParkingTime(long v) { sp.edit().putLong("parking_time", v).apply(); }

    public boolean isEmailOtpRequired() { return flag("email_verification", false); }
    public void setEmailVerification(boolean v) { put("email_verification", v); }
    public boolean isSmsOtpRequired() { return flag("sms_verification", false); }
    public void setSmsVerification(boolean v) { put("sms_verification", v); }
    public String getContactUsEmail() { return str("contact_us_email"); }
    public void setContactUsEmail(String v) { put("contact_us_email", v); }
    public int getScheduledRequestPreStartMinute() { return num("schedule_pre_start"); }
    public void setScheduledRequestPreStartMinute(int v) { put("schedule_pre_start", v); }
    public int getUserResponseTimeout() { return num("user_response_timeout"); }
    public void setUserResponseTimeout(int v) { put("user_response_timeout", v); }
    public boolean isRouteEnabled() { return flag("user_path", false); }
    /**
     * isRouteEnabled and setUserPath share the user_path key.
     */
    public void setUserPath(boolean v) { put("user_path", v); }
    public String getAdminPhone() { return str("admin_phone"); }
    public void setAdminPhone(String v) { put("admin_phone", v); }
    public String getAdminEmail() { return str("admin_email"); }
    public void setAdminEmail(String v) { put("admin_email", v); }
    public void setAdminWhatsappNumber(String v) { put("admin_whatsapp", v); }
    /** The second admin number: the splash stores it as admin_whatsapp_number2. */
    public String getAdminPhone2() { return str("admin_whatsapp2"); }
    public void setAdminWhatsappNumber2(String v) { put("admin_whatsapp2", v); }

    public String getGoogleApiKey() { return str("google_key"); }
    /**
     * setGoogleKey writes google_key, the key getGoogleApiKey reads.
     */
    public void setGoogleKey(String v) { put("google_key", v); }
    public void setStripeKey(String v) { put("stripe_key", v); }
    public void setHotlineAppId(String v) { put("hotline_app_id", v); }
    public void setHotlineAppKey(String v) { put("hotline_app_key", v); }
    public void setTwilioNumber(String v) { put("twilio_number", v); }
    public String getUrlKey() { return str("url_key"); }
    public void setUrlKey(String v) { put("url_key", v); }
    public String getMerchantId() { return str("merchant_id"); }
    public void setMerchantId(String v) { put("merchant_id", v); }

    public String getCityId() { return str("city_id"); }
    public void setCityId(String v) { put("city_id", v); }
    /**
     * Payment and promo options are stored as ints; an unset option reads as 0.
     */
    public int getIsPaymentModeCard() { return num("payment_mode_card"); }
    public void setIsPaymentModeCard(int v) { put("payment_mode_card", v); }
    public int getIsPaymentModeCash() { return num("payment_mode_cash"); }
    public void setIsPaymentModeCash(int v) { put("payment_mode_cash", v); }
    public int getIsPromoApplyForCard() { return num("promo_card"); }
    public void setIsPromoApplyForCard(int v) { put("promo_card", v); }
    public int getIsPromoApplyForCash() { return num("promo_cash"); }
    public void setIsPromoApplyForCash(int v) { put("promo_cash", v); }

    /**
     * Defaults to true, so the dialog keeps showing until putShowAutoStartDialog(false) is stored.
     */
    public boolean isShowAutoStartDialog() { return flag("show_auto_start", true); }
    public void putShowAutoStartDialog(boolean v) { put("show_auto_start", v); }

    public String getDeviceToken() { return str("device_token"); }
    public void putDeviceToken(String v) { put("device_token", v); }
    public void putReferrer(String v) { put("install_referrer", v); }
    /**
     * The sound switches default to true, so each stays on until the user turns it off.
     */
    public boolean isTripStatusSound() { return flag("trip_status_sound", true); }
    public void setTripStatusSound(boolean v) { put("trip_status_sound", v); }
    public boolean isDriverArrivedSound() { return flag("driver_arrived_sound", true); }
    public void setDriverArrivedSound(boolean v) { put("driver_arrived_sound", v); }
    public boolean isPushNotificationSound() { return flag("push_notification_sound", true); }
    public void setPushNotificationSound(boolean v) { put("push_notification_sound", v); }
    /** A referral code the user was invited with (deep link), offered on the referral screen. */
    public String getSavedReferralCode() { return str("saved_referral_code"); }
    public void setSavedReferralCode(String v) { put("saved_referral_code", v); }
    /** The currency sign of the user's wallet, shown with wallet amounts. */
    public String getWalletCurrencyCode() { return str("wallet_currency_code"); }
    public void setWalletCurrencyCode(String v) { put("wallet_currency_code", v); }
    /** Written by the trip screen each time it starts. */
    public void setTripScreenVisible(boolean v) { put("trip_screen_visible", v); }
    /**
     * An unset value reads as false, i.e. not closed.
     */
    public boolean isOfferViewClosed() { return flag("offer_view_closed", false); }
    public void setOfferViewClosed(boolean v) { put("offer_view_closed", v); }

    // The saved home and work addresses (get_fav_address / add_fav_address).
    public String getHomeAddress() { return str("home_address"); }
    public void setHomeAddress(String v) { put("home_address", v); }
    public void setHomeShortAddress(String v) { put("home_short_address", v); }
    /**
     * setHomeLatitude stores the value as text through String.valueOf, so the double reads back
     * exactly. An unset key parses from "0" to 0.0.
     */
    public double getHomeLatitude() { return Double.parseDouble(sp.getString("home_latitude", "0")); }
    public void setHomeLatitude(double v) { put("home_latitude", String.valueOf(v)); }
    public double getHomeLongitude() { return Double.parseDouble(sp.getString("home_longitude", "0")); }
    public void setHomeLongitude(double v) { put("home_longitude", String.valueOf(v)); }
    public String getHomeId() { return str("home_id"); }
    public void setHomeId(String v) { put("home_id", v); }
    public String getWorkAddress() { return str("work_address"); }
    public void setWorkAddress(String v) { put("work_address", v); }
    public void setWorkShortAddress(String v) { put("work_short_address", v); }
    /**
     * Uses the same text storage as the home coordinates. An unset value reads as 0.0, which looks
     * the same as a saved point at latitude 0.
     */
    public double getWorkLatitude() { return Double.parseDouble(sp.getString("work_latitude", "0")); }
    public void setWorkLatitude(double v) { put("work_latitude", String.valueOf(v)); }
    public double getWorkLongitude() { return Double.parseDouble(sp.getString("work_longitude", "0")); }
    public void setWorkLongitude(double v) { put("work_longitude", String.valueOf(v)); }
    public String getWorkId() { return str("work_id"); }
    public void setWorkId(String v) { put("work_id", v); }
}
