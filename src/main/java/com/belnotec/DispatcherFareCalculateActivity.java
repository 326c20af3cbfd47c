/*
 * Lets a dispatcher price and book a taxi trip for the pickup and optional dropoff held in
 * TripHolder, either now or at a chosen later time. On resume it loads vehicle types and payment
 * options, then the dispatcher's provider list; the chosen driver mode, vehicle and fare type
 * decide which input rows are shown and checked. A METER fare with a dropoff first gets a Google
 * Distance Matrix distance and then a server fare estimate, whose array travels with the trip
 * request. An immediate trip starts a status poll and a searching dialog that end when a local
 * broadcast or a status reply reports acceptance or no provider, while a scheduled trip passes
 * through date and time pickers and sends its start as an offset from now. Most server replies
 * arrive through onResponse keyed by request id, and the activity finishes with result code 1 once
 * a trip is accepted or scheduled.
 */
package com.belnotec;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;

import app.dialogs.ConfirmDialog;
import app.dialogs.DriverDetailDialog;
import app.dialogs.PaymentSelectionDialog;
import app.dialogs.SelectItemsDialog;
import app.dialogs.VerifyAccountDialog;

import app.model.ProviderProfile;
import app.model.Rating;
import app.model.TripHolder;
import app.model.VehicleType;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;

import app.network.ResponseListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single ResponseListener and click listener for its own requests and views, so the
 * integer id passed to each HttpRequest is what routes the reply in onResponse.
 */
public class DispatcherFareCalculateActivity extends BaseActivity
{
    /**
     * Assigned at the end of onCreate; the dialog helpers dereference it before showing anything,
     * so they must only run after onCreate has returned.
     */
    private WeakReference<DispatcherFareCalculateActivity> activityRef;
    private LinearLayout driverTypeLayout, vehicleTypeLayout, amountLayout, feesLayout, passengerLayout,
            luggageLayout, fareTypeLayout, requestLayout, addPaymentLayout, passengerEstimateLayout, noteLayout, periodLayout, addTollsLayout;

    private MyFontEdittextView amountInput, feesInput, periodInput, passengerInput, luggageInput;
    private MyFontTextView driverTypeView, vehicleTypeView, fareTypeView, pickupAddressView, destinationAddressView, paymentTypeView;
    /**
     * note starts empty rather than null, so the trip request always carries a string, and the
     * note dialog is prefilled with whatever was saved last.
     */
    private String sourceAddress, destinationAddress, note = "";
    private ArrayList<VehicleType> vehicleTypes = new ArrayList<>();
    private ArrayList<Rating> paymentTypes = new ArrayList<>();
    /**
     * Index of the last chosen vehicle, passed back to the selection dialog so it can mark the
     * current choice; it also indexes vehicleTypes to find serviceTypeId.
     */
    private int selectedVehicleIndex = 0;
    /**
     * Stays null until a vehicle is chosen; validateInput insists on a vehicle label before any
     * request that sends it.
     */
    private String serviceTypeId;
    private ArrayList<ProviderProfile> providers = new ArrayList<>();
    /**
     * providerId stays empty unless setDriver supplies one, and is sent as provider_id; groupName
     * comes from the provider list reply and labels the first driver-type entry.
     */
    private String providerId = "", groupName;
    /**
     * Limits the automatic re-request of vehicle types after an empty list to one attempt for the
     * life of the activity.
     */
    private boolean vehicleTypesRequestedAgain;
    /**
     * Both are copied from TripHolder in initViews; destinationLatLng may be null, which sends
     * empty destination fields and skips the distance and fare-estimate path.
     */
    private LatLng currentLatLng, destinationLatLng;
    private int selectedDriverIndex = 0, selectedFareIndex = 0;
    private ImageView paymentIconView, rideLaterIcon;
    private LinearLayout extra1Layout, extra2Layout;
    private MyFontEdittextView extra1Input, extra2Input;
    private CheckBox extra1CheckBox, extra2CheckBox;
    private CheckBox tollsCheckBox;
    private MyFontButton rideNowButton;
    /**
     * Created by showDatePicker and then reused by onDateChosen and showTimePicker, so the date
     * picker must run before either of those.
     */
    private Calendar calendar;
    /**
     * selectedDateMillis holds the chosen date at the time of day the picker was opened;
     * startTimeDelta is the chosen moment minus the current time in milliseconds, sent as
     * start_time.
     */
    private long startTimeDelta, selectedDateMillis;
    /**
     * Starts as an empty array and is replaced only by a successful fare estimate, so FIXED and
     * TOUR trips, and METER trips without a dropoff, send an empty response array.
     */
    private JSONArray fareEstimates = new JSONArray();
    /**
     * Codes sent to the server: driverType 0 for OPEN, 1 for the group entry, 2 for ASSIGN;
     * fareType 0 for FIXED, 1 for METER, 2 for TOUR.
     */
    private int driverType, fareType;
    /**
     * Id of the provider whose details were last fetched; starts null and is reset to empty when a
     * search ends, so the next provider id always triggers a fresh info request.
     */
    private String lastProviderId;
    private DriverDetailDialog loadingDialog;
    /**
     * Gates the status poll: handleTripStatusResponse only sends another poll while this is true,
     * so clearing it is what stops polling.
     */
    private boolean isSearching;
    private TripStatusReceiver tripStatusReceiver;

    /**
     * Receives in-process broadcasts; the filter built in registerTripReceiver admits only the two
     * actions handled below, so the switch sees only those.
     */
    public class TripStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // No provider found ends the search by clearing the poll flag and the remembered
                // provider, then offers to send the same immediate trip again.
                case "oohaa.client.NO_PROVIDER_FOUND":
                    AppLogger.log(" no provider at dispatcher", "is_accepted");
                    lastProviderId = "";
                    isSearching = false;
                    showRequestAgainDialog();
                    break;

