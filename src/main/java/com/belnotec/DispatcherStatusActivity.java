/*
 * Tracks one ongoing ride on a map screen. It reads the trip id from the launching intent and
 * requests the trip detail; every detail reply triggers the next detail request and also asks for
 * the driver's position, so the screen keeps polling until it finishes or a cancel sets
 * tripCancelled. Position replies move the driver, pickup and destination markers and the camera.
 * The local tripStatus is compared with the server status so the driver-started, arrival,
 * trip-started and tip steps each fire once. Users can also pick a destination by search or by
 * dragging the map, switch between cash and card, apply a promo code, share an ETA, cancel or send
 * an SOS, and each server call carries a numeric code that onResponse uses to pick its handler.
 * The map must be ready before the first detail reply arrives, because a reply parsed without a
 * map closes the screen.
 */
package com.belnotec;

import app.adapter.AutocompleteAdapter;
import app.adapter.PaymentListAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontAutocompleteView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyFontTextViewMedium;

import app.dialogs.ConfirmDialog;
import app.dialogs.NotificationDialog;
import app.dialogs.VerifyAccountDialog;

import app.network.ResponseListener;

import app.model.BookingState;
import app.model.Rating;
import app.model.RideRequest;

import app.network.HttpRequest;

import app.directions.DirectionsHelper;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.LatLngInterpolator;
import app.util.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as "this" to LocationHelper for location, connectivity and client events, to the map view
 * for the ready callback, and to DirectionsHelper for finished routes. The click and
 * server-response handlers overridden below come from the supertype, which is why views and
 * HttpRequest also accept this activity as their listener.
 */
