/*
 * Runs one parking session through three server calls: create (request code 81), get (82) and end
 * (83). Each call posts the user id and session token and shows a progress dialog, and onResponse
 * sends each reply to its handler by code. The start button's text acts as the screen state:
 * "Start" leads to creating a session, "End" to ending it, and "Send" to leaving the screen.
 * Preferences carry the session between launches: create stores the parking id and sets the
 * parking flag, end clears both, and opening the screen without an address while the flag is set
 * restores the running timer through get. Handlers refresh the clock labels every second until
 * onDestroy removes their callbacks.
 */
package com.belnotec;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.belnotec.components.CustomChronometer;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontMediumEdittextView;
import com.belnotec.components.MyFontTextViewMedium;

import app.model.Booking;

import app.network.HttpRequest;
import app.network.ResponseParser;

import app.util.AppLogger;
import app.util.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingModActivity extends BaseActivity {

    private LinearLayout vehiclePaymentLayout, dateTimeLayout, timerLayout;
    private MyFontTextViewMedium locationText, dateText, timeText, startTimerText, vehicleNameText, startTimeText, endTimeText, totalTimeText, rateText, paymentTypeText, totalCostText, paymentModeText;
    private MyFontMediumEdittextView plateNoInput;
    private MyFontButton startButton;
    private CustomChronometer parkingTimer;
    private ScrollView invoiceScroll;
    private Address address;
    private Handler timerHandler, startTimerHandler;
    private Runnable timerTask, startTimerTask;
    /**
     * Payment mode codes used here: 2 for Wallet and 0 for Card. The default of 2 matches Wallet,
     * and the value is sent with createParking.
     */
    private int paymentMode = 2;
    /**
     * Labels shown in the payment dialog. The chosen label is matched by name to a mode code, so
     * renaming an entry here breaks that mapping.
     */
    private String[] paymentOptions = {"Wallet", "Card"};

    private void createParking() {
        JSONObject jobject = new JSONObject();
        try {
            // The start time is stamped in UTC with the parser's shared dateFormat. Setting its
            // time zone here also changes it for every other user of that formatter.
            responseParser.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startTime = responseParser.dateFormat.format(new Date());
            jobject.accumulate("user_id", prefs.getUserId());
            jobject.accumulate("token", prefs.getSessionToken());
            // address is set only by loadParkingFromIntent when the intent carries an "address"
            // extra. The locality is sent as the address and the sub-locality as the city.
            jobject.accumulate("address", address.getLocality());
            jobject.accumulate("latitude", address.getLatitude());
            jobject.accumulate("longitude", address.getLongitude());
            jobject.accumulate("country", address.getCountryName());
            jobject.accumulate("city", address.getSubLocality());
            // The vehicle id is sent as an empty string, so the typed plate number is the only
            // vehicle detail in the request.
            jobject.accumulate("vehicle_id", "");
            jobject.accumulate("vehicle_plate_no", plateNoInput.getText().toString());
            jobject.accumulate("start_time", startTime);
            jobject.accumulate("timezone", AppUtils.getTimeZone());
            jobject.accumulate("payment_mode", paymentMode);
            // Code 81 routes the reply to handleCreateParkingResponse.
            new HttpRequest(this, "https://api.example/create_parking", jobject, 81, this, "POST");
            AppUtils.showProgressDialog(this, "", false, null);

        } catch (JSONException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    private void endParking() {
        JSONObject jobject = new JSONObject();
        try {
            responseParser.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String endTime = responseParser.dateFormat.format(new Date());
            jobject.accumulate("user_id", prefs.getUserId());
            jobject.accumulate("token", prefs.getSessionToken());
            // The parking id is the one handleCreateParkingResponse stored in preferences.
            jobject.accumulate("parking_id", prefs.getParkingId());
            jobject.accumulate("end_time", endTime);
            new HttpRequest(this, "https://api.example/end_parking", jobject, 83, this, "POST");
            AppUtils.showProgressDialog(this, "", false, null);

        } catch (JSONException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    /**
     * On success, clears the parking flag and id, hides the live-session layouts and shows the
     * invoice filled from "parking_detail". The button then reads "Send", which onClick treats as
     * leaving the screen. On failure, an error toast is shown for error_code. A JSON or date parse
     * error is only logged, and because the dialog was already removed, the screen stays as it
     * was.
     */
    private void handleEndParkingResponse(String response) {
        Booking parking;
        Date startDate, endDate;
        AppUtils.removeProgressDialog();
        try {
            SimpleDateFormat timeFormat;
            DecimalFormat df;
            JSONObject jresponse = new JSONObject(response);
            if (jresponse.optBoolean("success")) {
                Gson gson = new Gson();
                JSONObject jitem = jresponse.getJSONObject("parking_detail");
                prefs.setParking(false);
                prefs.setParkingId("");
                parking = gson.fromJson(jitem.toString(), Booking.class);
                vehiclePaymentLayout.setVisibility(View.GONE);
                dateTimeLayout.setVisibility(View.GONE);
                timerLayout.setVisibility(View.GONE);
                invoiceScroll.setVisibility(View.VISIBLE);
                locationText.setText(parking.getAddress());
                vehicleNameText.setText(parking.getVehiclePlateNo());
                // Mode 2 shows WALLET and mode 0 shows CARD. Any other code leaves the label
                // unchanged.
                if (parking.getPaymentMode() == 2) {
                    paymentTypeText.setText("WALLET");
                } else if (parking.getPaymentMode() == 0) {
                    paymentTypeText.setText("CARD");
                }
                responseParser.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                startDate = ResponseParser.getInstance().isoDateFormat.parse(parking.getStartTime());
                endDate = ResponseParser.getInstance().isoDateFormat.parse(parking.getEndTime());
                // For example, a start at 10:00 and an end at 11:25 give 85 minutes, which
                // formatDuration turns into "1 hrs 25 min ".
                String totalDuration = formatDuration(startDate, endDate);
                totalTimeText.setText(totalDuration);
                df = new DecimalFormat("0.00");
                // Currency and total are joined with a space, and the total always has two
                // decimals, so a total of 7.5 shows as "<currency> 7.50".
                totalCostText.setText(String.format("%s %s", parking.getCurrency(), df.format(parking.getTotal())));
                rateText.setText("" + parking.getRate());
                // "hh:mm a" gives 12-hour times with AM/PM in US English, so 14:05 shows as "02:05
                // PM".
                timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                startTimeText.setText(timeFormat.format(startDate));
                endTimeText.setText(timeFormat.format(endDate));
                startButton.setBackgroundResource(R.drawable.selector_round_ract_shape_gery);
                startButton.setText("Send");
            } else {
                String errorCode = jresponse.optString("error_code");
                AppUtils.showErrorToast(errorCode, this);
            }
        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    private void getParking() {
        JSONObject jobject = new JSONObject();
        try {
            jobject.accumulate("user_id", prefs.getUserId());
            jobject.accumulate("token", prefs.getSessionToken());
            jobject.accumulate("parking_id", prefs.getParkingId());
            new HttpRequest(this, "https://api.example/get_parking", jobject, 82, this, "POST");
            AppUtils.showProgressDialog(this, "", false, null);

        } catch (JSONException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    /**
     * Restores a session started earlier. Only when the parsed booking's parking-end value is 0
     * are the timer, clock, layouts, plate and payment mode brought back and the button set to
     * "End". Otherwise the screen is left as it is. Failures and parse errors are handled the same
     * way as in the end-parking reply.
     */
    private void handleGetParkingResponse(String response) {
        AppUtils.removeProgressDialog();
        try {
            long diff;
            Date startDate;
            JSONObject jresponse = new JSONObject(response);
            Booking booking;
            if (jresponse.optBoolean("success")) {
                Gson gson = new Gson();
                JSONObject jitem = jresponse.getJSONObject("parking_detail");
                booking = gson.fromJson(jitem.toString(), Booking.class);
                if (booking != null && booking.getIsParkingEnd() == 0) {
                    responseParser.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    startDate = responseParser.isoDateFormat.parse(booking.getStartTime());
                    // The milliseconds since the server's start time become the timer base, moved
                    // back from elapsedRealtime(). For example, a session started 90 000 ms ago
                    // gets a base of elapsedRealtime() minus 90 000, so the timer does not restart
                    // from zero.
                    diff = (new Date().getTime() - startDate.getTime());
                    Log.e("diff", "diff==>" + diff);
                    parkingTimer.setBase(SystemClock.elapsedRealtime() - diff);
                    parkingTimer.start();
                    timerLayout.setVisibility(View.VISIBLE);
                    vehiclePaymentLayout.setVisibility(View.VISIBLE);
                    dateTimeLayout.setVisibility(View.VISIBLE);
                    locationText.setText(booking.getAddress());
                    if (booking.getPaymentMode() == 2) {
                        paymentModeText.setText("Wallet");
                    } else if (booking.getPaymentMode() == 0) {
                        paymentModeText.setText("Card");
                    }
                    // The plate field is locked for touch focus so the plate of a running session
                    // can't be edited.
                    plateNoInput.setFocusableInTouchMode(false);
                    plateNoInput.setText(booking.getVehiclePlateNo());
                    // The current-time task runs first after 10 ms and then re-posts itself every
                    // 1000 ms until onDestroy clears this handler.
                    timerHandler = new Handler(getMainLooper());
                    timerTask = new Runnable() {
                        @Override
                        public void run() {
                            Date date = new Date();
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                            timeText.setText(format.format(date));
                            timerHandler.postDelayed(this, 1000);
                        }
                    };
                    timerHandler.postDelayed(timerTask, 10);
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                    // Here the start label shows the stored start time, not a ticking clock,
                    // because no startTimerTask is created on this path.
                    startTimerText.setText(timeFormat.format(startDate));
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd/MM/yy", Locale.US);
                    dateText.setText(dateFormat.format(startDate));
                    startButton.setBackgroundResource(R.drawable.selector_round_ract_shape_red);
                    startButton.setText("End");
                }
            } else {
                String errorcode = jresponse.optString("error_code");
                AppUtils.showErrorToast(errorcode, this);
            }
        } catch (JSONException | ParseException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    /**
     * On success, starts the timer from zero and removes the start-time ticker, so startTimerText
     * stays at the moment the session began. It then switches the button to "End", locks the plate
     * field, and stores the returned booking id as the parking id along with the parking flag.
     * getParking and endParking later read these values.
     */
    private void handleCreateParkingResponse(String response) {
        AppUtils.removeProgressDialog();
        try {
            JSONObject jresponse = new JSONObject(response);
            if (jresponse.optBoolean("success")) {
                parkingTimer.setBase(SystemClock.elapsedRealtime());
                parkingTimer.start();
                // startTimerHandler exists only when the screen was opened with an address. That
                // is also the only path that shows the "Start" flow leading here.
                startTimerHandler.removeCallbacks(startTimerTask);
                startButton.setBackgroundResource(R.drawable.selector_round_ract_shape_red);
                startButton.setText("End");
                plateNoInput.setFocusableInTouchMode(false);
                Gson gson = new Gson();
                JSONObject jitem = jresponse.getJSONObject("parking_detail");
                Booking parking = gson.fromJson(jitem.toString(), Booking.class);
                if (parking != null) {
                    prefs.setParkingId(parking.getBookingId());
                    prefs.setParking(true);
                }
            } else {
                String errorcode = jresponse.optString("error_code");
                AppUtils.showErrorToast(errorcode, this);
            }
        } catch (JSONException e) {
            AppLogger.logException("ParkingModActivity", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_mod);
        initToolbar();
        initViews();
        // Must follow initViews, because both paths write into the views found there.
        loadParkingFromIntent();


    }

    private void initViews() {

        LinearLayout layFirst = findViewById(R.id.llFirst);
        vehiclePaymentLayout = findViewById(R.id.llVehiclePayment);
        dateTimeLayout = findViewById(R.id.llDatetime);
        timerLayout = findViewById(R.id.llTimer);
        locationText = findViewById(R.id.tvParkingLocation);
        plateNoInput = findViewById(R.id.etPlateNo);
        dateText = findViewById(R.id.tvDate);
        timeText = findViewById(R.id.tvTime);
        startTimerText = findViewById(R.id.tvStartTimer);
        invoiceScroll = findViewById(R.id.scrollInvoice);
        LinearLayout scrollInvoiceView = findViewById(R.id.llInVoice);
        vehicleNameText = findViewById(R.id.tvVehicleName);
        startTimeText = findViewById(R.id.tvStartTime);
        parkingTimer = findViewById(R.id.tvTimer);
        endTimeText = findViewById(R.id.tvEndTime);
        totalTimeText = findViewById(R.id.tvTotalTime);
        rateText = findViewById(R.id.tvRate);
        paymentTypeText = findViewById(R.id.tvPaymentType);
        totalCostText = findViewById(R.id.tvTotalCost);
        paymentModeText = findViewById(R.id.tvPaymentMode);
        paymentModeText.setOnClickListener(this);
        startButton = findViewById(R.id.btnStart);
        startButton.setOnClickListener(this);
        // Replaces the typed text with its lower-case form without spaces
        plateNoInput.setFilters(new InputFilter[]{new InputFilter.AllCaps() {
            @Override
            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned destination, int destinationStart, int destinationEnd) {
                // Whatever is inserted is replaced in full, so typing or pasting "AB 12" inserts
                // "ab12".
                return String.valueOf(source).toLowerCase().replace(" ", "");
            }
        }});
    }

    /**
     * Has two entry paths. An "address" extra opens a fresh form with live clocks. With no such
     * extra but the parking flag set, the running session is fetched from the server. With
     * neither, the layouts keep their initial state.
     */
    private void loadParkingFromIntent() {
        if (getIntent() != null && getIntent().hasExtra("address")) {
            address = getIntent().getExtras().getParcelable("address");
            locationText.setText(address.getLocality());
            vehiclePaymentLayout.setVisibility(View.VISIBLE);
            dateTimeLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            timerHandler = new Handler(getMainLooper());
            startTimerHandler = new Handler(getMainLooper());
            startTimerTask = new Runnable() {
                @Override
                public void run() {
                    Date date = new Date();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                    startTimerText.setText(format.format(date));
                    startTimerHandler.postDelayed(this, 1000);
                }
            };
            // The first tick comes after 10 ms and then one every second. startTimerText shows the
            // current time until handleCreateParkingResponse removes this task, which fixes the
            // displayed start time.
            startTimerHandler.postDelayed(startTimerTask, 10);

            timerTask = new Runnable() {
                @Override
                public void run() {
                    Date date = new Date();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                    timeText.setText(format.format(date));
                    timerHandler.postDelayed(this, 1000);
                }
            };
            timerHandler.postDelayed(timerTask, 10);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd/MM/yy", Locale.US);
            dateText.setText(dateFormat.format(new Date()));
            // Clears any stored parking time before a new session begins.
            prefs.setParkingTime(0L);
        } else if (prefs.isParking()) {
            getParking();
        }
    }

    @Override
    public void onClick(View id) {
        switch (id.getId()) {
            case R.id.btnStart:
                // The button label is the screen state, compared without regard to case. Changing
                // the label strings set elsewhere in this class changes which action a tap runs.
                if (startButton.getText().toString().equalsIgnoreCase("start")) {
                    if (validatePlateNo()) {
                        createParking();
                    }

                } else if (startButton.getText().toString().equalsIgnoreCase("end")) {
                    endParking();
                } else if (startButton.getText().toString().equalsIgnoreCase("Send")) {
                    onNavigationClick();
                }
                break;
            case R.id.tvPaymentMode:
                // Lists paymentOptions. The chosen label is mapped to a mode code and shown in the
                // label, and the code is sent by the next createParking.
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setTitle("Select Payment");
                aBuilder.setItems(paymentOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (paymentOptions[which].equalsIgnoreCase("Wallet")) {
                            paymentMode = 2;
                        } else if (paymentOptions[which].equalsIgnoreCase("Card")) {
                            paymentMode = 0;
                        }
                        paymentModeText.setText(paymentOptions[which]);
                        dialog.dismiss();
                    }
                });
                aBuilder.show();
                break;
        }
    }

    protected boolean validatePlateNo() {
        // Input that is empty or only spaces fails, for example "   " after trim. A toast is shown
        // and no request is sent.
        if (!TextUtils.isEmpty(plateNoInput.getText()) && !TextUtils.isEmpty(plateNoInput.getText().toString().trim())) {
            return true;
        } else {
            AppUtils.showToast("Please enter plate no", this);
            return false;
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean isOn) {
        if (isOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Empty replies only hide the progress dialog and are dropped before any handler runs.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        // These codes match the ones passed to HttpRequest by createParking, getParking and
        // endParking. Any other code is ignored, and its dialog stays up.
        switch (requestCode) {
            case 81:
                AppLogger.log("CREATE_PARKING", response);
                handleCreateParkingResponse(response);
                break;
            case 82:
                AppLogger.log("GET_PARKING", response);
                handleGetParkingResponse(response);
                break;
            case 83:
                AppLogger.log("END_PARKING", response);
                handleEndParkingResponse(response);
                break;
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        // Stops the timer before the screen closes.
        parkingTimer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The handlers are created only on the paths that start tickers, so each one may be null
        // here. Removing every callback stops the self-reposting clock tasks from touching views
        // after the activity is gone.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (startTimerHandler != null) {
            startTimerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    // Formats the time between both dates as hours and minutes
    private String formatDuration(Date start, Date end) {
        // Minutes are the remainder after whole hours. For example, 2 h 5 min gives nHours 2 and
        // nMinute 125 − 120 = 5, so the result is "2 hrs 5 min ".
        long diff = end.getTime() - start.getTime();
        long nHours = TimeUnit.MILLISECONDS.toHours(diff);
        long nMinute = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff));
        long nSeconds = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));

        // The hour part is left out when it is zero. A zero minute part becomes "00 min", so
        // exactly 2 hours gives "2 hrs 00 min", and anything under a minute gives "00 min".
        String hours = nHours > 0 ? nHours + " hrs " : "";
        return nMinute > 0 ? hours + nMinute + " min " : hours + "00 min";
    }
}