                // Acceptance closes the searching dialog and finishes with result code 1, the same
                // exit the status poll takes for status 1.
                case "oohaa.client.ACCEPTED":
                    AppLogger.log("Reciver at dispatcher", "is_accepted");
                    dismissSearchingDialog();
                    finishWithResult();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatcher_fare_calculate);

        // The receiver is registered before any request can start a search and is unregistered in
        // onDestroy.
        registerTripReceiver();
        initToolbar();
        initViews();

        activityRef = new WeakReference<>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a pickup location nothing here can be priced, so the screen closes; with one,
        // types are requested only while the list is still empty, so returning to the screen does
        // not reload them.
        if (TripHolder.getInstance().getPickupLatLng() != null) {
            if (vehicleTypes.size() <= 0) {
                // The reply comes back as id 11, which also chains the provider list request.
                requestVehicleTypes(TripHolder.getInstance().getVehicleType(),
                        TripHolder.getInstance().getStopName(),
                        TripHolder.getInstance().getPickupLatLng().latitude,
                        TripHolder.getInstance().getPickupLatLng().longitude,
                        TripHolder.getInstance().getPaymentMethod());
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag first means a status reply still in flight will not send another poll.
        isSearching = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tripStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llDriverType:
                ArrayList<String> driverTypeList = new ArrayList<>();
                // Position 0 of this list is the group entry, 1 OPEN and 2 ASSIGN; an empty group
                // name still keeps the list three long so selectedDriverIndex stays aligned.
                driverTypeList.add(TextUtils.isEmpty(groupName) ? "" : groupName);
                driverTypeList.add("OPEN");
                driverTypeList.add("ASSIGN");
                showSelectionDialog(0, driverTypeList, driverTypeView, selectedDriverIndex);
                break;

            case R.id.llVehicleType:
                ArrayList<String> vehicleNames = new ArrayList<>();

                // Names are listed in vehicleTypes order, so the index returned by the dialog
                // indexes vehicleTypes directly.
                for (VehicleType type : vehicleTypes) {
                    vehicleNames.add(type.getTypeName());
                }

                // The first argument tells the dialog and its onSelected callback which field is
                // being chosen: 0 driver, 1 fare, 2 vehicle.
                showSelectionDialog(2, vehicleNames, vehicleTypeView, selectedVehicleIndex);
                break;

            case R.id.llFareType:
                ArrayList<String> fareTypeList = new ArrayList<>();
                fareTypeList.add("FIXED");
                fareTypeList.add("METER");
                fareTypeList.add("TOUR");
                // Fare names here must match the strings tested in validateInput,
                // updateFieldVisibility and the fareType mapping.
                showSelectionDialog(1, fareTypeList, fareTypeView, selectedFareIndex);
                break;

            case R.id.btnRideNow:
                // METER fares with a dropoff need a distance lookup and a fare estimate before the
                // trip is created, while the others go straight to the request. An empty fee asks
                // for confirmation first.
                if (!validateInput()) return;
                if (TextUtils.equals("METER", fareTypeView.getText().toString()) && destinationLatLng != null) {
                    requestDistanceMatrix(false);
                }
                else {
                    if (!TextUtils.isEmpty(feesInput.getText())) {
                        requestTrip();
                    }
                    else {
                        showNoFeeConfirm(false);
                    }
                }
                break;

            case R.id.llBtnNote:
                showNoteDialog();
                break;

            case R.id.llAddPayment:
                showPaymentDialog();
                break;

            case R.id.ivRideLater:
                // Same checks and branches as Ride Now, except that every path ends in the date
                // picker and then a scheduled request instead of an immediate one.
                if (!validateInput()) return;
                if (TextUtils.equals("METER", fareTypeView.getText().toString()) && destinationLatLng != null) {
                    requestDistanceMatrix(true);
                }
                else {
                    if (!TextUtils.isEmpty(feesInput.getText())) {
                        showDatePicker();
                    }
                    else {
                        showNoFeeConfirm(true);
                    }
                }
                break;
        }
    }

    /**
     * Builds and sends the immediate trip as request id 10; the reply goes to
     * handleCreateTripResponse through onResponse, and the progress dialog shown here is removed
     * there.
     */
    private void requestTrip() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Without a dropoff the three destination fields are sent as empty strings instead of
            // being left out.
            if (destinationLatLng != null) {
                jsonObject.accumulate("d_latitude", destinationLatLng.latitude);
                jsonObject.accumulate("d_longitude", destinationLatLng.longitude);
                jsonObject.accumulate("destination_address", destinationAddress);
            }
            else {
                jsonObject.accumulate("destination_address", "");
                jsonObject.accumulate("d_latitude", "");
                jsonObject.accumulate("d_longitude", "");
            }

            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            // Pickup coordinates come straight from TripHolder as numbers, while the scheduled
            // request sends currentLatLng as strings.
            jsonObject.accumulate("latitude", TripHolder.getInstance().getPickupLatLng().latitude);
            jsonObject.accumulate("longitude", TripHolder.getInstance().getPickupLatLng().longitude);
            jsonObject.accumulate("source_address", sourceAddress);
            jsonObject.accumulate("timezone", AppUtils.getTimeZone());
            jsonObject.accumulate("payment_mode", bookingState.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("driver_type", driverType);
            jsonObject.accumulate("dispatcher_fee", feesInput.getText().toString());
            jsonObject.accumulate("fixed_price", amountInput.getText().toString());
            jsonObject.accumulate("fare_type", fareType);
            jsonObject.accumulate("provider_id", providerId);
            jsonObject.accumulate("total_passengers", passengerInput.getText().toString());
            jsonObject.accumulate("total_luggage", luggageInput.getText().toString());
            jsonObject.accumulate("total_hours", periodInput.getText().toString());
            jsonObject.accumulate("note", note);
            jsonObject.accumulate("is_toll", tollsCheckBox.isChecked());
            jsonObject.accumulate("is_surge_hours", Boolean.FALSE);
            jsonObject.accumulate("trip_type", 20);
            // Blank extras count as 0, so with extra1 "5" and extra2 blank the request sends extra
            // 5.0; text that is not a number throws NumberFormatException, which is caught below
            // and means no request is sent.
            double extra1 = !TextUtils.isEmpty(extra1Input.getText()) ? Double.parseDouble(extra1Input.getText().toString()) : 0;
            double extra2 = !TextUtils.isEmpty(extra2Input.getText()) ? Double.parseDouble(extra2Input.getText().toString()) : 0;
            jsonObject.accumulate("extra", extra1 + extra2);

            JSONArray jsonArray = new JSONArray();
            // Carries the fare estimate array for METER trips, or the initial empty array
            // otherwise.
            jsonObject.accumulate("response", fareEstimates);

            new HttpRequest(this, "https://taxi.example/createtrip", jsonObject, 10, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_request_trip), false, null);
        }
        catch (JSONException | NumberFormatException e) {
            // Both exceptions end the method before the HttpRequest is built, so the user sees no
            // progress dialog and nothing is sent.
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Scheduled counterpart of requestTrip, sent as request id 29 with is_schedule_trip set and
     * start_time taken from startTimeDelta, which onTimeChosen sets just before calling this.
     */
    private void requestTrip_Bootstrap() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (destinationLatLng != null) {
                jsonObject.accumulate("d_latitude", destinationLatLng.latitude);
                jsonObject.accumulate("d_longitude", destinationLatLng.longitude);
                jsonObject.accumulate("destination_address", destinationAddress);
            }
            else {
                jsonObject.accumulate("destination_address", "");
                jsonObject.accumulate("d_latitude", "");
                jsonObject.accumulate("d_longitude", "");
            }

            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("is_schedule_trip", true);
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("latitude", String.valueOf(currentLatLng.latitude));
            jsonObject.accumulate("longitude", String.valueOf(currentLatLng.longitude));
            jsonObject.accumulate("source_address", sourceAddress);
            jsonObject.accumulate("timezone", AppUtils.getTimeZone());
            jsonObject.accumulate("payment_mode", bookingState.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("driver_type", driverType);
            jsonObject.accumulate("fare_type", fareType);
            jsonObject.accumulate("dispatcher_fee", feesInput.getText().toString());
            jsonObject.accumulate("fixed_price", amountInput.getText().toString());
            jsonObject.accumulate("provider_id", providerId);
            jsonObject.accumulate("total_passengers", passengerInput.getText().toString());
            jsonObject.accumulate("total_luggage", luggageInput.getText().toString());
            jsonObject.accumulate("total_hours", periodInput.getText().toString());
            jsonObject.accumulate("note", note);
            jsonObject.accumulate("is_toll", tollsCheckBox.isChecked());
            // Offset from now in milliseconds, not an absolute time; it is computed when the time
            // is chosen, so the gap until sending shifts it slightly.
            jsonObject.accumulate("start_time", startTimeDelta);
            jsonObject.accumulate("is_surge_hours", Boolean.FALSE);
            jsonObject.accumulate("trip_type", 20);
            double extra1 = !TextUtils.isEmpty(extra1Input.getText()) ? Double.parseDouble(extra1Input.getText().toString()) : 0;
            double extra2 = !TextUtils.isEmpty(extra2Input.getText()) ? Double.parseDouble(extra2Input.getText().toString()) : 0;
            jsonObject.accumulate("extra", extra1 + extra2);
            jsonObject.accumulate("response", fareEstimates);

            // The reply arrives as id 29 and goes to handleScheduledTripResponse.
            new HttpRequest(this, "https://taxi.example/createtrip", jsonObject, 29, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_booking), false, null);
        }
        catch (JSONException | NumberFormatException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Returns false after showing a toast at the first missing choice or value; a label still
     * reading "select", in any case, counts as unchosen.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(driverTypeView.getText().toString()) || driverTypeView.getText().toString().equalsIgnoreCase("select")) {
            AppUtils.showToast("Please select  driver", this);
            return false;
        }

        if (TextUtils.isEmpty(vehicleTypeView.getText().toString()) || vehicleTypeView.getText().toString().equalsIgnoreCase("select")) {
            AppUtils.showToast("Please select  vehicle", this);
            return false;
        }

        if (TextUtils.isEmpty(fareTypeView.getText().toString()) || fareTypeView.getText().toString().equalsIgnoreCase("select")) {
            AppUtils.showToast("Please select  fare type", this);
            return false;
        }

        // The earlier check already returned on empty or "select", so this guard is always true
        // here and only selects the per-fare rules.
        if (!TextUtils.isEmpty(fareTypeView.getText().toString()) && !fareTypeView.getText().toString().equalsIgnoreCase("select")) {
            switch (fareTypeView.getText().toString()) {
                // TOUR needs both a price and a number of hours.
                case "TOUR":
                    if (TextUtils.isEmpty(amountInput.getText())) {
                        AppUtils.showToast("Please enter amount", DispatcherFareCalculateActivity.this);
                        return false;
                    }

                    if (TextUtils.isEmpty(periodInput.getText())) {
                        AppUtils.showToast("Please enter hours", DispatcherFareCalculateActivity.this);
                        return false;
                    }
                    break;

                // METER needs an amount only for each extra whose checkbox is ticked; unticked
                // extras may stay blank and then count as 0 in the request.
                case "METER":
                    if (extra1CheckBox.isChecked()) {
                        if (TextUtils.isEmpty(extra1Input.getText())) {
                            AppUtils.showToast("Please enter amount", DispatcherFareCalculateActivity.this);
                            return false;
                        }
                    }

                    if (extra2CheckBox.isChecked()) {
                        if (TextUtils.isEmpty(extra2Input.getText())) {
                            AppUtils.showToast("Please enter amount", DispatcherFareCalculateActivity.this);
                            return false;
                        }
                    }
                    break;

                case "FIXED":
                    if (TextUtils.isEmpty(amountInput.getText())) {
                        AppUtils.showToast("Please enter amount", DispatcherFareCalculateActivity.this);
                        return false;
                    }
                    break;

                // Any other label is rejected, and with no toast, so the button appears to do
                // nothing.
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Routes replies by request id. An empty reply is dropped for every id; it hides the progress
     * dialog unless it answers the status poll (17) or the provider info fetched with it (21).
     */
    @Override
    public void onResponse(String response, int id) {
        if (TextUtils.isEmpty(response)) {
            if (id != 17 && id != 21) AppUtils.removeProgressDialog();
            return;
        }

        // Replies from the distance matrix and fare estimate requests never reach this switch
        // because those requests use their own listeners.
        switch (id) {
            case 21:
                AppLogger.log("GET_PROVIDER_INFO", response);
                handleProviderInfoResponse(response);
                break;

            case 24:
                AppLogger.log("GET_NEARBY_PROVIDER", response);
                handleNearbyProviderResponse(response);
                break;

            case 17:
                AppLogger.log("USER_GET_TRIP_STATUS", response);
                handleTripStatusResponse(response);
                break;

            // Vehicle types and the provider list load in sequence: the provider request goes out
            // only after a non-empty vehicle reply.
            case 11:
                AppLogger.log("GET_VEHICLE_TYPE", response);
                handleVehicleTypeResponse(response);
                requestProviderList();
                break;

            case 10:
                AppLogger.log("CREATE_TRIP", response);
                AppUtils.removeProgressDialog();
                handleCreateTripResponse(response);
                break;

            case 29:
                AppLogger.log("CREATE_FUTURE_TRIP", response);
                AppUtils.removeProgressDialog();
                handleScheduledTripResponse(response);
                break;

            case 15:
                AppLogger.log("CANCEL_TRIP", response);
                handleCancelTripResponse(response);
                break;

            case 31:
                AppLogger.log("GET_PROVIDER_LIST_FOR_DISPATCHER", response);
                // This removes the progress dialog that requestVehicleTypes opened, so the loading
                // indicator covers both requests.
                AppUtils.removeProgressDialog();
                parseProviderList(response);
                break;
        }
    }

    /**
     * Fetches driver details only when the accepted provider changes; with lastProviderId null or
     * empty, the first real id always triggers a request, and repeated polls for the same id do
     * not.
     */
    private void refreshProvider(String providerId) {
        if (!providerId.equalsIgnoreCase(lastProviderId)) {
            requestProviderInfo(this);
            lastProviderId = providerId;
        }
    }

    private void handleTripStatusResponse(String response) {
        if (responseParser.parseTripStatus(response)) {
            // Unless the status is 0, the next status poll goes out before the status below is
            // handled. Polling keeps going while isSearching is true and stops only after
            // something clears the flag.
            if (isSearching && bookingState.getTripStatus() != 0) {
                requestTripStatus(this);
            }

            switch (bookingState.getTripStatus()) {
                // Status 0 ends the search and falls through to the dismissal and the
                // request-again prompt below.
                case 0:
                    lastProviderId = "";
                    isSearching = false;
                    break;

                // Status 1 means accepted; note that a poll may already have been sent above, but
                // finishWithResult clears isSearching, so its reply sends no further poll.
                case 1:
                    dismissSearchingDialog();
                    finishWithResult();
                    return;

                // Status 2 keeps or opens the searching dialog and refreshes driver details when
                // the provider id changes; the poll sent above keeps the loop going.
                case 2:
                    showSearchingDialog(this);
                    refreshProvider(bookingState.getProviderId());
                    return;

                // Other statuses leave the dialogs as they are and rely on the next poll.
                default:
                    return;
            }
        }
        else {
            // A reply that fails to parse ends up like status 0 apart from the poll flag, which
            // stays set.
            lastProviderId = "";
        }

        dismissSearchingDialog();
        showRequestAgainDialog();
    }

    private void handleVehicleTypeResponse(String response) {
        // Both lists are rebuilt on every reply. If parsing succeeds but yields no types, the
        // request is sent again once.
        vehicleTypes.clear();
        paymentTypes.clear();

        if (responseParser.parseCityTypes(response, vehicleTypes)) {
            if (vehicleTypes.size() <= 0 && !vehicleTypesRequestedAgain) {
                vehicleTypesRequestedAgain = true;
                requestVehicleTypes(TripHolder.getInstance().getVehicleType(),
                        TripHolder.getInstance().getStopName(),
                        TripHolder.getInstance().getPickupLatLng().latitude,
                        TripHolder.getInstance().getPickupLatLng().longitude,
                        TripHolder.getInstance().getPaymentMethod());
            }

            AppLogger.log("vehicleTypeList.size()", "********getVehicleTypeResponse*******" + vehicleTypes.size());

            // To decide which type of payment to use
            responseParser.parsePaymentGateways(response, paymentTypes);
            Rating rating;
            // With the card preference at 0 the gateway list is dropped and cash mode (1) is
            // forced; either way a cash entry with rating 1 is appended last, so a parsed reply
            // always offers cash.
            if (prefs.getIsPaymentModeCard() == 0) {
                paymentTypes.clear();
                bookingState.setPaymentMode(1);
                rating = new Rating();
            }
            else {
                rating = new Rating();
            }
            rating.setRating(1);
            rating.setComment(getResources().getString(R.string.text_cash));
            paymentTypes.add(rating);
        }
    }

    /**
     * Reads the addresses and coordinates once from TripHolder; changes made there later are not
     * picked up by this screen, except the pickup check and vehicle request in onResume.
     */
    private void initViews() {
        pickupAddressView = findViewById(R.id.tvPickupAddress);
        pickupAddressView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_app_theme_bg));
        destinationAddressView = findViewById(R.id.tvDestinationAddress);
        destinationAddressView.setBackgroundColor(ContextCompat.getColor(this, R.color.color_app_theme_bg));

        sourceAddress = TripHolder.getInstance().getPickupAddress();
        destinationAddress = TripHolder.getInstance().getDropoffAddress();

        pickupAddressView.setText(sourceAddress);
        destinationAddressView.setText(destinationAddress);

        currentLatLng = TripHolder.getInstance().getPickupLatLng();
        destinationLatLng = TripHolder.getInstance().getDropoffLatLng();

        driverTypeLayout = findViewById(R.id.llDriverType);
        driverTypeLayout.setOnClickListener(this);
        driverTypeView = findViewById(R.id.tvDriverType);
        vehicleTypeLayout = findViewById(R.id.llVehicleType);
        vehicleTypeLayout.setOnClickListener(this);
        vehicleTypeView = findViewById(R.id.tvVehicleType);
        fareTypeLayout = findViewById(R.id.llFareType);
        fareTypeLayout.setOnClickListener(this);
        fareTypeView = findViewById(R.id.tvFareType);
        amountLayout = findViewById(R.id.llAmount);
        amountInput = findViewById(R.id.etAmont);
        feesLayout = findViewById(R.id.llFees);
        feesInput = findViewById(R.id.etFees);
        periodLayout = findViewById(R.id.llPeriod);
        periodInput = findViewById(R.id.etPeriod);
        tollsCheckBox = findViewById(R.id.cbAddTolls);
        addTollsLayout = findViewById(R.id.llAddTolls);
        passengerLayout = findViewById(R.id.llPessanger);
        passengerInput = findViewById(R.id.etPessanger);
        luggageLayout = findViewById(R.id.llLuggage);
        luggageInput = findViewById(R.id.etLuggage);

        // This and passengerEstimateLayout get the activity as click listener, but onClick has no
        // case for their ids, so their taps do nothing.
        requestLayout = findViewById(R.id.llRequestView);
        requestLayout.setOnClickListener(this);
        LinearLayout rideView = findViewById(R.id.llRideView);

        addPaymentLayout = findViewById(R.id.llAddPayment);
        addPaymentLayout.setOnClickListener(this);
        paymentIconView = findViewById(R.id.ivPaymentIcon);
        paymentTypeView = findViewById(R.id.tvPaymentType);

        passengerEstimateLayout = findViewById(R.id.llPassengerEstimate);
        passengerEstimateLayout.setOnClickListener(this);
        MyFontTextView tvPassenger = findViewById(R.id.tvPassenger);

        noteLayout = findViewById(R.id.llBtnNote);
        noteLayout.setOnClickListener(this);
        MyFontTextView tvNotes = findViewById(R.id.tvNotes);

        rideNowButton = findViewById(R.id.btnRideNow);
        rideNowButton.setOnClickListener(this);
        rideLaterIcon = findViewById(R.id.ivRideLater);
        rideLaterIcon.setOnClickListener(this);

        extra1Layout = findViewById(R.id.llAddExtra1);
        extra1CheckBox = findViewById(R.id.cbAddExtra1);
        extra1Input = findViewById(R.id.etAddExtra1);
        extra2Layout = findViewById(R.id.llAddExtra2);
        extra2CheckBox = findViewById(R.id.cbAddExtra2);
        extra2Input = findViewById(R.id.etAddExtra2);
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent inside this app process.
     */
    private void registerTripReceiver() {
        IntentFilter tripStateFilter = new IntentFilter();
        tripStateFilter.addAction("oohaa.client.ACCEPTED");
        tripStateFilter.addAction("oohaa.client.NO_PROVIDER_FOUND");

        tripStatusReceiver = new TripStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(tripStatusReceiver, tripStateFilter);
    }

    private void showDatePicker() {
        // Cleared and then set to the current moment, so the calendar carries today's time of day
        // into onDateChosen.
        calendar = Calendar.getInstance();
        calendar.clear();
        Date date = new Date();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // The date is taken by the custom positive button below, which reads the picker directly
        // and calls onDateChosen.
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Do not handle this callback
            }
        };

        final DatePickerDialog datePicker = new DatePickerDialog(this, onDateSetListener, year, month, day);
        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DispatcherFareCalculateActivity.this.onDateChosen(datePicker, datePicker.getDatePicker().getYear(), datePicker.getDatePicker().getMonth(), datePicker.getDatePicker().getDayOfMonth());
            }
        });

        long currentTime = System.currentTimeMillis();
        // One second before now keeps today selectable, and the upper bound is 1123200000 ms, that
        // is 13 days, after now.
        datePicker.getDatePicker().setMinDate(currentTime - 1000);
        datePicker.getDatePicker().setMaxDate(currentTime + 1123200000);
        datePicker.show();
    }

    /**
     * The anonymous dialog captures type, textView and index; its onSelected updates the label,
     * the matching index and the code that the requests send, and marks the field's row as chosen.
     */
    private void showSelectionDialog(final int type, ArrayList<String> list, final MyFontTextView textView, final int index) {
        SelectItemsDialog selectItemsDialog = new SelectItemsDialog(type, this, list, providers, index) {
            @Override
            public void onSelected(String item, int index) {
                textView.setTextColor(ContextCompat.getColor(DispatcherFareCalculateActivity.this, R.color.color_app_green));
                textView.setCompoundDrawables(null, null, null, null);

                // Called for every kind of choice, but only fare names match a case in
                // updateFieldVisibility, so driver and vehicle choices change no rows.
                updateFieldVisibility(item);

                switch (type) {
                    case 2:
                        textView.setText(item);
                        selectedVehicleIndex = index;
                        // Assumes vehicleTypes still has the order the name list was built from; a
                        // reload between opening the dialog and choosing would shift it.
                        serviceTypeId = vehicleTypes.get(index).getId();
                        vehicleTypeLayout.setBackgroundResource(R.drawable.selector_rect_light_yellow);
                        break;

                    case 1:
                        textView.setText(item);
                        selectedFareIndex = index;

                        if (item.equals("METER")) {
                            fareType = 1;
                        }
                        else if (item.equals("FIXED")) {
                            fareType = 0;
                        }
                        else if (item.equals("TOUR")) {
                            fareType = 2;
                        }

                        fareTypeLayout.setBackgroundResource(R.drawable.selector_rect_light_yellow);
                        break;

                    case 0:
                        selectedDriverIndex = index;

                        // ASSIGN leaves the label unchanged here; setDriver is what later writes
                        // the chosen driver's name and id.
                        if (item.equals("ASSIGN")) {
                            driverType = 2;
                        }
                        else if(item.equals("OPEN")) {
                            driverType = 0;
                            textView.setText(item);
                        }
                        else if(item.equals("TAXI-KLIA") || item.equals(groupName)) {
                            driverType = 1;
                            textView.setText(item);
                        }

                        driverTypeLayout.setBackgroundResource(R.drawable.selector_rect_light_yellow);
                        break;
                }
            }
        };
        selectItemsDialog.show();
    }

    /**
     * Asks whether to go on without a dispatcher fee; Yes continues exactly as a filled fee would
     * (date picker or immediate trip), No just closes the dialog.
     */
    private void showNoFeeConfirm(final boolean isSchedule) {
        if (activityRef.get() == null || activityRef.get().isFinishing()) return;

        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.msg_are_you_sure_no_fee), "", getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                dismiss();
            }

            @Override
            public void onPositive() {
                dismiss();
                if (isSchedule) {
                    showDatePicker();
                }
                else {
                    requestTrip();
                }
            }
        };
        confirmDialog.show();
        // Marks a dialog as open in the shared booking state, which this screen never resets.
        bookingState.setDialogShowing(true);
    }

    private void showNoteDialog() {
        VerifyAccountDialog accountDialog = new VerifyAccountDialog(this, getResources().getString(R.string.text_note_apply),
                getResources().getString(R.string.text_ok), getResources().getString(R.string.text_cancel), getResources().getString(R.string.text_enter_note_hint), false, note) {
            @Override
            public void onPasswordEntered(EditText view) {
                // The note field is updated even when empty; an empty entry only keeps the dialog
                // open with a toast, so cancelling afterwards still leaves the note empty.
                note = view.getText().toString();
                if (TextUtils.isEmpty(note)) {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_note_for_Driver), DispatcherFareCalculateActivity.this);
                }
                else {
                    toggleKeyboard();
                    dismiss();
                }
            }

            @Override
            public void onForgotPassword() {
            }

            @Override
            public void onHidePassword() {
                dismiss();
            }
        };

        // Caps the note at 40 characters and lets it wrap over several lines without the
        // keyboard's enter action.
        accountDialog.setMaxLength(40);
        accountDialog.passwordField.setSingleLine(false);
        accountDialog.passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        accountDialog.show();
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    /**
     * Shows or hides the base class's GPS prompt as location turns off or on.
     */
    @Override
    public void onLocationStateChanged(boolean enabled) {
        if (enabled) {
            dismissGpsDialog();
        }
        else {
            showGpsDialog();
        }
    }

    /**
     * Shows or hides the base class's internet prompt as connectivity changes.
     */
    @Override
    public void onConnectivityChanged(boolean hasInternet) {
        if (hasInternet) {
            dismissInternetDialog();
        }
        else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    private void showPaymentDialog() {
        PaymentSelectionDialog paymentSelectionDialog = new PaymentSelectionDialog(this, paymentTypes) {
            @Override
            public void onMethodSelected(Rating option) {
                // The choice is recognised by its display text: the cash string sets mode 1,
                // anything else is treated as card and sets mode 0, which requestTrip sends as
                // payment_mode.
                if (option.getComment().equals(getString(R.string.text_cash))) {
                    paymentIconView.setImageDrawable(ContextCompat.getDrawable(DispatcherFareCalculateActivity.this, R.drawable.cash_new));
                    paymentTypeView.setText(getResources().getString(R.string.text_cash));
                    bookingState.setPaymentMode(1);
                }
                else {
                    paymentIconView.setImageDrawable(ContextCompat.getDrawable(DispatcherFareCalculateActivity.this, R.drawable.card));
                    paymentTypeView.setText(getResources().getString(R.string.text_card));
                    bookingState.setPaymentMode(0);
                }
                dismiss();
            }
        };
        paymentSelectionDialog.show();
    }

    /**
     * Shown for server error code 464; the positive button, labelled email, opens a mail app.
     */
    private void showPaymentPendingDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.text_payment_pending), getResources().getString(R.string.error_code_464),
                getResources().getString(R.string.text_cancel), getResources().getString(R.string.text_email)) {
            @Override
            public void onNegative() {
                dismiss();
            }

            @Override
            public void onPositive() {
                dismiss();
                openMailApp();
            }
        };
        confirmDialog.show();
    }

    private void handleCreateTripResponse(String response) {
        // An accepted reply starts the first status poll, turns polling on and opens the searching
        // dialog; polling then continues in handleTripStatusResponse until isSearching is cleared.
        if (responseParser.parseProviderAccepted(response)) {
            requestTripStatus(this);
            isSearching = true;
            showSearchingDialog(this);
        }
        else {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // A failed reply without an error_code throws JSONException here, which is only
                // logged, so the user sees no message.
                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                }
                else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
            } catch (JSONException e) {
                AppLogger.logException("MapFragment", e);
            }
        }
        // Runs on every path; onResponse already removed the dialog for id 10, so this is a
        // second, harmless removal.
        AppUtils.removeProgressDialog();
    }

    /**
     * Sends the measured distance and duration with both endpoints as request id 26 to a dedicated
     * listener; on success it stores the estimate array and then follows the same fee branch as
     * onClick.
     */
    private void requestFareEstimate(double distance, double duration, final LatLng sourceLatLng, final LatLng destinationLatLng, final boolean isSchedule) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("distance", distance);
            jsonObject.accumulate("time", duration);
            jsonObject.accumulate("pickup_latitude", String.valueOf(sourceLatLng.latitude));
            jsonObject.accumulate("pickup_longitude", String.valueOf(sourceLatLng.longitude));
            jsonObject.accumulate("destination_latitude", String.valueOf(destinationLatLng.latitude));
            jsonObject.accumulate("destination_longitude", String.valueOf(destinationLatLng.longitude));
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("is_surge_hours", Boolean.FALSE);
            jsonObject.accumulate("city_id", prefs.getCityId());

            new HttpRequest(this, "https://taxi.example/getfareestimate", jsonObject, 26, new ResponseListener() {
                @Override
                public void onResponse(String response, int id) {
                    // Empty replies and replies without success stop the flow here with no
                    // message, so the trip is not requested.
                    if (TextUtils.isEmpty(response)) return;

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.optBoolean("success")) {
                            // optJSONArray returns null when the key is missing, which would then
                            // be sent as the response field of the trip.
                            fareEstimates = jsonObject.optJSONArray("response");

                            if (!TextUtils.isEmpty(feesInput.getText())) {
                                if(isSchedule) {
                                    showDatePicker();
                                }
                                else {
                                    requestTrip();
                                }
                            }
                            else {
                                showNoFeeConfirm(isSchedule);
                            }
                        }
                    }
                    catch (JSONException e) {
                        AppLogger.logException("tripFragment", e);
                    }
                }
            }, "POST");
        }
        catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * The empty check repeats the one in onResponse and only matters for other callers.
     */
    private void handleScheduledTripResponse(String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");

            // Success shows the server's message and finishes with result code 1, the same exit as
            // an accepted immediate trip.
            if (success) {
                AppUtils.removeProgressDialog();
                AppUtils.showToast(jsonObject.getString("message"), DispatcherFareCalculateActivity.this);
                finishWithResult();
            }
            else {
                AppUtils.removeProgressDialog();

                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                }
                else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
            }
        }
        catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Needs both destinationLatLng and currentLatLng non-null; onClick only calls this when a
     * destination exists, and currentLatLng comes from the same pickup that onResume requires.
     */
    private void requestDistanceMatrix(final boolean isSchedule) {
        double latitude = destinationLatLng.latitude;
        double longitude = destinationLatLng.longitude;

        double myLatitude = currentLatLng.latitude;
        double myLongitude = currentLatLng.longitude;

        final LatLng destination = new LatLng(latitude, longitude);
        final LatLng origin = new LatLng(myLatitude, myLongitude);

        // The key parameter is left open at the end so the API key can be appended separately from
        // the logged string.
        String params = "origins=" + origin.latitude + "," + origin.longitude + "&destinations=" + destination.latitude + "," + destination.longitude + "&key=";

        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/distancematrix/" + output + "?" + params + prefs.getGoogleApiKey();

        // The API key is left out of the logged URL
        AppLogger.log("DurationAndDistance", "https://maps.googleapis.com/maps/api/distancematrix/" + output + "?" + params);

        // GET with no body as request id 23; the reply stays in this anonymous listener instead of
        // going through onResponse.
        new HttpRequest(this, url, null, 23, new ResponseListener() {
            @Override
            public void onResponse(String response, int id) {
                // A null map from the parser stops the flow silently; otherwise the distance and
                // duration strings must parse as doubles or Double.valueOf throws.
                HashMap<String, String> hashMap = responseParser.parseDistanceMatrix(response);

                if (hashMap != null) {
                    double distance = Double.valueOf(hashMap.get("distance"));
                    double duration = Double.valueOf(hashMap.get("duration"));
                    requestFareEstimate(distance, duration, origin, destination, isSchedule);
                }
            }
        }, "GET");
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Polls the dispatcher status of the trip whose id is stored in prefs, as request id 17; a
     * listener of this activity sends the reply to handleTripStatusResponse.
     */
    public void requestTripStatus(ResponseListener listener) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("trip_id", prefs.getTripId());

            new HttpRequest(this, "https://taxi.example/usergetdispatcherstatus", jsonObject, 17, listener, "POST");
        }
        catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    /**
     * A successful cancel stops polling, closes both the progress and searching dialogs and sets
     * action 2 in the booking state; a failure only hides the progress dialog and shows the error
     * code.
     */
    private void handleCancelTripResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.getBoolean("success")) {
                isSearching = false;
                AppUtils.removeProgressDialog();
                dismissSearchingDialog();
                bookingState.setAction(2);
            }
            else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        }
        catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Sent as request id 15 with the stored trip id; the searching dialog's cancel button calls
     * this with an empty reason.
     */
    public void cancelTrip(ResponseListener listener, String cancelReason) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("trip_id", prefs.getTripId());
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("cancel_reason", cancelReason);

            new HttpRequest(this, "https://taxi.example/canceltrip", jsonObject, 15, listener, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
        }
        catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Asks for the details of the provider stored in bookingState, as request id 21; the reply
     * updates the searching dialog through handleProviderInfoResponse.
     */
    public void requestProviderInfo(ResponseListener listener) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("provider_id", bookingState.getProviderId());

            new HttpRequest(this, "https://taxi.example/get_provider_info", jsonObject, 21, listener, "POST");
        }
        catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void handleNearbyProviderResponse(String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.optBoolean("success")) {
                // An empty providers array or a missing key throws JSONException, which is only
                // logged below.
                JSONArray jsonArray = jsonObject.getJSONArray("providers").getJSONObject(0).getJSONArray("providerLocation");

                if (jsonArray.length() == 2) {
                    Double latitude = jsonArray.getDouble(0);
                    Double longitude = jsonArray.getDouble(1);
                    LatLng providerLocation = new LatLng(latitude, longitude);
                }
            }
            else {
                jsonObject.getString("error_code").equals("428");
            }
        }
        catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    // Refreshes the driver details shown in the searching dialog
    private void handleProviderInfoResponse(String response) {
        if (responseParser.parseProviderInfo(response)) {
            if (activityRef.get() == null || activityRef.get().isFinishing()) return;

            // With no searching dialog open the parsed details are kept in bookingState only.
            if (loadingDialog != null) {
                loadingDialog.showDriverDetails(bookingState.getProviderFirstName() + " " + bookingState.getProviderLastName(), bookingState.getCurrencyCode(), bookingState.getProviderPicture());
            }
        }
    }

    public void dismissSearchingDialog() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Dropping the reference lets showSearchingDialog build a fresh dialog next time.
            loadingDialog = null;
        }
    }

    public void showSearchingDialog(ResponseListener listener) {
        if (activityRef.get() == null || activityRef.get().isFinishing()) return;
        // Prevents a second searching dialog while one is showing, which matters because each
        // status 2 poll calls this.
        if (loadingDialog != null && loadingDialog.isShowing()) return;
        // The dialog opens with whatever provider name, currency and picture are in bookingState
        // at that moment; handleProviderInfoResponse refreshes them later.
        loadingDialog = new DriverDetailDialog(this, bookingState.getProviderFirstName() + " " + bookingState.getProviderLastName(), bookingState.getCurrencyCode(), bookingState.getProviderPicture()) {
            @Override
            public void onCancelTrip() {
                cancelTrip(listener, "");
            }
        };
        loadingDialog.show();
    }

    /**
     * The progress dialog opened here stays up until the provider list reply (id 31) or an empty
     * reply removes it.
     */
    private void requestVehicleTypes(String countryName, String cityName, double latitude, double longitude, String paymentType) {
        String message = getResources().getString(R.string.msg_loading);
        AppUtils.showProgressDialog(this, message, false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("country", countryName);
            jsonObject.accumulate("city", cityName);
            jsonObject.accumulate("latitude", latitude);
            jsonObject.accumulate("longitude", longitude);
            jsonObject.accumulate("subAdminCity", paymentType);
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());

            // Reply id 11 fills the vehicle and payment lists and then triggers
            // requestProviderList.
            new HttpRequest(this, "https://taxi.example/typelist_selectedcountrycity", jsonObject, 11, this, "POST");
        }
        catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Needs only the session fields; the reply arrives as id 31 and is handled by
     * parseProviderList.
     */
    private void requestProviderList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());

            new HttpRequest(this, "https://taxi.example/get_provider_list_for_dispatcher", jsonObject, 31, this, "POST");
        }
        catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * groupName feeds the first driver-type entry. Each successful reply replaces the providers
     * of the one before.
     */
    private void parseProviderList(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            // A reply without a success key throws JSONException and leaves providers and
            // groupName as they were.
            final Boolean success = responseObj.getBoolean("success");

            if (success) {
                groupName = responseObj.optString("group_name");
                // A new list object is assigned rather than clearing the old one, so a selection
                // dialog built earlier keeps the previous list.
                providers = new ArrayList<>();
                JSONArray jsonArray = responseObj.optJSONArray("provider_list");

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int x = 0; x < jsonArray.length(); x++) {
                        JSONObject obj = (JSONObject) jsonArray.get(x);
                        final String providerId = obj.optString("_id");
                        final String first_name = obj.optString("first_name");
                        final String last_name = obj.optString("last_name");
                        // First and last names are joined without a separator, so "Ann" and "Lee"
                        // become "AnnLee", stored as the first name.
                        final String providerName = first_name + last_name;

                        ProviderProfile providerProfile = new ProviderProfile();
                        providerProfile.setRecordId(providerId);
                        providerProfile.setFirstName(providerName);
                        providers.add(providerProfile);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears polling before finishing so no status reply still in flight sends another poll.
     */
    private void finishWithResult() {
        isSearching = false;
        setResult(1);
        finish();
    }

    /**
     * Blank ids are ignored, so the label and provider_id change only when a real provider is
     * supplied.
     */
    public void setDriver(String providerId, String name) {
        if (TextUtils.isEmpty(providerId)) return;
        driverTypeView.setText(name);
        this.providerId = providerId;
    }

    /**
     * Yes resends the trip as an immediate request through requestTrip, even if the original was
     * started differently; No also closes the searching dialog.
     */
    private void showRequestAgainDialog() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) return;
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.text_request_again), getResources().getString(R.string.msg_if_you_want_request_again),
                getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                dismiss();
                dismissSearchingDialog();
            }

            @Override
            public void onPositive() {
                dismiss();
                requestTrip();
            }
        };
        confirmDialog.show();
        bookingState.setDialogShowing(true);
    }

    /**
     * selectedDate is the day of month chosen in the date picker; it is compared with today's day
     * of month to decide whether the minimum lead time applies.
     */
    private void showTimePicker(final int selectedDate) {
        // Resets the shared calendar to the current moment, dropping the date that onDateChosen
        // wrote into it; that date survives only in selectedDateMillis.
        calendar.clear();
        Date date = new Date();
        calendar.setTime(date);

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        AppLogger.log("hour", "" + hour);
        AppLogger.log("minute", "" + minute);

        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minuteOfHour) {
                // Acts only while the picker is on screen, then checks the lead time for today and
                // passes valid times on to onTimeChosen.
                if (timerPicker.isShown()) {
                    AppLogger.log("onTimeSet", "onTimeSetCalled");

                    if (selectedDate == calendar.get(Calendar.DAY_OF_MONTH)) {
                        // With 15 configured minutes and now 10:20, 10:30 in the same hour is
                        // refused (diffMin 10 < 15) and 10:40 passes. Any time before 10:35 is
                        // refused because the total difference is under 15 minutes.
                        int diffHour = hourOfDay - hour;
                        int diffMin = minuteOfHour - minute;

                        // For today the time has to lie at least the configured minutes ahead
                        if (diffHour * 60 + diffMin < prefs.getScheduledRequestPreStartMinute()) {
                            AppUtils.showToast(getResources().getString(R.string.msg_create_trip_for_onward_time), DispatcherFareCalculateActivity.this);
                        }
                        else {
                            AppLogger.log("TimeIs=", "valid");
                            onTimeChosen(timerPicker, hourOfDay, minuteOfHour);
                        }
                    }
                    else {
                        onTimeChosen(timerPicker, hourOfDay, minuteOfHour);
                    }
                }
            }
        }, hour, minute, true);

        // For today the picker opens at now plus the lead time; the lenient calendar carries
        // overflow, so 10:50 plus 15 minutes becomes minute 65 and shows as 11:05.
        if (selectedDate == calendar.get(Calendar.DAY_OF_MONTH)) {
            int initMin = minute + prefs.getScheduledRequestPreStartMinute();
            calendar.set(Calendar.MINUTE, initMin);
            timePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        else {
            // For later days the picker opens at the current clock time with no lead-time check on
            // confirmation.
            timePicker.updateTime(hour, minute);
        }
        timePicker.show();
    }

    private void onDateChosen(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change, so the calendar keeps the time of day set in
        // showDatePicker, and selectedDate is the chosen day at the current time.
        calendar.set(year, monthOfYear, dayOfMonth);
        long minDate = dialog.getDatePicker().getMaxDate();
        long maxDate = dialog.getDatePicker().getMinDate();
        long selectedDate = calendar.getTimeInMillis();
        selectedDateMillis = selectedDate;
        Date max = new Date(minDate);
        Date min = new Date(maxDate);
        Date selected = new Date(selectedDate);

        AppLogger.log("maxDate", "" + minDate);
        AppLogger.log("minDate", "" + maxDate);
        AppLogger.log("selectedDate", "" + selectedDate);

        // The chosen moment is compared with the picker's max and min bounds; since it carries the
        // current time of day, today at the current time falls within one second after the minimum
        // and passes.
        if ((selected.compareTo(max) == 1) || (selected.compareTo(min) == -1)) {
            AppLogger.log("selectedDate=", "notValid");
            AppUtils.showToast(getResources().getString(R.string.msg_create_request_48_hrs), DispatcherFareCalculateActivity.this);
        }
        else {
            AppLogger.log("selectedDate=", responseParser.dateFormat.format(selectedDate));
            // Only the day of month is passed on; the full date stays in selectedDateMillis for
            // onTimeChosen.
            showTimePicker(dayOfMonth);
        }
    }

    private void onTimeChosen(TimePicker view, int hourOfDay, int minuteOfHour) {
        // A local calendar is used here, so the shared one keeps the state that showTimePicker
        // left.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        Date date = new Date(selectedDateMillis);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfHour);

        // Start time is sent as the offset from now in milliseconds
        startTimeDelta = calendar.getTimeInMillis() - System.currentTimeMillis();

        AppLogger.log("selectedDateAndTime", "" + startTimeDelta);

        requestTrip_Bootstrap();
    }

    /**
     * Only the three fare names change rows; any other string leaves them as they are, and all
     * three cases hide the tolls row, so is_toll stays at the checkbox's state.
     */
    private void updateFieldVisibility(String type) {
        switch (type) {
            case "FIXED":
                amountLayout.setVisibility(View.VISIBLE);
                feesLayout.setVisibility(View.VISIBLE);
                passengerLayout.setVisibility(View.VISIBLE);
                extra1Layout.setVisibility(View.GONE);
                extra2Layout.setVisibility(View.GONE);
                luggageLayout.setVisibility(View.VISIBLE);
                addTollsLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.GONE);
                break;

            // METER hides the fixed amount and shows the two extra rows that validateInput checks
            // when ticked.
            case "METER":
                amountLayout.setVisibility(View.GONE);
                feesLayout.setVisibility(View.VISIBLE);
                passengerLayout.setVisibility(View.VISIBLE);
                luggageLayout.setVisibility(View.VISIBLE);
                addTollsLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.GONE);
                extra1Layout.setVisibility(View.VISIBLE);
                extra2Layout.setVisibility(View.VISIBLE);
                break;

            // TOUR is FIXED plus the hours row, matching the amount and hours checks in
            // validateInput.
            case "TOUR":
                amountLayout.setVisibility(View.VISIBLE);
                feesLayout.setVisibility(View.VISIBLE);
                passengerLayout.setVisibility(View.VISIBLE);
                extra1Layout.setVisibility(View.GONE);
                extra2Layout.setVisibility(View.GONE);
                luggageLayout.setVisibility(View.VISIBLE);
                addTollsLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
}