public class DispatcherStatusActivity extends BaseActivity
        implements LocationHelper.LocationCallback, OnMapReadyCallback, DirectionsHelper.DirectionsListener {

    /**
     * Static, so it is shared by every instance. The touch listener on the map container sets it
     * true on a move and false on a lift, and every camera-idle event clears it. While it is true,
     * onCameraIdle does not take the camera target as the picked destination.
     */
    public static boolean mapTouchActive;
    private Marker driverMarker, destinationMarker;
    /**
     * Replaced with a freshly parsed object on every detail reply. Click handlers, dialogs and
     * response handlers read it without a null check, so they assume that at least one detail
     * reply has been parsed.
     */
    private RideRequest tripDetails;
    private MyFontTextViewMedium driverNameText;
    private ImageView callDriverButton, chatButton, etaShareButton, clearDestinationButton;
    private ImageView driverPhotoView, targetLocationIcon, promoButton;
    private MyFontButton destinationConfirmButton;
    private GoogleMap googleMap;
    private MyFontAutocompleteView destinationSearchField;
    private ImageView selectDestinationIcon, destinationTripIcon, paymentIcon;
    private LinearLayout destinationLayout, driverDetailLayout;
    private LinearLayout carDetailLayout, waitTimeLayout, cashLayout, cardLayout;
    private ImageButton cashPaymentButton, cardPaymentButton;
    private MyFontTextView pickupAddressText, carNumberText, tripNumberText;
    private MyFontTextView carModelText, waitTimeValue, paymentTypeText;
    private MyFontTextViewMedium carIdLabel, plateNoLabel, waitTimeLabel;
    private FrameLayout mapContainer, paymentContainer;

    /**
     * Both are set only in handleProviderLocation: the driver position comes from the server's
     * providerLocation pair and the pickup comes from the trip's start coordinates. They are the
     * origins used for bearings, directions and the ETA request.
     */
    private LatLng driverLatLng, pickupLatLng;
    /**
     * destinationLatLng is rebuilt from the trip's destination strings on each successful position
     * reply. selectedLatLng is the camera target captured by onCameraIdle while the destination
     * confirm button is visible, and the confirm click sends it.
     */
    private LatLng destinationLatLng, selectedLatLng;
    private CountDownTimer waitTimer;
    private ArrayList<LatLng> routePoints;
    private CustomEventMapView mapView;
    /**
     * pathReady gates updateTripPath: the path handler sets it and clearMapMarkers resets it.
     * tripDetailsLoaded makes the first-load block in handleTripStatusResponse run once.
     */
    private boolean pathReady, tripDetailsLoaded;
    private Polyline pathPolyline;
    private PolylineOptions pathPolylineOptions;
    private DirectionsHelper routeHelper;
    /**
     * destinationAddress starts empty and is overwritten by every showDestinationAddress call;
     * sendDestinationUpdate sends it as destination_address. cityName and countryName stay null
     * until CountryCityLookupTask finishes, and they are sent with promo codes.
     */
    private String currencySymbol, destinationAddress = "", cityName, countryName;

    private NotificationDialog arrivalDialog;
    private LocationHelper locationPresenter;
    private TripCancelReceiver cancelReceiver;
    private LocalBroadcastManager broadcastManager;
    private Dialog cancelDialog;
    private VerifyAccountDialog promoDialog;
    private String cancelReason = "";
    /**
     * Local stage counter. The first detail reply with a server status of 2 or more copies that
     * status here. Afterwards only the dialog steps change it (2 to 4, 4 to 6, 6 to 9), so each
     * step matches the server status once and then no longer matches.
     */
    private int tripStatus;
    /**
     * tripCancelled stops the detail polling in handleTripStatusResponse, and onMapReady clears
     * it. waitTimerRunning keeps startWaitTimer from starting a second counter and tells
     * stopWaitTimer whether there is one to cancel.
     */
    private boolean tripCancelled, waitTimerRunning;
    private Location currentLocation;
    /**
     * followDriverCamera lets updateCameraBearing rotate and centre the camera on the driver; that
     * animation's finish clears it, and the target button or a destination reply sets it again.
     * panelAnimating records whether a payment option panel is open, so the next payment-icon tap
     * hides it instead.
     */
    private boolean followDriverCamera = true, panelAnimating;
    /**
     * driverBearing is the server's bearing for the car. cameraBearing is the bearing the camera
     * was last sent to. The car marker is rotated by their difference: a server bearing of 90 with
     * the camera at 30 gives a marker rotation of 60.
     */
    private float driverBearing = 0, cameraBearing = 0;
    private Spinner paymentSpinner;
    private PaymentListAdapter paymentAdapter;
    /**
     * The same list object is bound to the spinner adapter in setupPaymentAdapter and is rebuilt
     * in place by loadPaymentOptions, so the adapter always sees the current entries.
     */
    private ArrayList<Rating> paymentOptions;
    public AutocompleteAdapter placesAdapter;
    private ConfirmDialog sosDialog;
    private Dialog tipDialog;
    private MyFontTextView tipTimerText;
    private Marker pickupMarker;
    /**
     * The trip this screen tracks, from the trip_id extra; every request about the trip sends it.
     */
    private String tripId;

    // --- Inner classes ---

    public class TripCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for this single action only. On it, the activity returns
            // RESULT_OK to its caller and closes itself at once, without waiting for the next
            // detail poll.
            switch (intent.getAction()) {
                case "oohaa.client.TRIP_CANCEL_BY_PROVIDER":
                    DispatcherStatusActivity.this.setResult(RESULT_OK);
                    DispatcherStatusActivity.this.finish();
                    break;
            }
        }
    }

    /**
     * Turns the typed destination text into coordinates with the platform Geocoder on a background
     * thread, keeping only the first match. When there is no Geocoder, no match, or an
     * IOException, doInBackground returns null and onPostExecute falls back to the web geocoding
     * request with code 54.
     */
    private class ForwardGeocodeTask extends AsyncTask<String, Integer, Address> {
        @Override
        protected Address doInBackground(String... strings) {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(DispatcherStatusActivity.this, Locale.US);
                try {
                    List<Address> results = geocoder.getFromLocationName(strings[0], 1);
                    if (results != null && !results.isEmpty()) {
                        return results.get(0);
                    }
                } catch (IOException e) {
                    AppLogger.logException("MapFragment", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (address != null) {
                double latitude = address.getLatitude();
                double longitude = address.getLongitude();
                LatLng latLng = new LatLng(latitude, longitude);
                // Both branches read the field's current text, not the string handed to execute,
                // so text changed while the lookup ran is what gets shown and geocoded.
                showDestinationAddress(getDestinationField().getText().toString());
                // The destination is sent to the server (code 33) before the marker is touched. An
                // existing destination marker is moved rather than duplicated, because
                // showDestinationMarker always adds a new one.
                setDestinationOnServer(latLng);

                if (getDestinationMarker() != null) {
                    getDestinationMarker().setPosition(latLng);
                } else {
                    showDestinationMarker(latLng);
                }

                // Handle UI visibility based on confirmation button state
                if (getConfirmButton().getVisibility() == View.VISIBLE) {
                    toggleDestinationPanel(false);
                }
            } else {
                // Fall back to the geocoding web service
                showDestinationAddress(getDestinationField().getText().toString());
                geocodeAddress(AppUtils.encodeAddress(getDestinationField().getText().toString()));
            }
        }
    }

    /**
     * Turns the camera target into a display address after the map settles while the destination
     * picker is open. Only the first result is used. A null result, from no match or an
     * IOException, leaves the field unchanged.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(DispatcherStatusActivity.this, Locale.US);
            LatLng location = latLngs[0];
            try {
                List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder addressBuilder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());

                // With a maximum line index above 0, the lines from 0 up to, but not including,
                // that index are each followed by a comma and a newline, and then the country name
                // is added. For example, a maximum index of 2 gives "line0,\nline1,\nCountry".
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        addressBuilder.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressBuilder.append(address.getCountryName());
                } else {
                    addressBuilder.append(address.getAddressLine(0));
                }

                String addr = addressBuilder.toString();
                // The comma-joined "null" goes first so that a null part leaves no stray comma,
                // for example "Main St,null" becomes "Main St". Any remaining "null" text and the
                // word "Unnamed" are then dropped.
                addr = addr.replace(",null", "");
                addr = addr.replace("null", "");
                addr = addr.replace("Unnamed", "");

                // If nothing is left after the clean-up, the field is emptied instead of showing
                // an empty formatted address.
                if (!TextUtils.isEmpty(addr)) {
                    showDestinationAddress(addr);
                } else {
                    getDestinationField().setText("");
                    getDestinationField().setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Finds the country and city of the location known at connect time; applyPromoCode sends both.
     * The city falls back from locality to admin area to sub-admin area, and the last of these may
     * still be null.
     */
    private class CountryCityLookupTask extends AsyncTask<String, Address, Address> {

        @Override
        protected Address doInBackground(String... strings) {
            Geocoder fwdGeocoder = new Geocoder(DispatcherStatusActivity.this, Locale.US);
            List<Address> fwdAddresses;
            try {
                // currentLocation must be set. onConnected starts this task only when it is.
                fwdAddresses = fwdGeocoder.getFromLocation(currentLocation.getLatitude(),
                        currentLocation.getLongitude(), 1);
                if (fwdAddresses != null && !fwdAddresses.isEmpty()) {
                    Address address = fwdAddresses.get(0);
                    AppLogger.log("tripFragment", "Address=" + address);
                    return address;
                }
            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null) {
                setCountryName(address.getCountryName());
                if (address.getLocality() != null) {
                    setCityName(address.getLocality());
                } else if (address.getAdminArea() != null) {
                    setCityName(address.getAdminArea());
                } else {
                    setCityName(address.getSubAdminArea());
                }
                AppLogger.log("tripFragment", "countryName= " + getCountryName());
                AppLogger.log("tripFragment", "cityName= " + getCityName());
            }
        }
    }

    // --- Lifecycle ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any view lookup. The map view must receive onCreate before
        // getMapAsync, and its other lifecycle calls are forwarded from onPause, onResume,
        // onSaveInstanceState and onDestroy.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dispatcher_status);
        tripId = getIntent().getStringExtra("trip_id");

        // Registered first, so a cancel broadcast sent while the screen is still being set up
        // still closes it.
        registerCancelReceiver();

        // --- Initialize Views ---
        initViews();
        initToolbar();

        // --- Location Helper ---
        locationPresenter = new LocationHelper(this);
        locationPresenter.connect(this);

        // --- Map Setup ---
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // This progress dialog stays up until the first detail reply reaches
        // handleTripStatusResponse, which removes it.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);

        // --- Set toolbar and UI states ---
        destinationLayout.setVisibility(View.VISIBLE);
        paymentContainer.setVisibility(View.VISIBLE);
        paymentIcon.setOnClickListener(this);

        setTitle(getResources().getString(R.string.text_on_going_trip));

        setToolbarButton(getResources().getString(R.string.text_cancel), view -> {
            showCancelTripDialog();
        });

        // set onClickListeners
        callDriverButton.setOnClickListener(DispatcherStatusActivity.this);
        etaShareButton.setOnClickListener(DispatcherStatusActivity.this);
        cashPaymentButton.setOnClickListener(DispatcherStatusActivity.this);
        cardPaymentButton.setOnClickListener(DispatcherStatusActivity.this);
        destinationConfirmButton.setOnClickListener(DispatcherStatusActivity.this);
        selectDestinationIcon.setOnClickListener(DispatcherStatusActivity.this);
        promoButton.setOnClickListener(DispatcherStatusActivity.this);
        targetLocationIcon.setOnClickListener(DispatcherStatusActivity.this);
        // The search adapter field is still null at this point. onConnected builds the places
        // adapter and sets it on the field once the location client connects.
        setupDestinationSearch();
        clearDestinationButton.setOnClickListener(DispatcherStatusActivity.this);

        // Must exist before the first position reply, because updateDriverMarkers clears and
        // refills it.
        routePoints = new ArrayList<>();

        routeHelper = new DirectionsHelper(DispatcherStatusActivity.this, DispatcherStatusActivity.this);

        setupMapTouchListener();

        setupPaymentAdapter();

        // Starts the polling loop: each detail reply asks for the next one until tripCancelled is
        // set or the activity is finishing.
        requestTripDetail();

        // After 200 ms, and only if both the map and a parsed trip exist by then, a trip whose
        // server status is 6 has its markers cleared and its travelled path requested again.
        new Handler().postDelayed(() -> {
            if (getMapController() != null && getTripDetails() != null) {
                if (getTripDetails().getTripStatus() == 6) {
                    clearMapState();
                    requestTripPath();
                }
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Undoes the onCreate registrations: it stops location updates and removes the local
        // cancel receiver registered in registerCancelReceiver.
        mapView.onDestroy();
        locationPresenter.disconnect();
        broadcastManager.unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The admin-approval and connectivity listeners are set again on every resume, so the
        // supertype reports to this instance while it is in front.
        setToolbarBackground(false);
        setAdminApprovedListener(this);
        setConnectivityListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the wait counter when the screen is no longer visible. The next detail reply with
        // server status 4 and a positive waiting price restarts it from the server's waiting
        // seconds.
        stopWaitTimer();
    }

    // --- Initialization ---
    private void initViews() {
        // Binds every view field. Later code uses these fields without null checks, so each id
        // must exist in the layout set in onCreate.
        destinationLayout = (LinearLayout) findViewById(R.id.llDestination);
        driverNameText = (MyFontTextViewMedium) findViewById(R.id.tvDriverName);
        carNumberText = (MyFontTextView) findViewById(R.id.tvCarNumber);
        carModelText = (MyFontTextView) findViewById(R.id.tvCarModal);
        callDriverButton = (ImageView) findViewById(R.id.btnCallDriver);
        driverPhotoView = (ImageView) findViewById(R.id.ivDriverPhoto);
        mapView = (CustomEventMapView) findViewById(R.id.tripMapView);
        cardLayout = (LinearLayout) findViewById(R.id.llMapCard);
        cashLayout = (LinearLayout) findViewById(R.id.llMapCash);
        destinationSearchField = (MyFontAutocompleteView) findViewById(R.id.acDestinationLocation);
        pickupAddressText = (MyFontTextView) findViewById(R.id.tvMapPickupAddress);
        clearDestinationButton = (ImageView) findViewById(R.id.ivClearTextDestMap);
        plateNoLabel = (MyFontTextViewMedium) findViewById(R.id.tvLabelPlateNo);
        carIdLabel = (MyFontTextViewMedium) findViewById(R.id.tvLabelCarId);
        destinationTripIcon = (ImageView) findViewById(R.id.ivTripDestinationLocation);
        destinationConfirmButton = (MyFontButton) findViewById(R.id.btnTripDestinationConfirm);
        selectDestinationIcon = (ImageView) findViewById(R.id.ivSelectDestination);
        driverDetailLayout = (LinearLayout) findViewById(R.id.llDriverDetail);
        cardPaymentButton = (ImageButton) findViewById(R.id.ivBtnCard);
        cashPaymentButton = (ImageButton) findViewById(R.id.ivBtnCash);
        paymentIcon = (ImageView) findViewById(R.id.ivSelectPayment);
        paymentTypeText = (MyFontTextView) findViewById(R.id.tvSelectPayment);
        paymentContainer = (FrameLayout) findViewById(R.id.llSelectPayment);
        promoButton = (ImageView) findViewById(R.id.ivBtnPromo);
        targetLocationIcon = (ImageView) findViewById(R.id.ivTripTargetLocation);
        tripNumberText = (MyFontTextView) findViewById(R.id.tvTripNumber);
        waitTimeLayout = (LinearLayout) findViewById(R.id.llWaitTime);
        carDetailLayout = (LinearLayout) findViewById(R.id.llCarAndTimeDetail);
        waitTimeLabel = (MyFontTextViewMedium) findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = (MyFontTextView) findViewById(R.id.tvWaitTimeValue);
        etaShareButton = (ImageView) findViewById(R.id.ivEtaShare);
        paymentSpinner = (Spinner) findViewById(R.id.tripPaymentSpinner);
        mapContainer = findViewById(R.id.mapTripFrameLayout);
        chatButton = findViewById(R.id.ivChat);
        chatButton.setOnClickListener(this);
        MyFontTextView notiCounter = (MyFontTextView) findViewById(R.id.tvNotiCounter);
        new ArrayList<>();
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app's process with the
     * cancel action reach TripCancelReceiver.
     */
    private void registerCancelReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oohaa.client.TRIP_CANCEL_BY_PROVIDER");
        cancelReceiver = new TripCancelReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(cancelReceiver, intentFilter);
    }

    /**
     * Creates new options each time a path reply arrives, so travelled points never carry over
     * from an earlier reply. The path is drawn 10 pixels wide in the app's path colour.
     */
    private void initPathPolyline() {
        pathPolylineOptions = new PolylineOptions();
        pathPolylineOptions.color(
                ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        pathPolylineOptions.width(10f);
    }

    private void setupPaymentAdapter() {
        paymentOptions = new ArrayList<>();
        paymentAdapter = new PaymentListAdapter(this, paymentOptions);
        paymentSpinner.setAdapter(paymentAdapter);
    }

    /**
     * Tracks dragging on the map container for onCameraIdle: a move sets the flag and a lift
     * clears it. A press alone changes nothing, so a tap does not count as a drag.
     */
    public void setupMapTouchListener() {
        mapContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updateMapTouchState(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        updateMapTouchState(false);
                        break;
                }
                return true;
            }
        });
    }

    private void updateMapTouchState(boolean active) {
        setMapTouchActive(active);
    }

    /**
     * Writes the shared static flag that onCameraIdle reads.
     */
    private static void setMapTouchActive(boolean mapTouchActive) {
        DispatcherStatusActivity.mapTouchActive = mapTouchActive;
    }

    /**
     * Only one cancel dialog can be open at a time. The cancellation fee row appears only while
     * the server status is 4. The reason comes from the radio group, or from the free-text field
     * when Other is checked. Confirming with an empty reason shows a toast and keeps the dialog
     * open; otherwise the cancel request (code 15) is sent and the dialog closes. cancelReason
     * keeps its value between openings.
     */
    private void showCancelTripDialog() {
        if (cancelDialog != null && cancelDialog.isShowing())
            return;

        cancelDialog = new Dialog(this);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.dialog_cancle_trip_reason);

        final LinearLayout cancelChargeLayout = (LinearLayout) cancelDialog.findViewById(R.id.llCancelCharge);
        final MyFontEdittextView otherReason = (MyFontEdittextView) cancelDialog.findViewById(R.id.etOtherReason);
        final RadioButton reason1Radio = (RadioButton) cancelDialog.findViewById(R.id.rbReasonOne);
        final RadioButton reason2Radio = (RadioButton) cancelDialog.findViewById(R.id.rbReasonTwo);
        final RadioButton reason3Radio = (RadioButton) cancelDialog.findViewById(R.id.rbReasonThree);
        final RadioButton otherReasonRadio = (RadioButton) cancelDialog.findViewById(R.id.rbReasonOther);
        final RadioGroup reasonRadioGroup = (RadioGroup) cancelDialog.findViewById(R.id.dialogRadioGroup);
        MyFontTextViewMedium cancelChargeValue = (MyFontTextViewMedium) cancelDialog.findViewById(R.id.tvCancelCharge);
        if (tripDetails.getTripStatus() == 4) {
            cancelChargeValue.setText(String.format("%s %s", tripDetails.getCurrency(),
                    tripDetails.getCancellationFee()));
            cancelChargeLayout.setVisibility(View.VISIBLE);
        }

        cancelDialog.findViewById(R.id.btnIamSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Other text is read only at confirm time, so typing after choosing Other is
                // captured. For example, picking reason one and then Other with an empty box sets
                // the reason to empty, and the toast appears.
                if (otherReasonRadio.isChecked()) {
                    setCancelReason(otherReason.getText().toString());
                }

                if (!getCancelReason().isEmpty()) {
                    requestCancelTrip(DispatcherStatusActivity.this, getCancelReason());
                    getCancelDialog().dismiss();
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_give_valid_reason),
                            DispatcherStatusActivity.this);
                }
            }
        });
        cancelDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCancelDialog().dismiss();
            }
        });

        reasonRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbReasonOne:
                        setCancelReason(reason1Radio.getText().toString());
                        otherReason.setVisibility(View.GONE);

                        break;
                    case R.id.rbReasonTwo:
                        setCancelReason(reason2Radio.getText().toString());
                        otherReason.setVisibility(View.GONE);

                        break;
                    case R.id.rbReasonThree:
                        setCancelReason(reason3Radio.getText().toString());
                        otherReason.setVisibility(View.GONE);

                        break;
                    // Choosing Other only shows the text box; the reason itself is taken from that
                    // box when the confirm button is pressed.
                    case R.id.rbReasonOther:
                        otherReason.setVisibility(View.VISIBLE);
                }
            }
        });
        // The width is stretched to the screen width, and the dialog is made non-cancelable so
        // that only its two buttons close it.
        WindowManager.LayoutParams lp = cancelDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        cancelDialog.getWindow().setAttributes(lp);
        cancelDialog.setCancelable(false);
        cancelDialog.show();
    }

    // ----- UI Actions / User Interactions -----

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user.
     */
    public void dialPhone(String phone_no) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone_no));
        startActivity(intent);
    }

    /**
     * The listener is passed in so the reply (code 15) reaches onResponse and then
     * handleCancelTripResponse. That handler removes the progress dialog shown here on success,
     * failure and parse errors.
     */
    public void requestCancelTrip(final ResponseListener responseListener, String cancelReason) {
        final JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", tripId);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("cancel_reason", cancelReason);
            new HttpRequest(this, "https://api.example/canceltrip", params, 15, responseListener,
                    "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false,
                    null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * Uses Location.bearingTo, which gives the initial bearing in degrees east of true north
     * within -180 to 180. A point due east of start gives about 90. If either end is null the
     * result is 0.
     */
    public float computeBearing(LatLng start, LatLng end) {
        float bearing = 0f;
        if (start != null && end != null) {
            Location startLoc = new Location("start");
            startLoc.setLatitude(start.latitude);
            startLoc.setLongitude(start.longitude);
            Location endLoc = new Location("end");
            endLoc.setLatitude(end.latitude);
            endLoc.setLongitude(end.longitude);
            bearing = startLoc.bearingTo(endLoc);
            AppLogger.log("BEARING", String.valueOf(bearing));
        }
        return bearing;
    }

    // ----- Event Listeners -----

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int method) {
        // Empty replies are ignored after hiding the progress dialog, except for the driver
        // position and info requests that each detail poll sends without one.
        if (TextUtils.isEmpty(response)) {
            if (method != 21 && method != 25) AppUtils.removeProgressDialog();
            return;
        }

        // Each case matches the code given to HttpRequest by one request method: 19 detail, 25
        // driver position, 21 driver info, 15 cancel, 33 destination, 34 payment type, 27 promo,
        // 46 SOS, 47 path, 50 tip, 23 distance matrix and 54 geocode. Code 17 shares the detail
        // handler.
        switch (method) {
            case 17:
                AppLogger.log("USER_GET_TRIP_STATUS", response);
                handleTripStatusResponse(response);
                break;

            case 15:
                AppLogger.log("CANCEL_TRIP", response);
                handleCancelTripResponse(response);
                break;

            case 25:
                AppLogger.log("GET_PROVIDER_LAT_LONG", response);
                handleProviderLocation(response);
                break;

            case 46:
                AppLogger.log("SEND_SMS_TO_EMERGENCY_CONTACT", response);
                handleSosResponse(response);

                break;

            case 47:
                AppLogger.log("GET_GOOGLE_MAP_PATH", response);
                handleTripPathResponse(response);

                break;

            case 34:
                AppLogger.log("USER_CHANGE_PAYMENT_TYPE", response);

                handlePaymentTypeResponse(response);

                break;

            case 33:
                AppLogger.log("USER_SET_DESTINATION", response);

                handleDestinationResponse(response);
                break;

            case 54:
                AppLogger.log("GEO_CODER", response);
                handleGeocodeResponse(response);
                break;

            case 23:
                AppLogger.log("DISTANCE_MATRIX", response);
                handleDistanceResponse(response);
                break;

            case 19:
                AppLogger.log("USER_TRIP_DETAIL", response);
                handleTripDetailResponse(response);
                break;

            case 21:
                AppLogger.log("GET_PROVIDER_INFO", response);
                handleProviderInfo(response);
                break;

            case 27:
                AppLogger.log("APPLY_PROMO_CODE", response);
                handlePromoResponse(response);
                break;

            case 50:
                AppLogger.log(" PAY_PAYMENT", response);
                handleTipResponse(response);
                break;

            default:
                // The logout reply (8) is BaseActivity's.
                super.onResponse(response, method);
                break;
        }
    }

    /**
     * Sends the trip's provider id with code 21. handleProviderInfo copies the reply into the trip
     * and refreshes the driver views.
     */
    public void requestProviderInfo(final ResponseListener responseListener) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("provider_id", tripDetails.getProviderId());
            new HttpRequest(this, "https://api.example/get_provider_info", params, 21, responseListener,
                    "POST");
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        AppLogger.log("tripFragment", "GoogleMapReady");
        googleMap = map;
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        } catch (Resources.NotFoundException e) {
        }

        setupMapCamera();
        tripCancelled = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationPresenter.startLocationUpdates();
        currentLocation = locationPresenter.getLastLocation();
        placesAdapter = new AutocompleteAdapter(this);
        destinationSearchField.setAdapter(placesAdapter);
        // Country and city of the current location, sent with promo codes; they stay null while
        // no location is known.
        if (currentLocation != null) {
            new CountryCityLookupTask().execute();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLogger.log("MainDrawerActivity", "Google Client Suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationStateChanged(boolean enabled) {
        if (enabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectivityChanged(boolean status) {
        if (status) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.log("MainDrawerActivity", connectionResult.getErrorMessage());
    }

    @Override
    public void onRouteReady(PolylineOptions polylineOptions, ArrayList<LatLng> routeLatLngs) {
        if (polylineOptions != null) {
            // Replace the previously drawn route
            if (pathPolyline != null) {
                pathPolyline.remove();
            }
            pathPolyline = googleMap.addPolyline(polylineOptions);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivChat:

                Intent intent = new Intent(DispatcherStatusActivity.this, ChatActivity.class);
                intent.putExtra("trip_id", tripId);
                startActivity(intent);

                return;

            case R.id.btnCallDriver:
                dialPhone(tripDetails.getCountryPhoneCode() + tripDetails.getPhone());
                return;
            case R.id.ivBtnCard:
                // setPaymentMethodUi(true) stores mode 0 with the card icon. For example, with
                // mode 1, a card tap switches the UI to card, stores 0 and sends payment_type 0
                // (code 34); tapping card again with mode 0 only hides the panel.
                if (tripDetails.getPaymentMode() == 1) {
                    setPaymentMethodUi(true); // CARD
                    hidePanelsAnimated();
                    changePaymentType(0);
                    return;
                }
                break;
            case R.id.ivBtnCash:
                if (tripDetails.getPaymentMode() == 0) {
                    setPaymentMethodUi(false); // CASH
                    hidePanelsAnimated();
                    changePaymentType(1);
                    return;
                }
                break;

            case R.id.ivSelectPayment:
                togglePaymentPanel();
                return;
            case R.id.ivBtnPromo:
                showPromoDialog();
                return;
            // selectedLatLng is set only by onCameraIdle while this button is visible. Until the
            // map settles once, the tap does nothing.
            case R.id.btnTripDestinationConfirm:
                if (selectedLatLng != null) {
                    showDestinationMarker(selectedLatLng);
                    sendDestinationUpdate(selectedLatLng);
                    setDestinationPanelVisible(false);
                }
                return;
            case R.id.ivSelectDestination:
                toggleDestinationSelection();
                return;
            case R.id.ivEtaShare:
                shareEtaWithContact();
                return;
            // The toolbar button gets this activity as its listener only after onTripStarted;
            // before that, the toolbar carries the cancel action set in onCreate.
            case R.id.btnToolBar:
                showSosDialog();
                return;
            // Fits the camera to the current routePoints with animation and turns following back
            // on, so the next position reply rotates and centres on the driver again.
            case R.id.ivTripTargetLocation:
                fitCameraToRoute(true, routePoints);
                followDriverCamera = true;

                return;

            // Clearing the text also hides the clear button through the text watcher, because the
            // length becomes 0.
            case R.id.ivClearTextDestMap:
                getDestinationField().getText().clear();
                getDestinationField().setEnabled(true);
                return;

            default:
                return;
        }
        hidePanelsAnimated();
    }

    // ----- UI Initialization, Setup & Helpers -----

    private void setupMapCamera() {
        // The built-in my-location button and map toolbar are turned off, and zoom is capped at
        // 19. The cap also limits how far fitCameraToRoute zooms into tight bounds.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMapType(1);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMaxZoomPreference(19.0f);
        // When the map is not being dragged and the destination picker is open, the camera target
        // becomes the selected destination and is reverse-geocoded on the shared AsyncTask
        // thread pool. The drag flag is cleared afterwards either way.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!mapTouchActive) {
                    if (getConfirmButton().getVisibility() == View.VISIBLE) {
                        setSelectedDestination(getMapController().getCameraPosition().target);
                        new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                getMapController().getCameraPosition().target);
                    }
                }
                // Runs after every idle, whether or not a destination was taken, so a drag never
                // stays marked as active.
                updateMapTouchState(false);
            }
        });
    }

    void setPromoButtonVisible(boolean visible) {
        // Passing true makes the button GONE and passing false shows it. setPaymentMethodUi passes
        // true when the promo flag for the current mode is 0.
        promoButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Picking a suggestion starts a new autocomplete session token and forward-geocodes the field
     * text. A new token is needed because a session ends once a prediction is chosen.
     */
    private void setupDestinationSearch() {
        destinationSearchField.setAdapter(placesAdapter);
        destinationSearchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                showKeyboard();

                BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                new ForwardGeocodeTask().execute(getDestinationField().getText().toString());
            }
        });
        destinationSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the clear button's space in the layout while
                // the field is empty.
                if (s.length() != 0) {
                    getClearDestinationButton().setVisibility(View.VISIBLE);
                } else {
                    getClearDestinationButton().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void showKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // ----- Data Loading / Processing -----

    private void loadPaymentOptions(ArrayList<Rating> paymentOptions) {
        // The parameter is the shared options list. It is emptied and refilled on every detail
        // reply: a single cash entry when the card preference is 0, nothing when the cash
        // preference is 0, and otherwise a cash entry. The card or cash row is hidden and the
        // payment icon made unclickable when its flag is 0. At the end the UI is synced to the
        // trip's mode, with 0 shown as card.
        paymentOptions.clear();
        if (prefs.getIsPaymentModeCard() == 0) {
            cardLayout.setVisibility(View.GONE);
            paymentIcon.setClickable(false);
            paymentOptions.clear();
            Rating payment = new Rating();
            payment.setRating(1);
            payment.setComment(getResources().getString(R.string.text_cash));
            paymentOptions.add(payment);

        } else {
            if (prefs.getIsPaymentModeCash() == 0) {
                cashLayout.setVisibility(View.GONE);
                paymentIcon.setClickable(false);
            } else {
                Rating payment = new Rating();
                payment.setRating(1);
                payment.setComment(getResources().getString(R.string.text_cash));
                paymentOptions.add(payment);
            }
        }
        setPaymentMethodUi(tripDetails.getPaymentMode() == 0);
    }

    private void updateDriverMarkers(LatLng driverLatLng, LatLng userLatLng, LatLng destLatLng, float direction) {
        // Does nothing until a driver position exists, or while the destination picker is open, so
        // markers and camera stay still while the user drags the map to choose.
        if (driverLatLng == null) return;
        if (destinationConfirmButton.getVisibility() != View.GONE) return;

        boolean isFirstTime = false;
        // routePoints is rebuilt on every call: the driver first, then the destination at server
        // status 4 or 6, or the pickup otherwise. For example, status 2 gives [driver, pickup].
        routePoints.clear();

        // Driver marker setup
        if (driverMarker == null) {
            // The first call creates the car marker, centred on its position and rotated by the
            // difference in driver and camera bearings. Later calls animate it over three seconds
            // instead of jumping.
            Bitmap carBitmap = AppUtils.loadBitmap(DispatcherStatusActivity.this, R.drawable.driver_car);
            driverMarker = googleMap.addMarker(new MarkerOptions()
                    .position(driverLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(carBitmap))
                    .rotation(direction));
            driverMarker.setAnchor(0.5f, 0.5f);
        } else {

            animateMarker(driverMarker, driverLatLng, new LatLngInterpolator.LinearLatLngInterpolator(), direction);
            // When following is off, which happens after updateCameraBearing's animation finishes,
            // the camera pans to the driver without rotating. That pan schedules the next drawing
            // of the travelled path.
            if (!followDriverCamera) animateCameraToDriver(driverLatLng);
        }

        routePoints.add(driverLatLng);

        // User marker setup
        if (pickupMarker == null) {
            Bitmap userBitmap = AppUtils.loadBitmap(DispatcherStatusActivity.this, R.drawable.user_pin);
            pickupMarker = googleMap.addMarker(new MarkerOptions()
                    .position(userLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(userBitmap)));
            // The first pickup marker triggers one camera fit without animation; later calls leave
            // the camera to the follow and pan logic.
            isFirstTime = true;
        }

        // Destination marker setup

        if (destLatLng != null) {
            if (destinationMarker == null) {
                showDestinationMarker(destLatLng);
            } else {
                destinationMarker.setPosition(destLatLng);
            }
        }

        // Add destination or user to route points
        if (tripDetails.getTripStatus() == 6
                || tripDetails.getTripStatus() == 4) {
            if (destLatLng != null) routePoints.add(destLatLng);
        } else {
            if (userLatLng != null) routePoints.add(userLatLng);
        }

        // Fit camera once initially
        if (isFirstTime) {
            try {
                // newLatLngBounds without a size needs the map view laid out. Any exception here
                // is only logged, so a fit attempted too early costs nothing but the fit.
                fitCameraToRoute(false, routePoints);
            } catch (Exception e) {
                AppLogger.logException("tripFragment", e);
            }
        }
    }

    private void handleTripStatusIndicator(int status) {
    }

    private void handleTripStatus(int status) {
        // A step runs only when the server status equals the local tripStatus, and the step then
        // advances the local status, so it fires once per stage. For example, server 4 with local
        // 4 calls onDriverArrived, which sets local to 6; the next poll still says 4 and skips it.
        switch (status) {
            case 4:
                if (tripStatus == 4) {
                    onDriverArrived();
                }
                chatButton.setVisibility(View.VISIBLE);
                // At server status 4, the wait counter starts from the server's waiting seconds
                // when the waiting price is positive and no counter is running.
                if (tripDetails.getWaitingTimePrice() > 0 && !isWaitTimerRunning()) {
                    startWaitTimer(tripDetails.getWaitingTimeSeconds());
                }
                break;
            case 6:
                if (tripStatus == 6) {
                    onTripStarted();
                }
                chatButton.setVisibility(View.VISIBLE);
                break;
            case 9:
                // At status 9, the tip dialog opens when tips are enabled and the rating status is
                // 0. A rating status of 1 ends the trip instead, and any other combination waits
                // for the next poll.
                if (tripDetails.isTipEnabled() && tripDetails.getUserRatingStatus() == 0) {
                    showTipDialog();
                } else if (tripDetails.getUserRatingStatus() == 1) {
                    finishTripAndExit();
                }
                break;
            case 2:
                if (tripStatus == 2) {
                    showDriverStartedDialog();
                }
                chatButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateTripInfoViews() {
        // The name is built from serviceCode and zoneName, which handleProviderInfo fills with the
        // provider's first and last name. handleTripStatusResponse compares this same text to
        // decide whether to fetch driver info again.
        driverNameText.setText(String.format("%s %s", tripDetails.getServiceCode(),
                tripDetails.getZoneName()));
        // The image load is skipped while the activity is finishing, so nothing is sent to a view
        // that is closing.
        if (!isFinishing()) {
            ImageLoader.with(DispatcherStatusActivity.this).load(tripDetails.getDestinationNote())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ellipse).error(R.drawable.ellipse)
                            .override(200, 200).centerCrop()).into(driverPhotoView);
        }

        // After onTripStarted switches the label to total time, these two views show time and fare
        // from position replies, so the car fields are no longer written into them.
        if (!carIdLabel.getText().equals(getResources().getString(R.string.text_total_time))) {
            carModelText.setText(tripDetails.getRemarks());
            carNumberText.setText(tripDetails.getCardToken());
        }
    }

    private void clearMapMarkers() {
        // GoogleMap.clear removes every marker and polyline. The references are nulled so the next
        // position reply creates the markers again, and pathReady is reset so nothing is added to
        // the path until a new path reply.
        if (googleMap != null) {
            googleMap.clear();
            pathReady = false;
            driverMarker = null;
            destinationMarker = null;
            pickupMarker = null;
        }
    }

    private void toggleDestinationSelection() {
        // The visibility of the confirm button is the picker's open state. Opening it removes the
        // destination marker and centres on the stored destination at zoom 15. Closing it puts a
        // marker back at the stored destination.
        if (destinationConfirmButton.getVisibility() == View.GONE) {
            if (destinationMarker != null) {
                destinationMarker.remove();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(destinationLatLng)
                        .zoom(15.0f)
                        .build()));
            }
            setDestinationPanelVisible(true);
        } else {
            setDestinationPanelVisible(false);
            if (destinationLatLng != null) {
                showDestinationMarker(destinationLatLng);
            }
        }
    }

    /**
     * Showing the picker hides the driver details and shows the centre pin and confirm button.
     * Several places read the confirm button's visibility as the picker state.
     */
    private void setDestinationPanelVisible(boolean visible) {
        if (visible) {
            destinationTripIcon.setVisibility(View.VISIBLE);
            destinationConfirmButton.setVisibility(View.VISIBLE);
            driverDetailLayout.setVisibility(View.GONE);
        } else {
            destinationTripIcon.setVisibility(View.GONE);
            destinationConfirmButton.setVisibility(View.GONE);
            driverDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showDestinationMarker(LatLng destination) {
        // Always adds a new marker and replaces the reference; callers that may already have one
        // move it instead of calling this.
        Bitmap bitmap = AppUtils.loadBitmap(this, R.drawable.destination_pin);
        destinationMarker = googleMap.addMarker(new MarkerOptions()
                .position(destination)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    private void showDestinationAddress(String address) {
        // Focusability is turned off while the text is replaced and restored afterwards. On API 17
        // and above, setText with false replaces the text without running the autocomplete filter.
        // The unformatted address is kept for the next destination request.
        getDestinationField().setFocusable(false);
        getDestinationField().setFocusableInTouchMode(false);
        destinationAddress = address;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDestinationField().setText(AppUtils.formatAddress(address), false); // avoid auto completion here
        } else {
            getDestinationField().setText(AppUtils.formatAddress(address)); // avoid auto completion here
        }
        AppLogger.log("TRIM", AppUtils.formatAddress(destinationAddress));
        getDestinationField().setTextColor(Color.WHITE);
        getDestinationField().setFocusable(true);
        getDestinationField().setFocusableInTouchMode(true);
    }

    private void animateMarker(final Marker marker, final LatLng toPosition,
                               final LatLngInterpolator latLngInterpolator, final float rotation) {
        // Moves the marker from its current position, which may be part-way through an earlier
        // animation, to the target over 3000 ms in 16 ms frames. For example, at 1500 ms t is 0.5
        // and the ease-in-out curve also gives 0.5, placing the marker halfway. The fixed rotation
        // is set on every frame.
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, toPosition));
                marker.setRotation(rotation);

                // Repeat till progress is complete.
                if (t < 1) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    private void fitCameraToRoute(boolean animate, ArrayList<LatLng> routePoints) {
        // An empty list leaves the camera as it is. Otherwise the camera fits all points with 180
        // pixels of padding, animated or moved at once as asked.
        if (routePoints.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : routePoints) {
                builder.include(latLng);
            }
            LatLngBounds bounds = builder.build();
            int padding = 180;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            if (animate) {
                googleMap.animateCamera(cu);
            } else {
                googleMap.moveCamera(cu);
            }

        }
    }

    private void stopWaitTimer() {
        // Only a running counter is cancelled; the car details row is then shown again in place of
        // the wait row.
        AppLogger.log("WaitTimeCountDownTimerStart", "Stop");
        if (isWaitTimerRunning()) {
            toggleWaitTimeView(false);
            setWaitTimerRunning(false);
            waitTimer.cancel();
        }
    }

    private void startWaitTimer(final int seconds) {
        // Counts up from the server's waiting seconds, adding one on each tick. CountDownTimer is
        // used as a one-second ticker that lasts 24 hours. The label switches once the count
        // passes 0, so a start of -3 shows "-2s", "-1s", "0s" and then "1s" with the new label.
        if (!isWaitTimerRunning()) {
            AppLogger.log("SECONDS", String.valueOf(seconds));
            AppLogger.log("WaitTimeCountDownTimerStart", "Start");
            toggleWaitTimeView(true);
            setWaitTimerRunning(true);
            waitTimer = null;
            waitTimer = new CountDownTimer(86400000L, 1000) {
                long elapsedSeconds = seconds;

                @Override
                public void onTick(final long millisUntilFinished) {
                    elapsedSeconds += 1; // increment by one second

                    if (elapsedSeconds > 0) {
                        if (TextUtils.equals(getWaitTimeLabel().getText().toString(),
                                getResources().getString(R.string.text_wait_time_start_after))) {
                            getWaitTimeLabel().setText(getResources().getString(R.string.text_wait_time));
                        }
                    }

                    getWaitTimeValue().setText(String.format("%ss", String.valueOf(elapsedSeconds)));
                }

                @Override
                public void onFinish() {
                    setWaitTimerRunning(false);
                }
            };
            waitTimer.start();
        }
    }

    // --- UI helpers ---
    private void togglePaymentPanel() {
        // The panel shown is the mode that is not current: with card text showing, the cash option
        // slides in, and with any other text the card option does. A second tap while a panel is
        // open hides it.
        if (!panelAnimating) {
            if (paymentTypeText.getText().toString().equals(getResources().getString(R.string.text_card))) {
                cashLayout.setVisibility(View.VISIBLE);
                Animation slideInAnimV = AnimationUtils.loadAnimation(this, R.anim.flot_slide_out_top);
                cashLayout.startAnimation(slideInAnimV);
            } else {
                cardLayout.setVisibility(View.VISIBLE);
                Animation slideInAnimV = AnimationUtils.loadAnimation(this, R.anim.flot_slide_out_top);
                cardLayout.startAnimation(slideInAnimV);
            }
            panelAnimating = true;
        } else {
            hidePanelsAnimated();
        }
    }

    private void shareEtaWithContact() {
        // ETA sharing needs server status 6 and a known destination. The distance request runs
        // from the pickup point, not from the driver's current position.
        if (tripDetails.getTripStatus() == 6) {
            if (destinationLatLng != null) {
                requestDistanceMatrix(pickupLatLng, destinationLatLng);
            } else {
                AppUtils.showToast(getResources().getString(R.string.msg_with_out_destination_eta_not_share), DispatcherStatusActivity.this);
            }
        } else {
            AppUtils.showToast(getResources().getString(R.string.msg_share_et_after_trip_start), DispatcherStatusActivity.this);
        }
    }

    private void updateCameraBearing(float bearing, LatLng driverLatLng) {
        // Runs only while following. It stores the bearing, then rotates the camera and centres it
        // on the driver over three seconds. Finishing turns following off; a cancelled animation
        // leaves it on, so the next reply tries again.
        if (driverLatLng != null && isFollowDriver()) {
            cameraBearing = bearing;

            AppLogger.log("CAMERA_BEARING", String.valueOf(bearing));

            CameraPosition currentPlace = CameraPosition.builder(googleMap.getCameraPosition()).bearing(bearing).target(driverLatLng).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 3000,
                    new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    AppLogger.log("CAMERA", "cancelling camera");
                }

                @Override
                public void onFinish() {
                    AppLogger.log("CAMERA", "FINISH");
                    setFollowDriver(false);
                }
            });
        }
    }

    private void dismissArrivalDialog() {
        // The reference is cleared only when the dialog was showing, so an existing but hidden
        // dialog keeps its reference.
        if (arrivalDialog != null && arrivalDialog.isShowing()) {
            arrivalDialog.dismiss();
            arrivalDialog = null;
        }
    }

    private void animateCameraToDriver(LatLng pickUp) {
        // Keeps the camera's zoom, tilt and bearing and moves only the target. Three seconds after
        // the animation ends or is cancelled, the path is extended with the driver position
        // current at that moment.
        if (pickUp != null) {
            CameraPosition currentPlace = CameraPosition.builder(googleMap.getCameraPosition()).target(pickUp).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 3000,
                    new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    AppLogger.log("CAMERA", "cancelling camera");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTripPathStatic(getDriverLatLng());
                        }

                    }, 3000);
                }

                @Override
                public void onFinish() {
                    AppLogger.log("CAMERA", "FINISH");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateTripPathStatic(getDriverLatLng());
                        }

                    }, 3000);
                }
            });
        }
    }

    private void updateTripPath(LatLng userLatLng) {
        // Nothing happens when routes are turned off in preferences, or before a path reply at
        // server status 6. Each call appends the point and draws the whole accumulated path as a
        // new polyline.
        if (!prefs.isRouteEnabled()) {
            return;
        }

        if (pathReady && tripDetails.getTripStatus() == 6) {
            pathPolylineOptions.add(userLatLng);
            googleMap.addPolyline(pathPolylineOptions);
        }
    }

    private void sendDestinationUpdate(LatLng destination) {
        // Sent with code 33. When the destination came from the map, the camera-idle reverse
        // geocode has already stored its address through showDestinationAddress, unless that
        // lookup found nothing.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", tripId);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("d_latitude", destination.latitude);
            params.accumulate("d_longitude", destination.longitude);
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("destination_address", destinationAddress);
            new HttpRequest(this, "https://api.example/usersetdestination", params, 33,
                    this, "POST");
            AppUtils.showProgressDialog(this, getString(R.string.msg_waiting_for_update_destination), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    private void setPaymentMethodUi(boolean isCardPayment) {
        // True shows the card icon and text and stores mode 0; false shows cash and stores mode 1.
        // The promo button follows the promo flag for that mode. The change affects only the local
        // trip object until the next detail reply replaces it.
        if (isCardPayment) {
            paymentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.card_icon, null));
            paymentTypeText.setText(getResources().getString(R.string.text_card));
            tripDetails.setPaymentMode(0);
            if (prefs.getIsPromoApplyForCard() == 0) {
                setPromoButtonVisible(true);
            } else {
                setPromoButtonVisible(false);
            }
        } else {
            paymentIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cash_icon, null));
            paymentTypeText.setText(getResources().getString(R.string.text_cash));
            tripDetails.setPaymentMode(1);
            if (prefs.getIsPromoApplyForCash() == 0) {
                setPromoButtonVisible(true);
            } else {
                setPromoButtonVisible(false);
            }
        }
    }

    // --- Request handlers and requests ---

    private void requestDistanceMatrix(LatLng origin, LatLng destination) {
        // Builds a GET query of the form origins=lat,lng&destinations=lat,lng&key= followed by the
        // stored API key, and sends it with code 23. handleDistanceResponse removes the untitled
        // progress dialog.
        final String originParam = "origins=" + origin.latitude + "," + origin.longitude;
        final String destinationParam = "&destinations=" + destination.latitude + "," + destination.longitude
                + "&key=";
        final String url = "https://maps.googleapis.com/maps/api/distancematrix/json?" + originParam
                + destinationParam + prefs.getGoogleApiKey();
        new HttpRequest(this, url, null, 23, this, "GET");
        AppUtils.showProgressDialog(this, "", false, null);
    }

    private void showPromoApplied() {
        // The checkmark icon replaces the promo icon and the button stops taking taps, so a code
        // cannot be applied twice from this screen.
        promoButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.check_promo, null));
        promoButton.setClickable(false);
    }

    private void changePaymentType(int paymentMode) {
        // Sent with code 34. On failure the handler puts the UI back to the other mode, and on
        // success it asks for a fresh detail.
        final JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", tripId);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("payment_type", paymentMode);
            new HttpRequest(this, "https://api.example/userchangepaymenttype", params, 34, this,
                    "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    private void hidePanelsAnimated() {
        // Plays the hide animation on the cash row if visible, otherwise on the card row. Both
        // rows go GONE only after 300 ms so the animation can play, while the open flag is cleared
        // at once.
        if (cashLayout.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimV = AnimationUtils.loadAnimation(this, R.anim.flot_slide_in_top);
            cashLayout.startAnimation(slideOutAnimV);
        } else {
            Animation slideOutAnimV = AnimationUtils.loadAnimation(this, R.anim.flot_slide_in_top);
            cardLayout.startAnimation(slideOutAnimV);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getPickupCardLayout().setVisibility(View.GONE);
                getCashLayout().setVisibility(View.GONE);
            }
        }, 300);
        panelAnimating = false;
    }

    private void showPromoDialog() {
        // Reuses the account-verification dialog as a one-line code entry in capital letters. An
        // empty entry shows a toast, and a non-empty one is sent; the dialog stays open until
        // handlePromoResponse dismisses it on success.
        promoDialog = new VerifyAccountDialog(this, getResources().getString(R.string.text_promo_apply),
                getResources().getString(R.string.text_apply),
                getResources().getString(R.string.text_cancel),
                getResources().getString(R.string.text_enter_promo_hint), false, "") {
            @Override
            public void onPasswordEntered(EditText passwordEditText) {
                String et = passwordEditText.getText().toString();
                if (!et.isEmpty()) {
                    applyPromoCode(et);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.text_enter_promo_code),
                            DispatcherStatusActivity.this);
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
        promoDialog.setPasswordInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoDialog.show();
    }

    // ----- Dialogs: SOS, Tip, Cancel, Promo -----

    private void showSosDialog() {
        // A 10-second countdown shows the seconds left as the dialog message and sends the SOS
        // when it runs out. Send stops the countdown and sends at once, and cancel stops it
        // without sending.
        CountDownTimer sosTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                sosDialog.setMessage(String.valueOf(seconds));
            }

            @Override
            public void onFinish() {
                sosDialog.dismiss();
                sendEmergencySms();
            }
        };
        sosDialog = new ConfirmDialog(this, getResources().getString(R.string.text_sos), "",
                getResources().getString(R.string.text_send), getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositive() {
                sosTimer.cancel();
                dismiss();

                sendEmergencySms();
            }

            @Override
            public void onNegative() {
                sosTimer.cancel();
                dismiss();
            }
        };

        MyFontTextView sosMessage = (MyFontTextView) sosDialog.findViewById(R.id.tvDialogMessage);
        sosMessage.setTextSize(getResources().getDimension(R.dimen.size_general));
        sosDialog.show();
        sosTimer.start();
    }

    private void showArrivalDialog(String arrivalMessage) {
        // An open arrival dialog is reused with the new message, so the arrival and trip-started
        // notices never stack.
        if (arrivalDialog != null && arrivalDialog.isShowing()) {
            arrivalDialog.setMessage(arrivalMessage);
            return;
        }
        arrivalDialog = new NotificationDialog(this, arrivalMessage,
                getResources().getString(R.string.text_close)) {
            @Override
            public void onClose() {
                dismissArrivalDialog();
            }
        };
        arrivalDialog.show();
    }

    private void showDriverStartedDialog() {
        // Sets the local status to 4 before showing the dialog, so the next poll's status-2 reply
        // does not open it again. The message is filled with the provider's first name.
        tripStatus = 4;
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        View driverStartedView = getLayoutInflater().inflate(R.layout.dialog_driver_started_window, null);

        final ImageView closeDriverStartDialog = (ImageView) driverStartedView.findViewById(R.id.ivClose);
        closeDriverStartDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        final TextView notifyMessage = (TextView) driverStartedView.findViewById(R.id.tvNotifyMessage);
        notifyMessage.setText(String.format(getString(R.string.text_driver_coming_on_way),
                tripDetails.getServiceCode()));
        dlg.setView(driverStartedView);
        dlg.setCancelable(false);
        dlg.show();
    }

    private void onDriverArrived() {
        // Advances the local status to 6, shows the arrival notice, and requests the travelled
        // path so pathReady can be set.
        tripStatus = 6;
        showArrivalDialog(getResources().getString(R.string.text_driver_arrvied));
        requestTripPath();
    }

    private void onTripStarted() {
        // Advances the local status to 9 and turns the toolbar button into SOS, handled by
        // onClick. The two info rows are relabelled as total time and total distance and reset to
        // 0 until position replies fill them.
        stopWaitTimer();
        tripStatus = 9;
        setToolbarButton(getResources().getString(R.string.text_sos), this);
        showArrivalDialog(getResources().getString(R.string.text_trip_started));
        carIdLabel.setText(getResources().getString(R.string.text_total_time));
        plateNoLabel.setText(getResources().getString(R.string.text_total_distance));
        carModelText.setText("0 " + getResources().getString(R.string.text_unit_mins));
        carNumberText.setText("0 " + currencySymbol);
        requestTripPath();
    }

    // ----- Internal utils -----

    private LatLng getDriverLatLng() {
        return driverLatLng;
    }

    private void applyPromoCode(String promo_code) {
        // Sent with code 27. Country and city are null when no location was known at connect time
        // or the lookup has not finished.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("promocode", promo_code);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("country", countryName);
            params.accumulate("city", cityName);
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("trip_id", tripId);

            new HttpRequest(this, "https://api.example/apply_promo_code", params, 27, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_apply_promo), false,
                    null);

        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void sendEmergencySms() {
        // The link carries the position as "lat,lng"; it stays empty while no location is known.
        String map = "";
        if (currentLocation != null) {
            map = "https://www.google.co.in/maps/place/" + currentLocation.getLatitude() + ","
                    + currentLocation.getLongitude();
        }
        final JSONObject params = new JSONObject();
        try {
            // Sent with code 46 together with the session; handleSosResponse removes the progress
            // dialog shown here.
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("map", map);
            new HttpRequest(this, "https://api.example/send_sms_to_emergency_contact", params,
                    46, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    private void showTipDialog() {
        // Opens at most one tip dialog. If no button is pressed within 30 seconds, a tip of 0 is
        // sent automatically. Cancel sends 0, and apply sends the parsed amount. The timer is
        // cancelled before parsing, so after an invalid amount shows a toast the dialog waits for
        // another tap.
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        CountDownTimer tipAutoSubmitTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String message = seconds + "s";
                if (getTipDialog() != null) {
                    getTipTimerText().setText(message);
                }
            }

            @Override
            public void onFinish() {
                payTip(0);
            }
        };
        tipDialog = new Dialog(DispatcherStatusActivity.this);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.setContentView(R.layout.dialog_give_a_tip);
        final MyFontTextView tripCost = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipTotal);
        final MyFontTextView promocodePayment = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPromoBonusValue);
        final MyFontTextView referralPayment = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipReferralBonusValue);
        final MyFontTextView walletPayment = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPayments);
        tipTimerText = (MyFontTextView) tipDialog.findViewById(R.id.tvTipTimer);

        final MyFontEdittextView tipAmountET = (MyFontEdittextView) tipDialog.findViewById(R.id.etTipAmount);

        // The fields show the total after surge, the promo and referral amounts, and the trip
        // total from the latest detail reply.
        walletPayment.setText(String.valueOf(tripDetails.getTotalAfterSurgeFees()));
        promocodePayment.setText(String.valueOf(tripDetails.getPromoPayment()));
        referralPayment.setText(String.valueOf(tripDetails.getReferralPayment()));
        tripCost.setText(String.valueOf(tripDetails.getTotal()));

        tipDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipAutoSubmitTimer.cancel();
                payTip(0);
            }
        });
        tipDialog.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipAutoSubmitTimer.cancel();
                String amount = tipAmountET.getText().toString();
                if (!TextUtils.isEmpty(amount)) {
                    try {
                        double tip = Double.valueOf(amount);
                        payTip(tip);
                    } catch (NumberFormatException e) {
                        AppUtils.showToast(getResources().getString(R.string.text_plz_enter_amount),
                                DispatcherStatusActivity.this);
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.text_plz_enter_amount),
                            DispatcherStatusActivity.this);
                }
            }
        });

        WindowManager.LayoutParams lp = tipDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        tipDialog.getWindow().setAttributes(lp);

        tipDialog.setCancelable(false);
        tipDialog.show();

        tipAutoSubmitTimer.start();
    }

    private void payTip(double tipAmount) {
        // Sent with code 50 and no progress dialog. A successful reply closes the tip dialog and
        // ends the trip through handleTipResponse.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("trip_id", tripId);
            params.accumulate("tip_amount", tipAmount);
            new HttpRequest(this, "https://api.example/pay_payment", params, 50, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }


    // ----- Requests and Response Handling -----

    private void finishTripAndExit() {
        // Closes the screen after a toast. For booking types other than 1, it also sets
        // tripCancelled so any reply still in flight does not start another detail request.
        AppUtils.showToast(getResources().getString(R.string.push_message_240), DispatcherStatusActivity.this);
        int bookingType = tripDetails.getBookingType();
        dismissArrivalDialog();
        if (bookingType != 1) {
            tripCancelled = true;
        }
        finish();
    }

    private void handleTripDetailResponse(String response) {
        handleTripStatusResponse(response);
    }

    private void handleCancelTripResponse(String response) {
        // On success it sets tripCancelled to stop polling, marks the trip's waiting time as 2,
        // and returns RESULT_OK. On failure or a parse error the screen stays open, and the
        // progress dialog is removed in every branch.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                tripCancelled = true;
                AppUtils.removeProgressDialog();
                dismissArrivalDialog();
                tripDetails.setWaitingTime(2);
                AppUtils.showToast("Your trip is canceled ", DispatcherStatusActivity.this);
                setResult(RESULT_OK);
                finish();
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
            }
        } catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("tripFragment", e);
        }
    }

    @SuppressLint("DefaultLocale")
    private void handleProviderLocation(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                // optDouble gives NaN when the bearing key is missing, and that NaN then reaches
                // the marker rotation.
                driverBearing = (float) jsonObject.optDouble("bearing");

                JSONArray variousLatLngArray = jsonObject.getJSONArray("providerLocation");

                final Double latitude = variousLatLngArray.getDouble(0);
                final Double longitude = variousLatLngArray.getDouble(1);

                driverLatLng = new LatLng(latitude, longitude);

                Double sourceLatitude = tripDetails.getStartLatitude();
                Double sourceLongitude = tripDetails.getStartLongitude();

                pickupLatLng = new LatLng(sourceLatitude, sourceLongitude);

                if (tripDetails.getTripStatus() == 6) {

                    final String distance = jsonObject.getString("total_distance");
                    final String time = jsonObject.getString("total_time");

                    if (distance != null && time != null) {
                        Double distanceInMiles = Double.valueOf(distance);
                        Double distanceInMins = Double.valueOf(time);

                        // Values that are not positive are shown as 0 with the same unit instead
                        // of being formatted.
                        if (distanceInMiles > 0) {
                            carNumberText.setText(
                                    String.format("%s %s", responseParser.priceFormat.format(distanceInMiles), currencySymbol));
                        } else {
                            carNumberText.setText(String.format("%d %s", 0, currencySymbol));
                        }

                        if (distanceInMins > 0) {
                            carModelText.setText(String.format("%s %s",
                                    responseParser.wholeNumberFormat.format(distanceInMins),
                                    getResources().getString(R.string.text_unit_mins)));
                        } else {
                            carModelText.setText(
                                    String.format("%d %s", 0, getResources().getString(R.string.text_unit_mins)));
                        }
                    }
                }

                // The destination strings arrive as the literal text "null" when unset. Both must
                // differ from it before they are parsed.
                if (!TextUtils.equals(tripDetails.getDestinationLatitude(), "null")
                        && !TextUtils.equals(tripDetails.getDestinationLongitude(), "null")) {
                    destinationLatLng = new LatLng(
                            Double.valueOf(tripDetails.getDestinationLatitude()),
                            Double.valueOf(tripDetails.getDestinationLongitude()));
                }

                float bearing;
                LatLng latLng;

                // Choose bearing and location based on trip status
                if (tripDetails.getTripStatus() >= 4) {
                    bearing = computeBearing(driverLatLng, destinationLatLng);
                    latLng = driverLatLng;
                } else {
                    bearing = computeBearing(driverLatLng, pickupLatLng);
                    latLng = driverLatLng;
                }

                // Update camera bearing and driver markers
                updateCameraBearing(bearing, latLng);
                // The camera bearing passed here was just set by updateCameraBearing when
                // following, so the marker rotation is relative to the camera.
                updateDriverMarkers(driverLatLng, pickupLatLng, destinationLatLng, driverBearing - cameraBearing);
            } else {
                // This branch adds to routePoints without clearing it first, and fits the camera
                // without animation.
                if (tripDetails.isDestinationSet()) {
                    Double sourceLatitude = tripDetails.getStartLatitude();
                    Double sourceLongitude = tripDetails.getStartLongitude();
                    final LatLng userLatLng = new LatLng(sourceLatitude, sourceLongitude);
                    Double destinationLatitude = Double.parseDouble(tripDetails.getDestinationLatitude());
                    Double destinationLongitude = Double.parseDouble(tripDetails.getDestinationLongitude());
                    final LatLng destLatLng = new LatLng(destinationLatitude, destinationLongitude);
                    if (pickupMarker == null) {
                        Bitmap pickupBitmap = AppUtils.loadBitmap(this, R.drawable.user_pin);
                        pickupMarker = googleMap.addMarker(new MarkerOptions().position(userLatLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(pickupBitmap)));
                        if (pickupLatLng != null) {
                            routePoints.add(pickupLatLng);
                        }
                    }
                    if (destinationMarker == null) {
                        showDestinationMarker(destLatLng);
                    } else {
                        destinationMarker.setPosition(destLatLng);
                    }

                    routePoints.add(destLatLng);
                    fitCameraToRoute(false, routePoints);
                }
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void requestProviderLocation() {
        // Sent with code 25 and no progress dialog on every detail reply. onResponse ignores empty
        // replies to it without touching the progress dialog.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("provider_id", tripDetails.getProviderId());
            params.accumulate("trip_id", tripId);
            new HttpRequest(this, "https://api.example/getproviderlatlong", params, 25, this,
                    "POST");
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    // ----- Getters & Setters (Private) -----

    private RideRequest getTripDetails() {
        return tripDetails;
    }

    private void setCityName(String locality) {
        this.cityName = locality;
    }

    private void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    private void setSelectedDestination(LatLng latLng) {
        selectedLatLng = latLng;
    }

    private void showDestinationMarkerStatic(LatLng latLng) {
        showDestinationMarker(latLng);
    }
    private void setFollowDriver(boolean followDriver) {
        followDriverCamera = followDriver;
    }

    private boolean isFollowDriver() {
        return followDriverCamera;
    }



    private void setWaitTimerRunning(boolean isWaitTimerRunning) {
        waitTimerRunning = isWaitTimerRunning;
    }

    private boolean isWaitTimerRunning() {
        return waitTimerRunning;
    }

    private GoogleMap getMapController() {
        return googleMap;
    }

    private void setDestinationOnServer(LatLng latLng) {
        sendDestinationUpdate(latLng);

    }

    private LinearLayout getCashLayout() {
        return cashLayout;
    }

    private String getCityName() {
        return cityName;
    }

    private String getCancelReason() {
        return cancelReason;
    }

    private void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    private LinearLayout getPickupCardLayout() {
        return cardLayout;
    }

    private void clearMapState() {
        clearMapMarkers();
    }

    private void geocodeAddress(String encodedAddress) {
        // The address must already be URL-encoded; ForwardGeocodeTask passes it through
        // AppUtils.encodeAddress. The reply comes back with code 54.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + encodedAddress + "&key="
                + prefs.getGoogleApiKey();
        new HttpRequest(this, url, null, 54, this, "GET");
    }

    private Dialog getCancelDialog() {
        return cancelDialog;
    }

    private String getCountryName() {
        return countryName;
    }

    private MyFontTextViewMedium getWaitTimeLabel() {
        return waitTimeLabel;
    }

    private MyFontAutocompleteView getDestinationField() {
        return destinationSearchField;
    }

    private MyFontTextView getWaitTimeValue() {
        return waitTimeValue;
    }

    private MyFontButton getConfirmButton() {
        return destinationConfirmButton;
    }

    private ImageView getClearDestinationButton() {
        return clearDestinationButton;
    }

    // ----- Handlers for Server Responses -----

    private void requestTripPath() {
        // Nothing is requested while routes are turned off in preferences, so pathReady then stays
        // false and updateTripPath draws nothing.
        if (prefs.isRouteEnabled()) {
            JSONObject params = new JSONObject();
            try {
                params.accumulate("token", prefs.getSessionToken());
                params.accumulate("user_id", prefs.getUserId());
                params.accumulate("trip_id", tripId);
                new HttpRequest(this, "https://api.example/getgooglemappath", params, 47, this, "POST");
            } catch (JSONException e) {
                AppLogger.logException("MainDrawerActivity", e);
            }
        }
    }


    private void handleTripPathResponse(String response) {
        // Starts a fresh path every reply. The encoded pickup-to-destination route is parsed by
        // DirectionsHelper, or fetched from the pickup when it is empty, and drawn in
        // onRouteReady. Travelled [lat, lng] pairs are collected but only drawn by updateTripPath.
        // pathReady is set after any reply that parses without a JSONException.
        initPathPolyline();

        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONObject tripLocationObject = jsonObject.getJSONObject("triplocation");
                String encodedPathStart = tripLocationObject
                        .getString("googlePickUpLocationToDestinationLocation");

                if (destinationLatLng != null) {
                    if (TextUtils.isEmpty(encodedPathStart)) {
                        routeHelper.getDirections(pickupLatLng, destinationLatLng, prefs.isRouteEnabled());
                    } else {
                        routeHelper.new ParserTask().execute(encodedPathStart);
                    }

                } else {
                    AppLogger.log("tripFragment", "destLatLng = " + destinationLatLng);
                }

                JSONArray geo_frenzy_latlng = tripLocationObject.getJSONArray("startTripToEndTripLocations");
                for (int k = 0, size = geo_frenzy_latlng.length(); k < size; k++) {
                    JSONArray geo_frenzy_array = geo_frenzy_latlng.getJSONArray(k);

                    final LatLng startLatLng = new LatLng(
                            geo_frenzy_array.getDouble(0),
                            geo_frenzy_array.getDouble(1));
                    pathPolylineOptions.add(startLatLng);
                }
            }
            pathReady = true;
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void handleSosResponse(String response) {
        // A failed SOS shows the server's error code, and the progress dialog is removed either
        // way.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (!success) {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private Dialog getTipDialog() {
        return tipDialog;
    }

    private MyFontTextView getTipTimerText() {
        return tipTimerText;
    }

    private void toggleWaitTimeView(boolean weatingStarted) {
        // The wait row and the car details row replace each other, so only one is visible at a
        // time.
        if (weatingStarted) {
            carDetailLayout.setVisibility(View.GONE);
            waitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            carDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    private void handleGeocodeResponse(String response) {
        // The parser's map holds lat and lng as text. With a result, it follows the same steps as
        // a successful platform geocode: send the destination, move or add the marker, and close
        // the picker.
        HashMap<String, String> map = responseParser.parseGeocodeAddress(response);
        if (map != null) {
            double lat = Double.parseDouble(map.get("lat").toString());
            double lng = Double.parseDouble(map.get("lng").toString());

            final LatLng latLng = new LatLng(lat, lng);
            AppLogger.log("AUTO_DESTINATION", "" + latLng);

            setDestinationOnServer(latLng);
            if (getDestinationMarker() != null) {
                getDestinationMarker().setPosition(latLng);
            } else {
                showDestinationMarkerStatic(latLng);
            }
            if (getConfirmButton().getVisibility() == View.VISIBLE) {
                toggleDestinationPanel(false);
            }
        }
    }

    private void handleTripStatusResponse(String response) {
        // The next detail request goes out before this reply is parsed, which keeps one poll
        // running per reply until tripCancelled is set.
        if (!tripCancelled) {
            requestTripDetail();
        }

        // A reply that does not parse, or that arrives before onMapReady, removes the progress
        // dialog and closes the screen.
        if (responseParser.parseTripDetail(response) != null && getMapController() != null) {
            tripDetails = responseParser.parseTripDetail(response);
            requestProviderLocation();
            // Driver info is fetched again only when the name text is empty or differs from the
            // current service code and zone name.
            if (TextUtils.isEmpty(driverNameText.getText().toString())
                    || !TextUtils.equals(driverNameText.getText(),
                    tripDetails.getServiceCode() + " " + tripDetails.getZoneName())) {
                requestProviderInfo(DispatcherStatusActivity.this);
            }

            currencySymbol = AppUtils.getUnitName(this, tripDetails.getUnit());
            tripNumberText.setText(tripDetails.getServiceName());
            pickupAddressText.setText(AppUtils.formatAddress(tripDetails.getCustomerId()));
            if (tripDetails.getIsPromoUsed() == 1) {
                showPromoApplied();
            }

            // The server's destination address is written only into an empty field, so text the
            // user is typing is not overwritten by a poll.
            if (!TextUtils.isEmpty(tripDetails.getDestinationAddress())
                    && TextUtils.isEmpty(getDestinationField().getText().toString())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getDestinationField().setText(AppUtils.formatAddress(tripDetails.getDestinationAddress()), false); // avoid auto completion here
                } else {
                    getDestinationField().setText(AppUtils.formatAddress(tripDetails.getDestinationAddress())); // avoid auto completion here
                }
            }

            handleTripStatusIndicator(tripDetails.getWaitingTime());
            // On the first reply with server status 2 or more, the server status becomes the local
            // stage, so steps that are already past are not replayed.
            if (!tripDetailsLoaded) {
                if (tripDetails.getTripStatus() >= 2) {
                    tripStatus = tripDetails.getTripStatus();
                    loadPaymentOptions(paymentOptions);
                    paymentAdapter.notifyDataSetChanged();
                    tripDetailsLoaded = true;
                }
            }
            // Options and the payment UI are rebuilt on every reply, so a payment change confirmed
            // by the server shows after the next poll.
            loadPaymentOptions(paymentOptions);
            handleTripStatus(tripDetails.getTripStatus());
            AppUtils.removeProgressDialog();
        } else {
            AppUtils.removeProgressDialog();
            finish();
        }
    }

    /**
     * Shares "<will reach> <destination> <with> <driver> <in> <duration>" from the Distance Matrix
     * reply; the progress dialog closes even when parsing returns null.
     */
    private void handleDistanceResponse(String response) {
        // The progress dialog is removed before parsing. Without a parsed result nothing is
        // shared.
        AppUtils.removeProgressDialog();
        HashMap<String, String> map = responseParser.parseDistanceMatrix(response);
        if (map != null) {
            String text = getResources().getString(R.string.text_i_will_reach) + " "
                    + map.get("destination_addresses") + " "
                    + getResources().getString(R.string.text_with) + " "
                    + tripDetails.getServiceCode() + " " + tripDetails.getZoneName() + " "
                    + getResources().getString(R.string.text_in) + " " + map.get("text");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_wait_share_eta)));
        }
    }

    private void toggleDestinationPanel(boolean visible) {
        setDestinationPanelVisible(visible);
    }

    private void handleProviderInfo(String response) {
        // If the info reply does not parse and the stored session token is empty or the literal
        // "null", the screen returns RESULT_OK and closes; otherwise it waits for the next poll to
        // try again.
        if (responseParser.parseProviderInfo(response)) {
            BookingState bookingState = BookingState.getInstance();
            // The trip takes the provider's name, picture and car from BookingState before the
            // views refresh.
            tripDetails.setServiceCode(bookingState.getProviderFirstName());
            tripDetails.setZoneName(bookingState.getProviderLastName());
            tripDetails.setDestinationNote2(bookingState.getProviderPicture());
            tripDetails.setRemarks(bookingState.getCarModel());
            tripDetails.setCardToken(bookingState.getCarNumber());
            updateTripInfoViews();
        } else {
            if (TextUtils.isEmpty(prefs.getSessionToken())
                    || prefs.getSessionToken().equals("null")) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void handlePaymentTypeResponse(String response) {
        // On success it shows the server message and requests a fresh detail; the progress dialog
        // is removed in both branches.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                AppUtils.showToast(jsonObject.getString("message"), DispatcherStatusActivity.this);
                requestTripDetail();
            } else {
                // The tap already set the picked mode, so a failed change puts back the other.
                setPaymentMethodUi(tripDetails.getPaymentMode() == 1);
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void handleDestinationResponse(String response) {
        // On success, at server status 4 or 6, directions are fetched from the pickup to the
        // destination the server returns as a [lat, lng] pair. Following is turned back on and a
        // fresh detail is requested.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                AppUtils.showToast(jsonObject.getString("message"), DispatcherStatusActivity.this);
                JSONArray destinationArray = jsonObject.optJSONArray("destinationLocation");
                if (tripDetails.getTripStatus() == 6 || tripDetails.getTripStatus() == 4) {
                    routeHelper.getDirections(pickupLatLng,
                            new LatLng(destinationArray.optDouble(0), destinationArray.getDouble(1)),
                            prefs.isRouteEnabled());
                }
                followDriverCamera = true;
                AppUtils.removeProgressDialog();
                requestTripDetail();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
                AppUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void requestTripDetail() {
        // Needs the trip_id extra; without it nothing is requested and polling stops.
        if (!isFinishing() && tripId != null) {
            JSONObject params = new JSONObject();
            try {
                params.accumulate("user_id", prefs.getUserId());
                params.accumulate("token", prefs.getSessionToken());
                params.accumulate("trip_id", tripId);
                new HttpRequest(this, "https://api.example/usertripdetail", params, 19, this, "POST");
                if (!isFinishing()) {
                    AppUtils.showProgressDialog(this,
                            getResources().getString(R.string.msg_waiting_for_detail_history), false, null);
                }
            } catch (JSONException e) {
                AppLogger.logException("HistoryDetailActivity", e);
            }
        }
    }

    private void handleTipResponse(String response) {
        // On success the tip dialog closes and the trip ends. A failure shows the server's error
        // code, and since the auto-submit timer is already stopped, the dialog stays open.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                if (getTipDialog() != null && getTipDialog().isShowing()) {
                    getTipDialog().dismiss();
                }
                finishTripAndExit();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private void handlePromoResponse(String response) {
        // A successful code closes the entry dialog and disables the promo button; a failure
        // leaves the dialog open for another try.
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                if (promoDialog != null && promoDialog.isShowing()) {
                    promoDialog.dismiss();
                }
                AppUtils.showToast(jsonObject.getString("message"), DispatcherStatusActivity.this);
                showPromoApplied();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        DispatcherStatusActivity.this);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    private Marker getDestinationMarker() {
        return destinationMarker;
    }

    private void updateTripPathStatic(LatLng driverLatLng) {
        // Called three seconds after animateCameraToDriver ends, with the driver position current
        // at that moment.
        updateTripPath(driverLatLng);
    }
}
