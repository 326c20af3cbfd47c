/*
 * Turns JSON response strings from the app's API, along with address, place-search and distance
 * responses, into model objects, lists and maps. It also writes selected values into the
 * UserSession preferences and the BookingState and TripSummary singletons. A single eagerly
 * created instance is reached through getInstance, and init must run first, because error toasts,
 * the MainActivity redirect and many setters use the session and context it stores. Each parse
 * method builds a JSONObject from the string, usually checks the success flag, copies fields with
 * opt or get accessors and reports the outcome through its return value; failed responses often
 * show a toast built from error_code. The date formats are shared across calls: the ISO format is
 * set to UTC before each parse, while the display formats keep the default time zone.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.belnotec.MainActivity;

import app.model.BookingState;
import app.model.Country;
import app.model.FareEstimate;
import app.model.Place2;
import app.model.Prediction;
import app.model.Rating;
import app.model.RideInfo;
import app.model.RideRequest;
import app.model.Selection;
import app.model.ServiceItem;
import app.model.TripData2;
import app.model.TripSummary;
import app.model.VehicleType;
import app.model.WalletEntry;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.UserSession;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON responses received from the API and stores the parsed values
 * in the session, the shared booking state or the given lists.
 */
public class ResponseParser {
    //共通的
    private static ResponseParser rp = new ResponseParser();

    /**
     * Used for toasts and to start MainActivity; stays null until init is called.
     */
    private Context context;
//解析上下文

    public SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Date-only display pattern used for document expiry dates and trip summary dates; like every
     * display format here it keeps the default time zone, so an instant parsed as UTC is shown in
     * device-local time.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat hhmmssFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Twelve-hour time with an AM/PM marker: an instant at 14:05 local time formats as 2:05 PM in
     * an English locale. Used for trip, scheduled-trip, history and summary times.
     */
    public SimpleDateFormat shortTimeFormat = new SimpleDateFormat("h:mm a");
    /**
     * At most two fraction digits, and none when they are zero: 10.0 becomes "10" and 7.256
     * becomes "7.26". Only wallet amounts go through it.
     */
    public DecimalFormat priceFormat = new DecimalFormat("#.##");
    public DecimalFormat wholeNumberFormat = new DecimalFormat("#");
    /**
     * Day, abbreviated month and twelve-hour time, used as the wallet entry's time label.
     */
    public SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM | hh:mm a");
    /**
     * Full month name and year, used as the wallet entry's date heading and as part of a scheduled
     * trip's notes.
     */
    public SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
    /**
     * Abbreviated month name, joined to dayFormat output in message labels.
     */
    public SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    /**
     * Full date and 24-hour time, used for trip list and trip history timestamps.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Day of month without padding, so it yields 1 to 31; parseScheduledTrips relies on this when
     * it converts the text back to an integer.
     */
    public SimpleDateFormat dayFormat = new SimpleDateFormat("d");
    /**
     * Session preferences obtained in init; null before then, so every method that writes to the
     * session needs init to have run.
     */
    private UserSession pref;

    /**
     * Private, so the static instance returned by getInstance is the only instance.
     */
    private ResponseParser() {
        new SimpleDateFormat("EEE, dd/MM/yy");
        new SimpleDateFormat("hh:mm a");
    }

