/*
 * Lets the user pick a parking address, either by typing into an autocomplete field or by moving
 * the map under a fixed pin, then passes the chosen Address to ParkingModActivity. Typed text
 * feeds the prediction adapter through the TextWatcher. Picking a prediction sends a geocode
 * request (code 54), whose reply sets selectedLatLng and selectedAddressText and confirms at once.
 * Moving the map runs GeocodeTask on camera idle, which reverse-geocodes the camera target into
 * selectedAddressText and the shared selectedAddress. confirmPickupAddress copies those fields
 * into selectedAddress and starts the next screen, and the map and location helper receive the
 * activity's lifecycle calls.
 */
package com.belnotec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaceAutocompleteBaseAdapter;
import app.model.BookingState;
import app.model.TripData;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontEdittextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class SelectpakingAddressActivity extends BaseActivity implements LocationHelper.LocationCallback, OnMapReadyCallback, TextWatcher {

    /**
     * Created in onCreate and filled in step by step: GeocodeTask sets the country and
     * sub-locality, and confirmPickupAddress sets the coordinates and locality.
     */
    private Address selectedAddress;
    private LinearLayout setLocationLayout;
    private ImageView clearPickupButton;
    private RecyclerView predictionsRecycler;
    private Button confirmAddressButton;
    private TextView pickupAddressText;
    private MyFontEdittextView pickupLocationInput;
    private FrameLayout dragLocationFrame;


    /**
     * Style passed to getFullText for predictions; both uses turn the result into a plain String,
     * so only the text is kept.
     */
    private static final CharacterStyle plainStyleSpan = new StyleSpan(Typeface.NORMAL);
    private ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
    private PlaceAutocompleteBaseAdapter predictionAdapter;
    private LocationHelper locationHelper5;
    private Location currentLocation;
    private CameraPosition cameraPosition;
    private GoogleMap googleMap;
    /**
     * True only when the input was empty at setup; the first reverse-geocode result then fills the
     * input once and clears the flag.
     */
    private boolean shouldFillPickupText;
    private LatLng selectedLatLng;
    private String selectedAddressText;
    /**
     * Static flag shared by the drag touch listener and the camera idle listener; it is true while
     * a finger moves on the drag frame.
     */
    private static boolean isTouchingMap = false;
    private CustomEventMapView mapView;
    private LinearLayout mainLayout;


    /**
     * The dialog is removed first, so it goes away even when parseGeocodeAddress returns null. A
     * parsed lat and lng pair, together with the current input text, becomes the selection, and
     * confirmPickupAddress then leaves this screen.
     */
    private void onGeocodeDestinationResponse(String response) {

        AppUtils.removeProgressDialog();
        HashMap<String, String> map = responseParser.parseGeocodeAddress(response);
        if (map != null) {
            LatLng latLng = new LatLng(Double.parseDouble(map.get("lat").toString()), Double.parseDouble(map.get("lng").toString()));
            AppLogger.log("AUTO_DESTINATION", "" + latLng);
            AppLogger.log("pickUpLatLng", "****getGeocodeDestinationResponse***" + latLng);
            selectedLatLng = latLng;
            selectedAddressText = pickupLocationInput.getText().toString();
            confirmPickupAddress();
        }
    }

    private void requestGeocodeForAddress(String address) {
        // The caller must pass an address that is already URL-encoded; onPlaceSelected does this
        // with AppUtils.encodeAddress.
        String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?address=" + address + "&key=" + prefs.getGoogleApiKey();
        AppUtils.showProgressDialog(this, "", false, null);
        new HttpRequest(this, geocodeUrl, null, 54, this, "GET");
    }

    /**
     * Three outcomes. With address text, it writes the coordinates and text into selectedAddress,
     * clears the text, starts ParkingModActivity with the Address as the address extra and
     * finishes. With no text and no coordinates, it shows a toast. With coordinates but empty
     * text, it does nothing.
     */
    private void confirmPickupAddress() {
        if (!TextUtils.isEmpty(selectedAddressText)) {
            pickupLocationInput.setText(selectedAddressText);
            pickupAddressText.setText(selectedAddressText);
            selectedAddress.setLatitude(selectedLatLng.latitude);
            selectedAddress.setLongitude(selectedLatLng.longitude);
            selectedAddress.setLocality(selectedAddressText);
            selectedAddressText = "";
            Intent intent = new Intent(this, ParkingModActivity.class);
            intent.putExtra("address", selectedAddress);
            startActivity(intent);
            finish();
        } else if (TextUtils.isEmpty(selectedAddressText) && selectedLatLng == null) {
            AppUtils.showToast(getResources().getString(R.string.msg_plz_select_add), this);
        }
    }

    private void initViews() {
        pickupAddressText = findViewById(R.id.tvPickupAddress);
        pickupAddressText.setOnClickListener(this);
        ImageView currentLocationButton = (ImageView) findViewById(R.id.ivCurrentLocation);
        LinearLayout mapPinLayout = (LinearLayout) findViewById(R.id.llMapPin);
        mainLayout = findViewById(R.id.llMain);
        ImageView dragPinImage = findViewById(R.id.ivDragPin);
        pickupLocationInput = findViewById(R.id.acPickupLocation);
        pickupLocationInput.addTextChangedListener(this);
        // Checked once at setup; text typed later does not change the flag.
        if (TextUtils.isEmpty(pickupLocationInput.getText())) {
            shouldFillPickupText = true;
        }
        setLocationLayout = (LinearLayout) findViewById(R.id.llSetLocation);
        setLocationLayout.setOnClickListener(this);
        clearPickupButton = (ImageView) findViewById(R.id.ivClearPickUpTextMap);
        clearPickupButton.setOnClickListener(this);
        confirmAddressButton = findViewById(R.id.btnConfirmAddress);
        confirmAddressButton.setOnClickListener(this);
        mapView = (CustomEventMapView) findViewById(R.id.destinationMapView);
        dragLocationFrame = findViewById(R.id.frameDragLocation);
        predictionsRecycler = (RecyclerView) findViewById(R.id.rcvAddressPrediction);
        predictionsRecycler.setLayoutManager(new LinearLayoutManager(this));
        predictionsRecycler.setNestedScrollingEnabled(true);
        // Overrides onPlaceSelected so that a tapped prediction becomes the field text and is
        // geocoded into coordinates.
        predictionAdapter = new PlaceAutocompleteBaseAdapter(this) {
            @Override
            public void onPlaceSelected(int position) {

                if (predictionAdapter.getPredictions() != null && predictionAdapter.getPredictions().size() > 0) {
                    ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                    predictions = predictionAdapter.getPredictions();
                    // Guards against a position from a list that has since been cleared or
                    // shortened.
                    if (position < predictions.size()) {
                        AutocompletePrediction prediction = predictions.get(position);
                        toggleKeyboard();
                        // The watcher is detached while the text is replaced, so setText does not
                        // start a new prediction query; it is attached again right after.
                        pickupLocationInput.removeTextChangedListener(SelectpakingAddressActivity.this);
                        pickupLocationInput.setText(prediction.getFullText(plainStyleSpan).toString());
                        pickupLocationInput.addTextChangedListener(SelectpakingAddressActivity.this);
                        clearPickupButton.setVisibility(View.VISIBLE);
                        // The full prediction text is URL-encoded and geocoded; the reply comes
                        // back through onResponse to onGeocodeDestinationResponse.
                        requestGeocodeForAddress(AppUtils.encodeAddress(prediction.getFullText(plainStyleSpan).toString()));
                        predictionAdapter.clearPredictions();
                        // Stores a new session token for the next round of autocomplete queries
                        // once a choice has been made.
                        BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                    }
                }

            }
        };
        predictionsRecycler.setAdapter(predictionAdapter);
    }

    private void moveCameraToCurrentLocation() {
        // Does nothing until a last known location and the map are available.
        if (currentLocation != null && googleMap != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Zoom 17 gives a close view around the last known location.
            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17.0F).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }

    }

    /**
     * Sets the static flag that onCameraIdle reads.
     */
    private static void setTouchingState(boolean isMoving) {
        isTouchingMap = isMoving;
    }

    /**
     * The bounds are a zero-size rectangle whose two corners are both the current location; when
     * no location is known, only the country is updated. The country comes from TripData notes,
     * where GeocodeTask stores the country code.
     */
    private void updateAutocompleteFilter(String country) {
        if (predictionAdapter != null) {
            if (currentLocation != null) {
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                RectangularBounds bounds = RectangularBounds.newInstance(latLng, latLng);
                predictionAdapter.setBounds(bounds);


            }
            predictionAdapter.setCountry3(country);

        }
    }

    /**
     * Runs the platform Geocoder off the main thread and applies the result on the main thread in
     * onPostExecute.
     */
    private class GeocodeTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... latLngs) {
            // Locale.US asks the Geocoder for results in US English.
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.US);
            LatLng latLng = latLngs[0];
            try {
                // Only one match is requested; an IOException or an empty list gives null.
                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    return addressList.get(0);
                }

            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder addressResult = new StringBuilder();
            String subLocality = "";
            String countryCode = "";
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        addressResult.append(address.getAddressLine(i));
                        addressResult.append(",");
                        addressResult.append("\n");

                    }
                    addressResult.append(address.getCountryName());
                } else {
                    addressResult.append(address.getAddressLine(0));
                }
                countryCode = address.getCountryName();
                // The sub-locality falls back from locality to sub-admin area, then admin area,
                // then the country name.
                subLocality = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea() != null ? address.getSubAdminArea() :
                        address.getAdminArea() != null ? address.getAdminArea() : countryCode;


                String resultHolder = addressResult.toString();
                // Removes "null" parts and the word Unnamed from the joined text, handling ",null"
                // first so its comma goes too; for example, a null country name after "A,\n"
                // leaves "A,\n".
                resultHolder = resultHolder.replace(",null", "");
                resultHolder = resultHolder.replace("null", "");
                resultHolder = resultHolder.replace("Unnamed", "");
                addressResult = new StringBuilder();
                addressResult.append(resultHolder);


            }
            // An empty result, including the one from a null address, leaves the earlier selection
            // and views unchanged; this check also means address is non-null for getCountryCode
            // below.
            if (!TextUtils.isEmpty(addressResult)) {
                selectedAddressText = addressResult.toString();
                selectedAddress.setCountryName(countryCode);
                selectedAddress.setSubLocality(subLocality);
                pickupAddressText.setText(selectedAddressText);
                // The country code is kept in TripData notes and used right away as the
                // autocomplete country filter.
                TripData.getInstance().setNotes(address.getCountryCode());
                updateAutocompleteFilter(TripData.getInstance().getNotes());
                if (shouldFillPickupText) {
                    // The watcher is still attached here, so this also runs afterTextChanged and
                    // starts a prediction query for the filled text.
                    pickupLocationInput.setText(selectedAddressText);
                    shouldFillPickupText = false;
                }


            }


        }
    }


    /***********
     *EVENT LISTENERS
     *****************/
    @Override
    public void onNavigationClick() {
        onBackPressed();
    }


    @Override
    public void onLocationChanged(Location location) {

    }


    @Override
    public void afterTextChanged(Editable s) {
        // Old predictions are cleared before filtering, so the list only shows results for the
        // current text.
        predictionAdapter.clearPredictions();
        predictionAdapter.getFilter().filter(s);
    }

    @Override
    public void onLocationStateChanged(boolean isLocationEnabled) {
        if (isLocationEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        switch (requestCode) {
            case 54:
                AppLogger.log("GEOCODE_API_FOR_DESTINATION", response);
                onGeocodeDestinationResponse(response);
                break;

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        } catch (Resources.NotFoundException e) {

        }
        AppLogger.log("select_parking_address_activity", "GoogleMapReady");
        setupMap();
        this.googleMap.clear();
        moveCameraToCurrentLocation();


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onConnectivityChanged(boolean isConnected) {

        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }


    private void setupMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Returning true tells the map the click is handled, so the default marker behaviour such
        // as the info window does not run.
        googleMap.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {

                    boolean enabled = true;

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return enabled;
                    }
                }
        );
        googleMap.setOnCameraIdleListener(
                new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Reverse-geocode the camera target unless the pin is being dragged
                        if (!isTouchingMap) {
                            selectedLatLng = googleMap.getCameraPosition().target;
                            // The serial executor runs one task at a time in the order of the
                            // camera idles, so results are applied in that same order.
                            new GeocodeTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, selectedLatLng);
                        }
                        // The flag is reset after every idle, so a value left set by a drag does
                        // not block the next idle.
                        setTouchingState(false);
                    }
                }
        );

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Takes the last known location from the helper; when there is none, the camera and filter
        // stay as they are.
        locationHelper5.connect();
        currentLocation = locationHelper5.getLastLocation();
        if (currentLocation != null) {
            moveCameraToCurrentLocation();
            updateAutocompleteFilter(TripData.getInstance().getNotes());
        }

    }


    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setupDragTouchListener() {
        // Every event is consumed by returning true. A move sets the touching flag and a lift
        // clears it, so onCameraIdle skips reverse geocoding while the finger is still moving.
        dragLocationFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setTouchingState(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setTouchingState(false);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnConfirmAddress:
                confirmPickupAddress();
                break;
            case R.id.llSetLocation:
                // Swaps the search layout for the drag frame so the map can be moved under the
                // pin.
                toggleKeyboard();
                mainLayout.setVisibility(View.GONE);
                dragLocationFrame.setVisibility(View.VISIBLE);
                break;
            case R.id.ivClearPickUpTextMap:
                // Clearing the text fires the watcher, which hides the clear button and clears the
                // predictions.
                pickupLocationInput.getText().clear();
                pickupLocationInput.requestFocus();
                toggleKeyboard();
        }
    }


    /*******************
     * ACTIVITY STATES
     *******************/



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectpaking_address);
        // The helper reports through this activity's LocationCallback methods, such as
        // onConnected.
        locationHelper5 = new LocationHelper(this);
        locationHelper5.setLocationCallback(this);
        initToolbar();
        initViews();
        // Created before the map is requested, so it exists before any map callback writes to it.
        selectedAddress = new Address(Locale.ENGLISH);
        // The MapView needs the activity lifecycle calls; this onCreate is matched by onResume,
        // onPause and onDestroy below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setupDragTouchListener();

    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected in onStart and disconnected in onStop, so location work runs only while the
        // screen is visible.
        locationHelper5.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper5.disconnect();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // INVISIBLE rather than GONE keeps the button's space, so the field does not shift.
        clearPickupButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