    /**
     * 检测是否为合格的服务器返回
     *
     * @return true 为正常返回，反之为异常返回
     */
    public boolean isResponseValid(String responseStr) {
        // Starts as true, and only the 451 branch turns it false. A response with success false
        // but another error code, or text that fails to parse as JSON, therefore still counts as
        // valid.
        boolean isSuccessful = true;
        // Null or empty input is rejected before any JSON parsing.
        if (TextUtils.isEmpty(responseStr)) {
            AppLogger.log("HTTP_RESPONSE", responseStr);
            return false;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            // optBoolean yields false when the key is missing, so a response without success is
            // handled as a failure and its error_code is checked.
            boolean success = response.optBoolean("success");
            if (!success) {
                String errorCode = response.optString("error_code");
                // Error code 451 ends the session: the toast is shown, the stored token is cleared
                // and MainActivity is restarted before false is returned.
                if (TextUtils.equals(errorCode, "451")) {
                    AppUtils.showErrorToast(errorCode, context);
                    pref.setSessionToken(null);
                    startMainActivity();
                    isSuccessful = false;
                }
            }
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return isSuccessful;
    }

    /**
     * 跳转至主界面
     */
    private void startMainActivity() {
        // CLEAR_TASK together with NEW_TASK removes every existing activity in the task before
        // MainActivity starts. NEW_TASK is also what allows the start when the context given to
        // init is not an Activity.
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Initializes this class.
     *
     * @param context the context to use
     */
    public void init(Context context) {
        // Must run before any parse method that touches the session, shows a toast or redirects;
        // calling it again replaces both the session and the context.
        pref = UserSession.getInstance(context);
        this.context = context;
    }

    /**
     * 实例化对象
     */
    public static ResponseParser getInstance() {
        // Returns the instance created when the class loads; it has no session or context until
        // init is called.
        return rp;
    }

    /**
     * 获取国家信息
     *
     * @param results 服务器返回结果
     * @param list    国家列表
     * @return true 成功
     */
    public boolean parseCountries(String results, ArrayList<Country> list) {
        // Logs the raw response, then replaces the list contents with one Country per entry of the
        // country array. The list is cleared only after the JSON text parses, so a JSONException
        // leaves the caller's list untouched and returns false.
        AppLogger.log("ParseContent", results);
        try {
            JSONObject response = new JSONObject(results);
            JSONArray countryArray = response
                    .optJSONArray("country");
            int size = countryArray.length();
            list.clear();
            for (int i = 0; i < size; i++) {
                Country country = new Country();
                JSONObject jsonObject = countryArray.optJSONObject(i);
                country.setCallingCode(jsonObject.optString("countryphonecode"));
                country.setName(jsonObject.optString("countryname"));
                // optInt returns 0 for a missing or non-numeric length, so such a country gets
                // zero as its bound.
                country.setPhoneLength(jsonObject.optInt("phone_number_length"));
                country.setMinPhoneLength(jsonObject.optInt("phone_number_min_length"));
                list.add(country);
            }

            return true;
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }

    /**
     * 获取国家代码
     *
     * @param results 服务器返回结果
     * @param list    国家列表
     * @return true 成功
     */
    public boolean parseCountryCodes(String results, ArrayList<Country> list) {
        // Same replace-the-list flow as parseCountries, but for the countryList shape, where the
        // name comes from name and the calling code from countryCallingCodes.
        AppLogger.log("ParseContent", results);
        try {
            JSONObject response = new JSONObject(results);
            JSONArray countryArray = response
                    .optJSONArray("countryList");
            int size = countryArray.length();
            list.clear();
            for (int i = 0; i < size; i++) {
                Country country = new Country();
                JSONObject jsonObject = countryArray.optJSONObject(i);
                JSONArray jsonArray = jsonObject
                        .optJSONArray("countryCallingCodes");
                // Each entry needs at least one calling code; the first is taken and any others
                // are ignored.
                country.setCallingCode(jsonArray.opt(0).toString());
                country.setName(jsonObject.optString("name"));
                // Length bounds are fixed at 13 and 6 for every entry here instead of being read
                // from the response.
                country.setPhoneLength(13);
                country.setMinPhoneLength(6);
                list.add(country);
            }
            return true;
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取类型信息
     *
     * @param results 服务器返回结果
     * @param list    类型列表
     * @return true 成功
     */
    public boolean parseCityTypes(String results, ArrayList<VehicleType> list) {
        // Appends to the list without clearing it, so calling twice with the same list doubles its
        // entries.
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {
                // City-level values go into shared state before the types are read. BookingState
                // receives server_time through setCityName and timezone through setCountryCode,
                // and the session receives the city id and the card and cash payment and promo
                // flags.
                BookingState booking = BookingState.getInstance();

                booking.setCityName(response.optString("server_time"));
                JSONObject cityDetail = response
                        .optJSONObject("city_detail");

                pref.setCityId(cityDetail.optString("_id"));
                pref.setIsPaymentModeCard(cityDetail.optInt("is_payment_mode_card"));
                pref.setIsPaymentModeCash(cityDetail.optInt("is_payment_mode_cash"));
                pref.setIsPromoApplyForCard(cityDetail.optInt("isPromoApplyForCard"));
                pref.setIsPromoApplyForCash(cityDetail.optInt("isPromoApplyForCash"));
                booking.setCountryCode(cityDetail.optString("timezone"));


                JSONArray cityTypes = response
                        .optJSONArray("citytypes");
                int size = cityTypes.length();
                for (int i = 0; i < size; i++) {
                    VehicleType vehicleType = new VehicleType();
                    JSONObject cityType = cityTypes.optJSONObject(i);
                    vehicleType.setBasePrice(cityType.optDouble("base_price"));
                    vehicleType.setVehicleTypeId(cityType.optString("_id"));
                    vehicleType.setPricePerUnitDistance(cityType.optDouble("price_per_unit_distance"));
                    vehicleType.setMaxSpace(cityType.optInt("max_space"));
                    vehicleType.setCancellationFee(cityType.optDouble("cancellation_fee"));
                    vehicleType.setPriceForTotalTime(cityType.optDouble("price_for_total_time"));
                    vehicleType.setCreatedAt(cityType.optString("created_at"));
                    vehicleType.setUpdatedAt(cityType.optString("updated_at"));
                    vehicleType.setPriceForWaitingTime(cityType.optDouble("price_for_waiting_time"));
                    vehicleType.setBasePriceDistance(cityType.optInt("base_price_distance"));
                    vehicleType.setTax(cityType.optDouble("tax"));
                    vehicleType.setProviderProfit(cityType.optDouble("provider_profit"));
                    vehicleType.setMinFare(cityType.optDouble("min_fare"));
                    // Currency comes from the top-level response and unit from city_detail, so
                    // every type in one response shares both values.
                    vehicleType.setCurrency(response.optString("currency"));
                    vehicleType.setUnit(cityDetail.optInt("unit"));
                    vehicleType.setSurgeStartHour(cityType.optString("surge_start_hour"));
                    vehicleType.setSurgeMultiplier(cityType.optString("surge_multiplier"));
                    // Surge is on only when is_surge_hours is exactly 1; 0, a missing key or any
                    // other number leaves it off.
                    vehicleType.setSurgeHours(cityType.optInt("is_surge_hours") == 1);
                    vehicleType.setSurgeEndHour(cityType.optString("surge_end_hour"));

                    JSONObject typeDetail = cityType
                            .optJSONObject("type_details");
                    vehicleType.setTypeName(typeDetail.optString("typename"));
                    vehicleType.setDescription(typeDetail.optString("description"));
                    // Each relative image path is prefixed with the fixed server base string, so
                    // an empty path still yields the bare base.
                    vehicleType.setTypeImageUrl("https://app.example/"
                            + typeDetail.optString("type_image_url"));
                    vehicleType.setMapPinImageUrl("https://app.example/"
                            + typeDetail.optString("map_pin_image_url"));
                    vehicleType.setTypeImageUrlSelect("https://app.example/"
                            + typeDetail.optString("type_image_url_select"));
                    vehicleType.setTypeId(typeDetail.optString("_id"));
                    list.add(vehicleType);
                }
                return true;
            } else {
                // On success false, the error_code drives a toast and the method returns false
                // with shared state and the list unchanged, since nothing was written before the
                // check.
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取支付历史信息
     *
     * @param results    服务器返回结果
     * @param resultList 支付列表
     * @return true 获取成功
     */
    public boolean parseWalletHistory(String results, ArrayList<WalletEntry> resultList) {
        // Uses the strict get accessors for most fields, so a missing required field throws
        // JSONException and the method returns false; entries added before that point stay in the
        // list. Unlike most parsers here, it neither logs the response nor shows a toast on
        // failure.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.getBoolean("success");
            if (success) {
                JSONArray walletHistory = response.getJSONArray("wallet_history");
                if (walletHistory.length() > 0) {
                    for (int i = 0; i < walletHistory.length(); i++) {
                        WalletEntry walletEntry = new WalletEntry();
                        JSONObject walletjsonObject = walletHistory.getJSONObject(i);
                        walletEntry.setId(walletjsonObject.getString("_id"));
                        // Amounts arrive as strings, go through Double.parseDouble and come back
                        // out through priceFormat, so "25.500" is stored as "25.5".
                        walletEntry.setAddedWallet(priceFormat.format(Double.parseDouble(walletjsonObject.getString("added_wallet"))));
                        walletEntry.setTotalWalletAmount(priceFormat.format(Double.parseDouble(walletjsonObject.getString("total_wallet_amount"))));
                        // The shared ISO formatter is set to UTC before each parse because the Z
                        // at the end of its pattern is a quoted literal, not a zone; without this,
                        // the timestamp would be read in the device zone.
                        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date utcDate = isoDateFormat.parse(walletjsonObject.getString("created_at"));
                        // The same instant yields a month-and-year heading and a day-and-time
                        // label, both in the device zone.
                        walletEntry.setCreatedDate(monthYearFormat.format(utcDate));
                        walletEntry.setCreatedTime(displayFormat.format(utcDate));
                        walletEntry.setWalletStatus(walletjsonObject.getInt("wallet_status"));
                        walletEntry.setFromAmount(walletjsonObject.getInt("from_amount"));
                        walletEntry.setToCurrencyCode(walletjsonObject.getString("to_currency_code"));
                        walletEntry.setFromCurrencyCode(walletjsonObject.optString("from_currency_code"));
                        walletEntry.setWalletCommentId(walletjsonObject.optInt("wallet_comment_id"));
                        resultList.add(walletEntry);
                    }
                }
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            // A malformed created_at lands here, and false is returned after the stack trace is
            // printed.
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 获取历史行程
     *
     * @param results 服务器返回结果
     * @param list    行程列表
     * @return true 成功
     */
    public boolean parseTrips(String results, ArrayList<RideRequest> list) {
        // Appends one RideRequest per trip without clearing the list.
        AppLogger.log("ParseContent", results);
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {
                JSONArray trips = response.optJSONArray("trips");
                int size = trips.length();
                for (int i = 0; i < size; i++) {
                    JSONObject trip = trips.optJSONObject(i);
                    RideRequest data = new RideRequest();
                    data.setPaymentId(trip.optString("trip_id"));
                    // Values land in RideRequest slots whose names differ from the keys: picture
                    // (prefixed) goes into destinationNote2, first_name into serviceCode,
                    // last_name into zoneName and fixed_price into unusedFee7. Readers of these
                    // trips depend on this exact mapping.
                    data.setDestinationNote2("https://app.example/"
                            + trip.optString("picture"));
                    data.setServiceCode(trip.optString("first_name"));
                    data.setTripType(trip.optInt("trip_type"));
                    data.setUnusedFee7(trip.optDouble("fixed_price"));
                    data.setZoneName(trip.optString("last_name"));
                    data.setUnusedCount3(trip.optInt("is_trip_cancelled_by_provider"));
                    data.setUnusedCount2(trip.optInt("is_trip_cancelled"));
                    // The total is rounded to the nearest whole number and stored as text: 12.5
                    // becomes "13" and 12.4 becomes "12". A missing total gives NaN, which
                    // Math.round turns into 0.
                    double total = trip.optDouble("total");
                    data.setRequestDate(String.valueOf(Math.round(total)));
                    data.setCancelCount(trip.optInt("is_trip_cancelled_by_user"));
                    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A missing user_create_time becomes an empty string, which the parser rejects
                    // with ParseException. That ends the whole parse with false after earlier
                    // trips were already added.
                    Date utcDate = isoDateFormat.parse(trip.optString("user_create_time"));
                    // The same instant is stored both as a full date-time and as a short time,
                    // each converted to the device zone.
                    data.setDestinationAddress(dateTimeFormat.format(utcDate));
                    data.setStopAddress(shortTimeFormat.format(utcDate));
                    data.setRideMinutes(trip.optString("time"));
                    data.setCurrency(trip.optString("currency"));
                    data.setRequestStatus(trip.optInt("unit"));
                    list.add(data);
                }
                return true;
            } else {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }

        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 解析经纬度信息于地址信息的对应
     *
     * @param results 服务器返回结果
     * @return 地址信息，失败返回 null
     */
    public HashMap<String, String> parseGeocodeAddress(String results) {
        // Returns a map only when status is OK. Any other status, or a JSONException, returns
        // null, so callers must check for null.
        AppLogger.log("ParseContent", results);
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject response = new JSONObject(results);
            String status = response.optString("status");
            if (status.equals("OK")) {
                // Only the first result is used, and lat and lng are kept as strings exactly as
                // optString renders them.
                JSONObject jsonObject = response.optJSONArray("results")
                        .optJSONObject(0);
                JSONArray addressArray = jsonObject
                        .optJSONArray("address_components");
                JSONObject geometry = jsonObject.optJSONObject("geometry");
                map.put("lat", geometry.optJSONObject(
                        "location").optString("lat"));
                map.put("lng",
                        geometry.optJSONObject("location").optString(
                                "lng"));
                map.put("formatted_address", jsonObject.optString("formatted_address"));
                int size = addressArray.length();

                // Each address component is classified by the first entry of its types array only,
                // so a component whose first type is political is skipped even if locality appears
                // later. A later component of the same type overwrites an earlier one.
                for (int i = 0; i < size; i++) {

                    JSONObject addressObject = addressArray.optJSONObject(i);
                    JSONArray typesArray = addressObject
                            .optJSONArray("types");
                    // get(0) throws JSONException on an empty types array, which sends the whole
                    // lookup to the null return.
                    if ("locality".equals(typesArray.get(0).toString())) {
                        map.put("locality",
                                addressObject.optString("long_name"));
                    } else if ("administrative_area_level_2".equals(typesArray.get(0)
                            .toString())) {
                        map.put("administrative_area_level_2",
                                addressObject.optString("long_name"));
                    } else if ("administrative_area_level_1".equals(typesArray.opt(0)
                            .toString())) {
                        map.put("administrative_area_level_1",
                                addressObject.optString("long_name"));
                    } else if ("country".equals(typesArray.get(0)
                            .toString())) {
                        map.put("country",
                                addressObject.optString("long_name"));
                        // Country is the only type that also records short_name, stored under
                        // country_code.
                        map.put("country_code",
                                addressObject.optString("short_name"));
                    }
                }
                return map;

            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return null;

    }

    /**
     * 解析距离矩阵
     *
     * @param results 服务器返回结果
     * @return HashMap
     */
    public HashMap<String, String> parseDistanceMatrix(String results) {
        // Reads only the first origin, the first destination and the first element of the first
        // row. If rows is empty, the map is still returned, holding just the two addresses; a
        // ZERO_RESULTS element returns null instead.
        AppLogger.log("ParseContent", results);
        HashMap<String, String> distanceValue = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(results);
            JSONArray destinations = object
                    .optJSONArray("destination_addresses");
            JSONArray origins = object
                    .optJSONArray("origin_addresses");
            String destinationAddress = destinations.optString(0);
            String originAddresses = origins.optString(0);
            JSONArray rows = object.optJSONArray("rows");
            JSONObject object1 = rows.optJSONObject(0);
            if (object1 != null) {
                JSONArray elements = object1.optJSONArray("elements");
                JSONObject object2 = elements.optJSONObject(0);
                String status = object2.optString("status");
                if (TextUtils.equals(status, "ZERO_RESULTS")) {
                    return null;
                } else {
                    // distance and duration hold the numeric value fields as strings, and the text
                    // key holds the readable duration text.
                    String distance = object2.optJSONObject(
                            "distance").optString("value");
                    String duration = object2.optJSONObject(
                            "duration").optString("value");
                    String durationInTraffic = object2.optJSONObject(
                            "duration").optString("text");
                    distanceValue.put("distance", distance);
                    distanceValue.put("duration", duration);
                    distanceValue.put("text", durationInTraffic);

                    // When traffic data is present, its value is stored under duration_in_traffic;
                    // the local variable is reused for it only after its earlier text was already
                    // put under text.
                    if (object2.has("duration_in_traffic")) {
                        durationInTraffic = object2.optJSONObject("duration_in_traffic").optString("value");
                        distanceValue.put("duration_in_traffic", durationInTraffic);
                    } else {
                        distanceValue.put("duration_in_traffic", "");  //To check if value contains "duration in traffic" or not
                    }

                }
            }
            // Addresses are added last, so every non-null result contains them.
            distanceValue.put("destination_addresses",
                    destinationAddress);
            distanceValue.put("origin_addresses", originAddresses);

            return distanceValue;
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return null;

    }

    /**
     * 获取紧急联系人列表
     *
     * @param results 服务器返回结果
     * @param list    紧急联系人列表
     * @return true 成功
     */
    public boolean parseEmergencyContacts(String results, ArrayList<Place2> list) {
        // Clears the list before parsing, so a failed or unsuccessful response leaves it empty
        // rather than holding stale contacts.
        AppLogger.log("ParseContent", results);
        list.clear();
        try {
            JSONObject object = new JSONObject(results);
            boolean success = object.optBoolean("success");

            if (success) {
                JSONArray emergencies = object.optJSONArray("emergency_contact_data");
                int size = emergencies.length();
                for (int i = 0; i < size; i++) {
                    Place2 contact = new Place2();
                    JSONObject emergencyObject = emergencies.optJSONObject(i);
                    // Slot mapping: _id goes to name, the contact's name to address and
                    // is_always_share_ride_detail to priceLevel. Code reading these Place2 objects
                    // must use the same slots.
                    contact.setName(emergencyObject.optString("_id"));
                    contact.setAddress(emergencyObject.optString("name"));
                    contact.setPhone(emergencyObject.optString("phone"));
                    contact.setPriceLevel(emergencyObject.optInt("is_always_share_ride_detail"));
                    list.add(contact);
                }
                return true;
            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }


    /**
     * 获取消息列表
     *
     * @param results 服务器返回结果
     * @param list    消息列表
     * @return true 成功
     */
    public boolean parseMessages(String results, ArrayList<ServiceItem> list) {
        AppLogger.log("ParseContent", results);
        try {
            JSONObject object = new JSONObject(results);
            // getBoolean throws when success is missing, so that case returns false without the
            // error toast that an explicit false triggers.
            boolean success = object.getBoolean("success");

            if (success) {
                JSONArray array = object.optJSONArray("list");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject messageObject = array.optJSONObject(i);
                    ServiceItem message = new ServiceItem();
                    message.setLabel(messageObject.optString("message"));
                    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = isoDateFormat.parse(messageObject.optString("created_at"));
                    // The label is the unpadded day, then the abbreviated month name, then a
                    // trailing space, for example "5Mar " in an English locale, in the device
                    // zone.
                    message.setCode(dayFormat.format(date) + monthFormat.format(date) + " ");
                    list.add(message);
                }
                return true;
            } else {
                AppUtils.showErrorToast(object.optString("error_code"), context);
            }
        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }


    /**
     * 解析付款查询种类
     *
     * @param results   服务器返回结果
     * @param cardList  银行卡列表
     * @param placeList 钱包信息
     * @param pgway     支付网关列表
     * @return true 成功
     */
    public boolean parsePaymentMethods(String results, ArrayList<Prediction> cardList,
                                       HashMap<String, String> placeList, ArrayList<Rating> pgway) {

        // Fills three containers from one response. The wallet map gets wallet,
        // wallet_currency_code and is_use_wallet as strings, overwriting earlier values under
        // those keys; the card and gateway lists are appended to, not cleared.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                placeList.put("wallet",
                        response.optString("wallet"));
                placeList.put("wallet_currency_code",
                        response.optString("wallet_currency_code"));
                placeList.put("is_use_wallet",
                        response.optString("is_use_wallet"));

                JSONArray cardsArray = response.optJSONArray("card");
                int size = cardsArray.length();
                for (int i = 0; i < size; i++) {
                    Prediction card = new Prediction();
                    JSONObject cardObject = cardsArray.optJSONObject(i);
                    // Card fields use Prediction slots: _id in secondaryText, last_four in
                    // primaryText, payment_token in placeId, customer_id in legacyTag and
                    // is_default in matchOffset. parseCard uses the same slots except that it
                    // reads user_id into legacyTag.
                    card.setSecondaryText(cardObject.optString("_id"));
                    card.setLegacyValue(cardObject.optString("card_type"));
                    card.setPrimaryText(cardObject.optString("last_four"));
                    card.setLegacyLabel(cardObject.optString("created_at"));
                    card.setLegacyHint(cardObject.optString("updated_at"));
                    card.setPlaceId(cardObject.optString("payment_token"));
                    card.setLegacyTag(cardObject.optString("customer_id"));
                    card.setMatchOffset(cardObject.optInt("is_default"));
                    cardList.add(card);
                }

                JSONArray arrayPgway = response.optJSONArray("payment_gateway");
                int arrayPgwaySize = arrayPgway.length();
                for (int i = 0; i < arrayPgwaySize; i++) {
                    JSONObject objectPgway = arrayPgway.optJSONObject(i);
                    Rating pgList = new Rating();
                    // A gateway's numeric id goes into the rating field and its name into comment,
                    // the same pairing parsePaymentGateways uses.
                    pgList.setRating(objectPgway.optInt("id"));
                    pgList.setComment(objectPgway.optString("name"));
                    pgway.add(pgList);
                }

                return true;
            } else {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取设置信息
     *
     * @param results 服务器返回结果
     * @return true 成功
     */
    public boolean parseSettings(String results) {
        // Copies the client configuration strings into the session when success is true; a missing
        // key is stored as optString's default. No toast is shown on failure.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                pref.setGoogleKey(response.optString("android_user_app_google_key"));
                pref.setStripeKey(response.optString("stripe_publishable_key"));
                pref.setHotlineAppId(response.optString("hotline_app_id"));
                pref.setHotlineAppKey(response.optString("hotline_app_key"));
                pref.setTwilioNumber(response.optString("twilio_number"));
                pref.setUrlKey(response.optString("url_key"));
                pref.setMerchantId(response.optString("marchant_id"));
                return true;
            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取银行卡信息
     *
     * @param results 服务器返回结果
     * @param list    银行卡列表
     * @return true 成功
     */
    public boolean parseCard(String results, ArrayList<Prediction> list) {

        // Builds one card from the top-level fields of the response and appends it to the caller's
        // list; unlike parsePaymentMethods, it does not read created_at or updated_at.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                Prediction card = new Prediction();
                card.setSecondaryText(response.optString("_id"));
                card.setLegacyValue(response.optString("card_type"));
                card.setPrimaryText(response.optString("last_four"));
                card.setPlaceId(response.optString("payment_token"));
                card.setLegacyTag(response.optString("user_id"));
                card.setMatchOffset(response.optInt("is_default"));
                list.add(card);


                return true;
            } else {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }

    /**
     * 获取付款网关信息
     *
     * @param results 服务器返回结果
     * @param list    当前城市可用的支付网关列表
     */
    public void parsePaymentGateways(String results, ArrayList<Rating> list) {
        // Keeps only the gateways whose id appears in the city's payment_gateway id list. The
        // outer loop walks the city list, so output order follows the city's ids: with gateways 10
        // and 20 and a city list of 20 then 10, the list gets 20 first. An id listed twice by the
        // city yields two entries.
        try {
            JSONObject response = new JSONObject(results);

            JSONArray paygate = response.optJSONArray("payment_gateway");
            // Requires city_detail to carry its own payment_gateway array of numeric ids next to
            // the top-level gateway objects.
            JSONArray paymentMode = response.optJSONObject("city_detail").
                    optJSONArray("payment_gateway");
            int size = paygate.length();
            int size1 = paymentMode.length();

            for (int j = 0; j < size1; j++) {
                for (int i = 0; i < size; i++) {
                    JSONObject object = paygate.optJSONObject(i);
                    // getInt throws on a non-numeric id in the city list; the catch then stops the
                    // scan, leaving whatever matched so far. Nothing is returned, so callers can
                    // only inspect the list.
                    if (object.optInt("id") == paymentMode.getInt(j)) {

                        Rating pgway = new Rating();
                        pgway.setRating(object.optInt("id"));
                        pgway.setComment(object.optString("name"));
                        list.add(pgway);
                    }
                }
            }

        } catch (JSONException e) {

            AppLogger.logException("ParseContent", e);
        }

    }


    /**
     * 获取已安排行程
     *
     * @param results 服务器返回结果
     * @param list    已安排行程列表
     * @return true 成功
     */
    public boolean parseScheduledTrips(String results, ArrayList<RideRequest> list) {

        // Appends one RideRequest per scheduled trip and shows the error toast only when success
        // is false.
        AppLogger.log("ParseContent", results);
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {
                JSONArray trips = response.optJSONArray("scheduledtrip");
                int size = trips.length();
                // An empty array returns false with nothing added, so false here also means there
                // are no scheduled trips, not only a failure.
                if (size == 0) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    RideRequest ongoingTrips = new RideRequest();
                    JSONObject obj = trips.optJSONObject(i);
                    ongoingTrips.setPaymentId(obj.optString("_id"));
                    ongoingTrips.setCustomerId(obj.optString("source_address"));
                    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = isoDateFormat.parse(obj.optString("server_start_time_for_schedule"));
                    // The scheduled start instant becomes a short time in promoCode. In notes, it
                    // becomes the day number passed through AppUtils.formatDay, followed by month
                    // and year.
                    ongoingTrips.setPromoCode(shortTimeFormat.format(date));
                    ongoingTrips.setNotes(AppUtils.formatDay(Integer.valueOf(dayFormat.format(date))) + " "
                            + monthYearFormat.format(date));
                    // is_provider_accepted goes to waitingTime and est_fare to tollAmount through
                    // optInt, which truncates fractions, so an estimate of 12.9 is stored as 12.
                    ongoingTrips.setWaitingTime(obj.optInt("is_provider_accepted"));
                    ongoingTrips.setUserOfferPrice(obj.optInt("user_offer_price"));
                    ongoingTrips.setTollAmount(obj.optInt("est_fare"));
                    ongoingTrips.setCurrency(obj.optString("currency"));
                    list.add(ongoingTrips);
                }
                return true;
            } else {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }

        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取用户文档列表
     *
     * @param results 服务器返回结果
     * @param list    文档列表
     * @return true 成功
     */
    public boolean parseUserDocuments(String results, ArrayList<RideInfo> list) {
        // Appends one RideInfo per document without logging the response. Only the JSON text
        // itself failing to parse reaches the outer catch.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {


                JSONArray userDocuments = response.optJSONArray("userdocument");


                int size = userDocuments.length();
                for (int i = 0; i < size; i++) {
                    RideInfo details = new RideInfo();
                    JSONObject obj = userDocuments.optJSONObject(i);
                    // Slot mapping: _id in driverName, prefixed document_picture in driverPhone,
                    // name in vehiclePlate, is_uploaded in capacity, is_expired_date in prepaid,
                    // is_unique_code in shared and option in passengerCount.
                    details.setDriverName(obj.optString("_id"));
                    details.setDriverPhone("https://app.example/"
                            + obj.optString("document_picture"));
                    details.setVehiclePlate(obj.optString("name"));
                    details.setCapacity(obj.optInt("is_uploaded"));
                    details.setPrepaid(obj.optBoolean("is_expired_date"));
                    details.setShared(obj.optBoolean("is_unique_code"));
                    details.setPassengerCount(obj.optInt("option"));
                    String unique = obj.optString("unique_code");
                    // Both notes are set on every path, either to the value or to an empty string,
                    // so each entry has them filled.
                    if (!TextUtils.isEmpty(unique)) {
                        details.setDropoffNote(unique);
                    } else {
                        details.setDropoffNote("");
                    }
                    String expire = obj.optString("expired_date");
                    if (!TextUtils.isEmpty(expire)) {
                        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // A malformed expiry date only blanks this document's pickup note and is
                        // logged; the loop continues with the next document.
                        try {
                            Date utcDate = isoDateFormat.parse(obj.optString("expired_date"));
                            // The expiry instant, read as UTC, is shown as a yyyy-MM-dd date in
                            // the device zone, so near midnight it can land on the neighbouring
                            // day.
                            String displayDate = dateFormat.format(utcDate);
                            details.setPickupNote(displayDate);
                        } catch (ParseException e) {
                            details.setPickupNote("");
                            AppLogger.logException("ParseContent", e);
                        }
                    } else {
                        details.setPickupNote("");
                    }
                    list.add(details);
                }
                return true;
            }
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }

    /**
     * 解析地点搜索结果
     *
     * @param results 服务器返回的列表
     * @param list    地点列表
     * @return 地点列表，失败返回 null
     */
    public ArrayList<Selection> parsePlaces(String results, ArrayList<Selection> list) {
        // Appends to and returns the same list the caller passed in, so the result and the
        // argument are one object. Null comes back only when the JSON text fails to parse, before
        // anything is added.
        AppLogger.log("ParseContent", results);
        ArrayList<Selection> placeList = list;
        try {
            JSONObject jsonObject = new JSONObject(results);
            JSONArray predicionsJsonArray = jsonObject.optJSONArray("results");
            int size = predicionsJsonArray.length();
            for (int i = 0; i < size; i++) {
                Selection place = new Selection();
                JSONObject jsonObjectPlacePredictions = predicionsJsonArray.optJSONObject(i);
                // Every result must carry geometry.location. Latitude goes to reserved1 and
                // longitude to reserved2, and optDouble gives NaN for a missing coordinate.
                place.setReserved1(jsonObjectPlacePredictions.optJSONObject("geometry").optJSONObject
                        ("location").optDouble("lat"));
                place.setReserved2(jsonObjectPlacePredictions.optJSONObject("geometry").optJSONObject
                        ("location").optDouble("lng"));
                place.setLabel(jsonObjectPlacePredictions.optString("name"));
                placeList.add(place);
            }
            return placeList;
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return null;
    }

    /**
     * 获取司机详情
     *
     * @param results 服务器返回结果
     * @return true 成功
     */
    public boolean parseProviderInfo(String results) {
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                // parseProviderAccepted and parseTripStatus write the same BookingState provider
                // slots, so the mapping must stay identical in all three.
                BookingState ride = BookingState.getInstance();
                // All provider fields come from the nested provider object, whereas
                // parseProviderAccepted reads them from the top level.
                JSONObject provider = response.optJSONObject("provider");
                ride.setProviderFirstName(provider.optString("first_name"));
                ride.setProviderLastName(provider.optString("last_name"));
                ride.setProviderId(provider.optString("_id"));
                ride.setCarModel(provider.optString("car_model"));
                ride.setCarNumber(provider.optString("car_number"));
                ride.setProviderPicture("https://app.example/"
                        + provider.optString("picture"));
                ride.setProviderPhone(provider.optString("phone"));
                ride.setReferenceCode(provider.optString("country_phone_code"));

                JSONArray providerLocation = provider.optJSONArray("providerLocation");

                // The first two providerLocation entries are stored as strings in reservedE and
                // reservedF. getString throws when fewer exist, and the method then returns false
                // although the fields above were already written to BookingState.
                ride.setReservedE(providerLocation.getString(0));
                ride.setReservedF(providerLocation.getString(1));

                return true;

            } else {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;

    }

    /**
     * 解析司机接单信息
     *
     * @param results 服务器返回结果
     * @return true 成功
     */
    public boolean parseProviderAccepted(String results) {
        // On success, the trip id goes to the session and the provider's name, picture, phone, id
        // and car go into BookingState. An unsuccessful response returns false without a toast or
        // any change.
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                BookingState ride = BookingState.getInstance();

                pref.setTripId(response.optString("trip_id"));

                ride.setProviderFirstName(response.optString("first_name"));
                ride.setProviderLastName(response.optString("last_name"));
                ride.setProviderPicture("https://app.example/" + response.optString("picture"));
                ride.setProviderPhone(response.optString("phone"));
                ride.setProviderId(response.optString("provider_id"));
                ride.setCarModel(response.optString("car_model"));
                ride.setCarNumber(response.optString("car_number"));

                return true;

            }

        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }


    /**
     * 解析个人信息
     *
     * @param results    服务器返回结果
     * @param reqCode    请求code
     * @param isUpdating 是否为更新数据操作
     * @return true 成功
     */
    public boolean parseProfile(String results, int reqCode, boolean isUpdating) {

        // The catch takes any Exception, so a NullPointerException, such as one from a missing
        // country_detail array, ends in false instead of propagating; values stored before it stay
        // in the session.
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");

            if (success) {
                pref.setUserId(response.optString("user_id"));
                pref.setPhone(response.optString("phone"));
                pref.setBio(response.optString("bio"));
                pref.setAddress(response.optString("address"));
                pref.setZipcode(response.optString("zipcode"));
                pref.setFirstName(response.optString("first_name"));
                pref.setLastName(response.optString("last_name"));
                pref.setUseAsDispatcher(response.optBoolean("use_as_a_dispatcher"));
                pref.setPicture("https://app.example/"
                        + response.optString("picture"));
                pref.setCountryPhoneCode(response.optString("country_phone_code"));
                pref.setCountry(response.optString("country"));

                // When reqCode equals 12, only the profile fields above are refreshed. Any other
                // code also replaces the session token, social id, email, login method, referral
                // data and the document and approval status.
                if (reqCode != 12) {
                    String token = response.optString("token");
                    pref.setSessionToken(token);
                    pref.setSocialUniqueId(response.optString("social_unique_id"));
                    pref.setEmail(response.optString("email"));
                    pref.setLoginBy(response.optString("login_by"));
                    pref.setReferralCode(response.optString("referral_code"));
                    pref.setDocumentUploadStatus(response.optInt("is_document_uploaded"));
                    pref.setApproved(response.optInt("is_approved"));

                    JSONArray countryDetail = response.optJSONArray("country_detail");

                    // The referral flag from country_detail is taken from the first entry only,
                    // and only when the array is non-empty; the top-level is_referral is stored
                    // separately.
                    if (countryDetail.length() > 0) {
                        JSONObject countryObject = countryDetail.optJSONObject(0);
                        pref.setReferral(countryObject.optBoolean("is_referral"));
                    }

                    pref.setIsReferral(response.optInt("is_referral"));
                }

                // The server message is toasted on every success, updates included.
                AppUtils.showToast(response.optString("message"), context);
                return true;

            } else if (!isUpdating) {
                AppUtils.showErrorToast(response.optString("error_code"), context);
            }
        } catch (Exception e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 解析费用估算信息
     *
     * @param results 服务器返回结果
     * @return true 成功
     */
    public boolean parseFareEstimates(String results) {

        // Builds a fresh list of estimates and installs it in BookingState only when the response
        // array is non-empty. An empty or missing array leaves the previous waypoints in place,
        // yet the method still returns true.
        AppLogger.log("ParseContent", results);
        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {
                JSONArray DatesArray = response.optJSONArray("response");
                BookingState booking = BookingState.getInstance();
                ArrayList<FareEstimate> placeList = new ArrayList<>();


                if (DatesArray != null && DatesArray.length() > 0) {
                    for (int i = 0; i < DatesArray.length(); i++) {

                        FareEstimate fareEstimate1 = new FareEstimate();
                        JSONObject DateArray = DatesArray.optJSONObject(i);

                        fareEstimate1.setEstimatedFare(DateArray.optDouble("estimated_fare"));
                        fareEstimate1.setDistance(DateArray.optDouble("distance"));
                        fareEstimate1.setTime(DateArray.optInt("time"));
                        fareEstimate1.setServiceTypeId(DateArray.optString("service_type_id"));
                        fareEstimate1.setTripType(DateArray.optString("trip_type"));
                        fareEstimate1.setMinFareUsed(DateArray.optInt("is_min_fare_used"));
                        // optDouble yields NaN for an absent key, so these has checks substitute 0
                        // for the three optional prices.
                        fareEstimate1.setBasePrice(DateArray.has("base_price") ? DateArray.optDouble("base_price") : 0);
                        fareEstimate1.setPricePerUnitTime(DateArray.has("price_per_unit_time") ? DateArray.optDouble("price_per_unit_time") : 0);
                        fareEstimate1.setPricePerUnitDistance(DateArray.has("price_per_unit_distance") ? DateArray.optDouble("price_per_unit_distance") : 0);
                        placeList.add(fareEstimate1);

                    }
                    booking.setWaypoints(placeList);

                    // With exactly one estimate, its distance, time, fare, base price and
                    // per-distance price are also copied into the route fields and into reservedC,
                    // reservedB and reservedA. With several estimates, those fields keep their
                    // earlier values.
                    if (booking.getWaypoints().size() == 1) {

                        booking.setRouteDistance(booking.getWaypoints().get(0).getDistance());
                        booking.setRouteDuration(booking.getWaypoints().get(0).getTime());
                        booking.setReservedC(booking.getWaypoints().get(0).getEstimatedFare());
                        booking.setReservedB(booking.getWaypoints().get(0).getBasePrice());
                        booking.setReservedA(booking.getWaypoints().get(0).getPricePerUnitDistance());

                    }
                }

                return true;

            }
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }

    /**
     * 获取服务器Invoice Json中的信息
     *
     * @param results 服务器返回结果
     * @return true 获取成功
     */
    public boolean parseInvoice(String results) {
        // Writes into the TripSummary singleton, so each successful call overwrites the previous
        // invoice; parseTripSummary calls it with the same response text.
        AppLogger.log("ParseContent", results);

        try {

            TripSummary summary = TripSummary
                    .getInstance();

            JSONObject parentObject = new JSONObject(results);
            boolean success = parentObject.optBoolean("success");
            if (success) {

                // Both tripservice and trip must be present on success: rate fields come from
                // tripservice, and the trip's totals and payment split come from trip.
                JSONObject tripservice = parentObject
                        .optJSONObject("tripservice");

                // Setter names differ from the keys throughout, for example tax goes to nightFee,
                // base_price_distance to stopCount, min_fare to unusedFee2 and user_tax to
                // minimumFare. Code displaying the invoice relies on this exact mapping, so change
                // both sides together.
                summary.setNightFee(tripservice
                        .optDouble("tax"));
                summary.setStopCount(tripservice
                        .optInt("base_price_distance"));
                summary.setUnusedFee1(tripservice
                        .optDouble("base_price"));

                summary.setTimeAmount(tripservice
                        .optDouble("price_per_unit_distance"));

                summary.setUnusedFee3(tripservice
                        .optDouble("price_for_total_time"));

                summary.setSurcharge(tripservice
                        .optDouble("price_for_waiting_time"));
                summary.setParkingFee(tripservice
                        .optDouble("surge_multiplier"));

                summary.setUnusedFee2(tripservice
                        .optDouble("min_fare"));

                summary.setMinimumFare(tripservice
                        .optDouble("user_tax"));

                summary.setAirportFee(tripservice
                        .optDouble("provider_tax"));

                JSONObject trip = parentObject.optJSONObject("trip");

                summary.setDistanceAmount(trip
                        .optDouble("distance_cost"));

                summary.setDriverEarning(trip.optDouble("time_cost"));
                summary.setWaitingFee(trip.optDouble("surge_fee"));


                summary.setSubtotal(trip
                        .optDouble("referral_payment"));
                summary.setPricePerMinute(trip
                        .optDouble("promo_payment"));

                summary.setBaseAmount(trip
                        .optDouble("total_distance"));


                summary.setDiscount2(trip
                        .optDouble("total"));

                // est_fare is read as an int, dropping any fraction, while the other amounts stay
                // doubles.
                summary.setSeatCount(trip.optInt("est_fare"));

                summary.setBookingFee(trip.optDouble("total_time"));

                summary.setUnusedFee5(trip
                        .optDouble("total_waiting_time"));

                // The trip currency goes to promoCode, while extra, a few lines below, is stored
                // through setCurrency.
                summary.setPromoCode(trip.optString("currency"));
                summary.setPassengerCount(trip
                        .optInt("unit"));
                summary.setExtraFee(trip.optDouble("tax_fee"));
                summary.setUnusedFee4(trip
                        .optDouble("total_after_tax_fees"));
                summary.setZoneId(trip.optInt("payment_mode"));
                summary.setInvoiceNumber(trip
                        .optString("invoice_number"));


                summary.setTimeFee(trip.optDouble("waiting_time_cost"));
                summary.setRideCount(trip.optInt("trip_type"));
                summary.setUnusedText3(trip.optString("fare_type"));
                summary.setPaymentType(
                        trip.optString("unique_id"));
                summary.setUnusedText2(trip.optString("driver_type"));
                summary.setUnusedText5(trip.optString("total_luggage"));
                summary.setUnusedText4(trip.optString("total_hours"));
                summary.setCurrency(trip.optString("extra"));
                summary.setUnusedText6(trip.optString("total_passengers"));
                summary.setDispatcherFee(trip.optString("dispatcher_fee"));
                summary.setTotalPrice(trip.optDouble("fixed_price"));


                // The payment split maps wallet_payment to tollFee, remaining_payment to
                // grossFare, card_payment to taxAmount and cash_payment to tipAmount2.
                summary.setTollFee(
                        trip.optDouble("wallet_payment"));
                summary.setGrossFare(
                        trip.optDouble("remaining_payment"));
                summary.setTaxAmount(
                        trip.optDouble("card_payment"));
                summary.setTipAmount2(trip.optDouble("cash_payment"));
                summary.setBaseFare(trip.optDouble("tip_amount"));
                summary.setSurgeFare2(trip.optDouble("toll_amount"));
                summary.setDistanceFee(trip
                        .optDouble("user_miscellaneous_fee"));
                summary.setWaitingMinutes(
                        trip.optDouble("user_tax_fee"));
                summary.setServiceFee(trip
                        .optDouble("provider_miscellaneous_fee"));

                summary.setCancellationFee(trip.optDouble("provider_tax_fee"));


                summary.setUnusedCount1(trip
                        .optInt("is_min_fare_used"));

                return true;

            } else {
                AppUtils.showErrorToast(parentObject.optString("error_code"), context);
            }
        } catch (JSONException e) {
            // Failures here are logged under the InvoiceFragment tag instead of ParseContent.
            AppLogger.logException("InvoiceFragment", e);
        }


        return false;
    }

    /**
     * 获取BookingState中的相关信息
     *
     * @param results 服务器返回的结果
     * @return true 成功
     */
    public boolean parseTripStatus(String results) {
        // On success, overwrites BookingState with the live trip, its provider and its
        // waiting-time values, and stores the trip id in the session. On failure, it records only
        // the parking flag and returns false.
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {

                BookingState ride = BookingState.getInstance();
                ride.setReservedD(response.optString("waiting_time_start_after_minute"));
                ride.setFareEstimate(response.optDouble("price_for_waiting_time"));
                ride.setCurrencyCode(response.optString("provider_rating"));
                ride.setCouponCode(response.optString("provider_evp_doc"));
                ride.setSearchRadius(response.optInt("total_wait_time"));
                ride.setRetryCount(response.optInt("time_left_to_responds_trip"));
                // user_response_timeout is only logged, not stored.
                AppLogger.log("TIME_OUT", "" + response.optInt("user_response_timeout"));
                JSONObject trip = response.optJSONObject("trip");

                ride.setBaseFare(trip.optDouble("total"));
                ride.setEstimatedTime(trip.optDouble("promo_payment"));
                ride.setWalkingDistance(trip.optDouble("referral_payment"));
                ride.setEstimatedDistance(trip
                        .optDouble("total_after_surge_fees"));
                ride.setBookingStep(trip.optInt("is_trip_end"));
                ride.setSessionActive(response.optBoolean("is_use_offer"));
                // The list returned by getStops is cleared before provider_offer is read. When
                // provider_offer is present, setStops replaces it with a list built from that
                // array's JSON text.
                if (ride.getStops() != null) {
                    ride.getStops().clear();
                }
                JSONArray provider_offer = trip.optJSONArray("provider_offer");

                if (provider_offer != null) {
                    ride.setStops(AppUtils.toList(provider_offer.toString()));
                }

                ride.setSearching(trip.optBoolean(("is_tip")));
                ride.setCancelable(trip.optBoolean(("is_schedule_trip")));

                // The session trip id comes from the trip's _id here, and from trip_id in
                // parseProviderAccepted.
                pref.setTripId(trip.optString("_id"));

                ride.setPendingBookings(trip.optInt("trip_type"));
                ride.setPaymentMode(trip.optInt("payment_mode"));
                ride.setProviderId(trip.optString("current_provider"));

                ride.setProviderFirstName(trip.optString("provider_first_name"));
                ride.setProviderLastName(trip.optString("provider_last_name"));
                ride.setTripSourceAddress(trip.optString("source_address"));
                ride.setTripDestinationAddress(trip.optString("destination_address"));
                ride.setTripStatus(trip.optInt("is_provider_accepted"));

                ride.setProviderStatus(trip.optInt("is_provider_status"));
                ride.setSurgeLevel(trip.optInt("is_provider_rated"));
                ride.setPaymentMethod(trip.optInt("unit"));
                ride.setRouteSummary(trip.optString("currency"));
                ride.setSessionId(trip.optString("unique_id"));
                // cancellation_fee is read from the top-level response, not from trip, and stored
                // through setTipAmount.
                ride.setTipAmount(response.optDouble("cancellation_fee"));

                JSONArray sourceLoc = trip.optJSONArray("sourceLocation");
                // Coordinates are copied only from a non-empty array, which then needs both
                // entries, or getDouble(1) throws and false is returned after earlier fields were
                // set. Source coordinates are stored as doubles, destination ones as strings in
                // pickupZone and dropZone.
                if (sourceLoc.length() > 0) {
                    ride.setLatitude(sourceLoc.getDouble(0));
                    ride.setLongitude(sourceLoc.getDouble(1));
                }

                JSONArray destLoc = trip.optJSONArray("destinationLocation");
                if (destLoc.length() > 0) {
                    ride.setPickupZone(destLoc.getString(0));
                    ride.setDropZone(destLoc.getString(1));
                }

                // city_detail is optional here; when present, it refreshes the same four payment
                // and promo flags as parseCityTypes.
                JSONObject cityDetail = response.optJSONObject("city_detail");
                if (cityDetail != null) {
                    pref.setIsPaymentModeCard(cityDetail.optInt("is_payment_mode_card"));
                    pref.setIsPaymentModeCash(cityDetail.optInt("is_payment_mode_cash"));
                    pref.setIsPromoApplyForCard(cityDetail.optInt("isPromoApplyForCard"));
                    pref.setIsPromoApplyForCash(cityDetail.optInt("isPromoApplyForCash"));
                }

                ride.setPromoPercent(response.optInt("isPromoUsed"));

                return true;
            } else {
                // An unsuccessful status response still updates the parking flag, and the parking
                // id is stored only when that flag is true.
                pref.setParking(response.optBoolean("is_parking"));
                if (pref.isParking()) {
                    pref.setParkingId(response.optString("parking_id"));
                }


            }
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
        }
        return false;
    }

    /**
     * 获取行程历史列表
     *
     * @param results 服务器返回的结果
     * @param list    行程列表
     * @return true 成功
     */
    public boolean parseTripHistory(String results, ArrayList<TripData2> list) {
        // success, request_list, currency, unit and the two time fields use get accessors, so a
        // missing one aborts the parse with false, and trips appended before that stay in the
        // list. A missing error_code on failure also throws, so no toast appears in that case.
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.getBoolean("success");
            if (success) {
                JSONArray requestList = response.getJSONArray("request_list");
                int size = requestList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsnObject = requestList.getJSONObject(i);
                    TripData2 trip = new TripData2();
                    trip.setRecordId(jsnObject.optString("_id"));
                    trip.setUserFirstName(jsnObject.optString("user_first_name"));
                    trip.setUserLastName(jsnObject.optString("user_last_name"));
                    trip.setProviderFirstName(jsnObject.optString("provider_first_name"));
                    trip.setProviderLastName(jsnObject.optString("provider_last_name"));
                    // fixed_price is formatted with two decimals in the default locale, so 12.5
                    // becomes 12.50.
                    trip.setFixedPrice(String.format("%.2f", jsnObject.optDouble("fixed_price")));
                    isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = null;
                    // The shown time is the scheduled start when that key holds a real value. An
                    // empty string or the text null falls back to user_create_time; a JSON null
                    // read through getString comes back as that text on Android, so this check
                    // routes it to the fallback.
                    if (!TextUtils.isEmpty(jsnObject.getString("server_start_time_for_schedule")) && !TextUtils.equals(jsnObject.getString("server_start_time_for_schedule"), "null")) {
                        date = isoDateFormat.parse(jsnObject.optString("server_start_time_for_schedule"));
                    } else {
                        date = isoDateFormat.parse(jsnObject.getString("user_create_time"));
                    }
                    trip.setExtraFirst(dateTimeFormat.format(date));
                    trip.setExtraSecond(shortTimeFormat.format(date));
                    trip.setCurrency(jsnObject.getString("currency"));
                    trip.setUnit(jsnObject.getInt("unit"));
                    trip.setIsTripCancelledByUser(jsnObject.optInt("is_trip_cancelled_by_user"));
                    trip.setIsTripEnd(jsnObject.optInt("is_trip_end"));
                    trip.setSourceAddress(jsnObject.optString("source_address"));
                    trip.setDestinationAddress(jsnObject.optString("destination_address"));
                    trip.setTotalDistance(jsnObject.optString("total_distance"));
                    trip.setTotalTime(jsnObject.optString("total_time"));
                    trip.setTotalTime(jsnObject.optString("total_time"));
                    trip.setTotalTime(jsnObject.optString("total_time"));
                    trip.setIsCancellationFee(jsnObject.optInt("is_cancellation_fee"));
                    trip.setIsTripCompleted(jsnObject.optInt("is_trip_completed"));
                    trip.setUniqueId(jsnObject.optInt("unique_id"));
                    // The destination is set only when its first coordinate is not null, so a trip
                    // without one keeps no destination; the source location is always required.
                    if (!jsnObject.getJSONArray("destinationLocation").isNull(0)) {
                        trip.setDestinationLocation(new LatLng(jsnObject
                                .getJSONArray("destinationLocation").getDouble(0), jsnObject
                                .getJSONArray("destinationLocation").getDouble(1)));
                    }
                    trip.setSourceLocation(new LatLng(jsnObject
                            .getJSONArray("sourceLocation").getDouble(0), jsnObject
                            .getJSONArray("sourceLocation").getDouble(1)));
                    list.add(trip);
                }
                return true;
            } else {

                AppUtils.showErrorToast(response.getString("error_code"), context);
            }

        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParseContent", e);
        }

        return false;
    }

    /**
     * 获取行程详情（行程、计费服务与司机信息）
     *
     * @param results 服务器返回结果
     * @return 行程信息，失败返回 null
     */
    public RideRequest parseTripDetail(String results) {
        // Returns a new RideRequest built from trip, tripservice and an optional provider object,
        // or null when success is false or JSON parsing fails; no toast is shown either way.
        AppLogger.log("ParseContent", results);

        try {
            JSONObject response = new JSONObject(results);
            boolean success = response.optBoolean("success");
            if (success) {
                JSONObject tripObject = response.optJSONObject("trip");
                JSONObject tripService = response.optJSONObject("tripservice");
                JSONObject providerObject = response.optJSONObject("provider");
                RideRequest tripDetail = new RideRequest();
                if (providerObject != null) {
                    tripDetail.setCountryPhoneCode(providerObject.optString("country_phone_code"));
                    tripDetail.setPhone(providerObject.optString("phone"));
                    tripDetail.setDestinationNote2("https://app.example/"
                            + providerObject.optString("picture"));
                }
                // tripservice and trip are required. Only provider may be absent, in which case
                // the phone, country code and picture stay unset.
                tripDetail.setWaitingTimeStartAfterMinute(tripService.optString("waiting_time_start_after_minute"));
                tripDetail.setWaitingTimePrice(tripService.optDouble("price_for_waiting_time"));
                tripDetail.setWaitingTimeSeconds(tripObject.optInt("total_wait_time"));
                tripDetail.setTotal(tripObject.optDouble("total"));
                tripDetail.setPromoPayment(tripObject.optDouble("promo_payment"));
                tripDetail.setReferralPayment(tripObject.optDouble("referral_payment"));
                tripDetail.setTotalAfterSurgeFees(tripObject.optDouble("total_after_surge_fees"));
                tripDetail.setIsTripEnd(tripObject.optInt("is_trip_end"));
                tripDetail.setTipEnabled(tripObject.optBoolean("is_tip"));
                tripDetail.setPaymentId(tripObject.optString("_id"));
                tripDetail.setScheduled(tripObject.optBoolean("is_schedule_trip"));
                tripDetail.setPaymentMode(tripObject.optInt("payment_mode"));
                tripDetail.setProviderId(tripObject.optString("current_provider"));
                // Provider first and last names go to serviceCode and zoneName, source_address to
                // customerId and unique_id to serviceName, the same slots parseTrips and
                // parseTripSummary use.
                tripDetail.setServiceCode(tripObject.optString("provider_first_name"));
                tripDetail.setZoneName(tripObject.optString("provider_last_name"));
                tripDetail.setCustomerId(tripObject.optString("source_address"));
                tripDetail.setDestinationAddress(tripObject.optString("destination_address"));
                tripDetail.setWaitingTime(tripObject.optInt("is_provider_accepted"));
                tripDetail.setTripStatus(tripObject.optInt("is_provider_status"));
                tripDetail.setUserRatingStatus(tripObject.optInt("is_provider_rated"));
                tripDetail.setUnit(tripObject.optInt("unit"));
                tripDetail.setCurrency(tripObject.optString("currency"));
                tripDetail.setServiceName(tripObject.optString("unique_id"));
                tripDetail.setCancellationFee(tripService.optDouble("cancellation_fee"));

                JSONArray sourceLoc = tripObject.optJSONArray("sourceLocation");
                // Source coordinates are stored as doubles and destination ones as strings;
                // getDouble and getString throw when an array has fewer than two entries, and the
                // method then returns null.
                tripDetail.setStartLatitude(sourceLoc.getDouble(0));
                tripDetail.setStartLongitude(sourceLoc.getDouble(1));

                JSONArray destLoc = tripObject.optJSONArray("destinationLocation");
                tripDetail.setDestinationLatitude(destLoc.getString(0));
                tripDetail.setDestinationLongitude(destLoc.getString(1));

                tripDetail.setIsPromoUsed(response.optInt("isPromoUsed"));
                return tripDetail;
            }
            return null;
        } catch (JSONException e) {
            AppLogger.logException("ParseContent", e);
            return null;
        }
    }

    /**
     * 获取行程详情，并同时解析账单信息
     *
     * @param results 服务器返回结果
     * @return 行程信息，失败返回 null
     */
    public RideRequest parseTripSummary(String results) {
        // Builds a RideRequest for a trip summary and, from the same response, fills TripSummary
        // through parseInvoice, whose result is ignored. Returns null when success is false or
        // parsing fails.
        try {
            JSONObject parentObject = new JSONObject(results);
            boolean success = parentObject.optBoolean("success");
            if (success) {

                JSONObject tripObject = parentObject.optJSONObject("trip");
                RideRequest ongoingTrips = new RideRequest();
                ongoingTrips.setCustomerId(tripObject.optString("source_address"));
                ongoingTrips.setRiderName(tripObject.optString("destination_address"));
                ongoingTrips.setPaymentId(tripObject.optString("_id"));
                ongoingTrips.setCustomerName(tripObject.optString("total_distance"));
                double total = tripObject.optDouble("total");
                // The total is kept as text with two decimals, so 18 becomes 18.00 in an English
                // locale.
                ongoingTrips.setRequestDate(String.format("%.2f", total));
                isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Date and short time come from user_create_time, read as UTC and shown in the
                // device zone; an unparseable value makes the method return null.
                Date date = isoDateFormat.parse(tripObject.optString("user_create_time"));
                ongoingTrips.setDestinationAddress(dateFormat.format(date));
                ongoingTrips.setStopAddress(shortTimeFormat.format(date));
                ongoingTrips.setRideMinutes(tripObject.optString("total_time"));
                ongoingTrips.setCancelCount(tripObject.optInt("is_trip_cancelled_by_user"));
                ongoingTrips.setServiceName(tripObject.optString("unique_id"));
                ongoingTrips.setSurgeMultiplier(tripObject.optInt("is_cancellation_fee"));
                ongoingTrips.setZoneId(tripObject.optInt("is_trip_completed"));
                JSONObject providerObject = parentObject.optJSONObject("provider");
                if (providerObject != null) {
                    ongoingTrips.setServiceCode(providerObject.optString("first_name"));
                    ongoingTrips.setZoneName(providerObject.optString("last_name"));
                    ongoingTrips.setDestinationNote2("https://app.example/"
                            + providerObject.optString("picture"));
                }

                // Coordinates cross over by slot: the destinationLocation pair goes to
                // pickupLatLng, only when its first entry is not null, and the sourceLocation pair
                // always goes to destinationLatLng.
                if (!tripObject.optJSONArray("destinationLocation").isNull(0)) {
                    ongoingTrips.setPickupLatLng(new LatLng(tripObject.optJSONArray("destinationLocation").optDouble(0), tripObject.optJSONArray
                            ("destinationLocation").optDouble(1)));
                }

                ongoingTrips.setDestinationLatLng(new LatLng(tripObject.optJSONArray("sourceLocation").optDouble(0), tripObject.optJSONArray
                        ("sourceLocation").optDouble(1)));

                // The startTripToEndTripLocations array is passed through unchanged and is null
                // when the key is absent.
                JSONArray locations = parentObject.optJSONArray("startTripToEndTripLocations");
                ongoingTrips.setStops(locations);

                if (providerObject != null) {
                    ongoingTrips.setRemarks(providerObject.optString("car_model"));
                    ongoingTrips.setCardToken(providerObject.optString("car_number"));
                    ongoingTrips.setUnusedText9(providerObject.optString("phone"));
                }
                String map_key = parentObject.optString("map");

                ongoingTrips.setUnusedText8(map_key);
                // Runs after all ride fields are set and parses the same text again, so
                // TripSummary is written only once this point is reached.
                parseInvoice(results);
                return ongoingTrips;
            } else {
                AppUtils.showErrorToast(parentObject.optString("error_code"), context);
            }

        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParseContent", e);
        }

        return null;
    }
}
