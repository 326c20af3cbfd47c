/*
 * Lets the user pick a pickup and a destination address in three ways: typing into two
 * autocomplete fields, tapping a saved Home or Work address, or dragging the map under a fixed
 * pin. Typed text goes to the prediction adapter's filter. A chosen prediction is geocoded over
 * HTTP, and the reply stores coordinates in settingsHelper and may finish the screen. Map drags
 * start background reverse geocoding that stages text and coordinates in the pending fields until
 * Confirm commits them. The pickupGeocoding flag tracks which side was edited or used last and
 * routes each pick and geocode reply. suppressFilter keeps programmatic setText calls from
 * starting a new search.
 */
package com.belnotec;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaceAutocompleteBaseAdapter;
import app.dialogs.FavAddressDialog2;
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
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is passed as the click listener and as the HTTP callback, so taps arrive in
 * onClick and server replies arrive in onResponse, keyed by the request code given to each
 * HttpRequest.
 */
public class DestinationSelectionActivity extends BaseActivity implements LocationHelper.LocationCallback, OnMapReadyCallback {

    private LinearLayout mainLayout;
    private MyFontEdittextView pickupInput;
    private MyFontEdittextView destinationInput;
    private MyFontTextView pickupAddressView;
    private MyFontTextView destinationAddressView;
    private LocationHelper locationHelper;
    private ImageView clearPickupButton, clearDestButton;
    private Location currentLocation;
    /**
     * True while the map pin sets the destination. toggleFocusMode flips it, and the camera-idle
     * listener reads it to choose which reverse geocode task to run.
     */
    private boolean destinationMode;

    /**
     * Coordinates staged from map drags or a destination geocode reply; onConfirmClicked copies
     * them into settingsHelper.
     */
    private LatLng pendingDestinationLatLng;
    private LatLng pendingPickupLatLng;

    /**
     * These three fields are filled by onAddressResolved after a pickup reverse lookup, and
     * onConfirmClicked saves them again when it commits a staged pickup.
     */
    private String countryName;
    private String cityName;
    private String stateName;
    /**
     * Set by refreshAddressViews when the pickup field is empty, so the next ReverseGeocodeTask
     * result is written straight into the pickup instead of being staged; the task clears it
     * afterwards.
     */
    private boolean currentLocationPending;
    private RecyclerView predictionList;
    private LinearLayoutManager layoutManager;
    private PlaceAutocompleteBaseAdapter predictionAdapter;
    private CameraPosition cameraPosition;
    /**
     * True when the pickup side was edited or chosen last. It decides which field a prediction
     * pick fills and which side handleGeocodeResponse updates. Each text watcher sets it for its
     * own field on every change.
     */
    private boolean pickupGeocoding;
    private FavAddressDialog2 favAddressDialog;
    private TextView homeAddressView;
    private TextView workAddressView;
    /**
     * Remembers which saved address the pending delete request targets, so handleDeleteResponse
     * clears the matching prefs when the reply arrives.
     */
    private boolean isHome;
    private TextView removeHomeButton;
    private TextView removeWorkButton;
    private LinearLayout workLayout;
    private LinearLayout homeLayout;
    private LinearLayout setLocationLayout;
    private FrameLayout dragFrame;
    private ImageView dragPin;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private MyFontButton confirmButton;
    private List<String> placesArray = new ArrayList<>();
    /**
     * Set on drag moves and cleared on touch-up and after every camera idle; while set, idle
     * events skip the reverse lookup.
     */
    private static boolean mapTouching;
    /**
     * Every use calls toString() on the styled text, so this span never reaches what the fields
     * display.
     */
    private static final CharacterStyle boldStyle = new StyleSpan(android.graphics.Typeface.NORMAL);
    /**
     * Staged destination text from the map; empty means nothing is staged, and onConfirmClicked
     * applies it and then empties it.
     */
    private String pendingDestinationText = "";
    private String pendingPickupText = "";
    /**
     * Raised around programmatic setText calls so the watchers still clear predictions but do not
     * start a new filter.
     */
    private boolean suppressFilter;
    /**
     * Guards against adding the text watchers twice when onConnected runs more than once.
     */
    private boolean watchersAdded;

    /**
     * Resolves the map centre to an address off the main thread for the destination side; the
     * result is only staged and shown, not committed to settingsHelper.
     */
    private class DestinationReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... params) {

            // Locale.US fixes the language of the returned address fields regardless of device
            // settings.
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.US);
            Address address = null;
            LatLng location = params[0];
            try {
                // Requests at most one candidate address.
                List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                if (addresses != null) {
                    if (addresses.size() > 0) {
                        address = addresses.get(0);
                        return address;
                    }
                }
            } catch (IOException e) {
                // On failure the task returns null, and onPostExecute then changes nothing.
                AppLogger.logException("MapFragment", e);
            }
            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0, maxIndex = address.getMaxAddressLineIndex(); i < maxIndex; i++) {
                        builder.append(address.getAddressLine(i));
                        builder.append(",");
                        builder.append("\n");
                    }
                    builder.append(address.getCountryName());
                } else {
                    builder.append(address.getAddressLine(0));
                }
                // Strip null and unnamed fragments from the joined address
                String addressLine = builder.toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                // When the cleaned text is empty, the staged text is emptied so Confirm skips the
                // destination, while the view keeps its previous text.
                if (!TextUtils.isEmpty(addressLine)) {
                    pendingDestinationText = addressLine;
                    destinationAddressView.setText(addressLine);
                } else {
                    pendingDestinationText = "";
                }
            }
        }
    }

    /**
     * Same lookup as the destination task but for the pickup side. It catches every Exception, and
     * its result also updates city, country and state.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.US);
            Address address = null;
            LatLng location = params[0];
            try {
                List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    if (addresses.size() > 0) {
                        address = addresses.get(0);
                        return address;
                    }
                }
            } catch (Exception e) {
                AppLogger.logException("MapFragment", e);

            }

            return address;

        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0, maxIndex = address.getMaxAddressLineIndex(); i < maxIndex; i++) {
                        builder.append(address.getAddressLine(i));
                        builder.append(",");
                        builder.append("\n");

                    }

                    builder.append(address.getCountryName());

                } else {
                    builder.append(address.getAddressLine(0));
                }

                String addressLine = builder.toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                if (!TextUtils.isEmpty(addressLine)) {
                    // The first lookup of the device position, started when the pickup was empty,
                    // commits the pickup at once through setPickupText. Later lookups from map
                    // drags are only staged until Confirm.
                    if (currentLocationPending) {
                        pickupInput.setText(AppUtils.shortAddress(addressLine));
                        setPickupText(addressLine);
                        currentLocationPending = false;
                    } else {
                        pendingPickupText = addressLine;
                        pickupAddressView.setText(pendingPickupText);
                    }
                    // Only pickup lookups reach here, so the saved city, country and state always
                    // follow the pickup point.
                    onAddressResolved(address);
                }
            }
        }
    }

    /**
     * Views are bound before the map and lists use them. mapView gets onCreate before getMapAsync
     * because MapView needs its lifecycle forwarded. setupPredictionList must run before the final
     * clearPredictions call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_selection);
        initToolbar();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);
        initViews();
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setupDragListener();
        refreshAddressViews();
        setupPredictionList();
        fetchFavAddresses();
        handleIntentFocus();
        predictionAdapter.clearPredictions();
    }

    /**
     * Dismisses and drops the dialog reference only when it is showing; a hidden dialog keeps its
     * reference.
     */
    private void dismissFavDialog() {
        if (favAddressDialog != null && favAddressDialog.isShowing()) {
            favAddressDialog.dismiss();
            favAddressDialog = null;
        }
    }

    /**
     * Posts the user id and session token, and shows a progress dialog that the reply handler or
     * onResponse removes. The reply is routed by request code 76 to handleFavAddressResponse.
     */
    private void fetchFavAddresses() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            AppUtils.showProgressDialog(this, "", false, null);
            new HttpRequest(this, "https://api.example/get_fav_address", jsonObject, 76, this, "POST");

        } catch (JSONException e) {
            AppLogger.logException("DialogFavAddress", e);
        }
    }

    /**
     * Each entry whose category_type is "Home" fills the home prefs; any other category fills the
     * work prefs, so with duplicates the last entry of each side wins. lat_lng is read as
     * [latitude, longitude]. A JSONException stops the loop, keeping the entries already saved.
     */
    private void handleFavAddressResponse(String response) {

        AppUtils.removeProgressDialog();
        try {
            final JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                JSONArray jsonArray = jsonObject.getJSONArray("user_address");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject customerObject = jsonArray.getJSONObject(i);
                        if (customerObject.getString("category_type").equals("Home")) {
                            prefs.setHomeAddress(customerObject.getString("address"));
                            String address = AppUtils.shortAddress(customerObject.getString("address"));
                            prefs.setHomeShortAddress(address);
                            prefs.setHomeLatitude(customerObject.getJSONArray("lat_lng").getDouble(0));
                            prefs.setHomeLongitude(customerObject.getJSONArray("lat_lng").getDouble(1));
                            prefs.setHomeId(customerObject.getString("_id"));
                        } else {
                            prefs.setWorkAddress(customerObject.getString("address"));
                            String address1 = AppUtils.shortAddress(customerObject.getString("address"));
                            prefs.setWorkShortAddress(address1);
                            prefs.setWorkLatitude(customerObject.getJSONArray("lat_lng").getDouble(0));
                            prefs.setWorkLongitude(customerObject.getJSONArray("lat_lng").getDouble(1));
                            prefs.setWorkId(customerObject.getString("_id"));
                        }
                    }
                }
                // Runs only on success, re-rendering from the updated prefs and reapplying the
                // focus requested by the intent.
                refreshAddressViews();
                handleIntentFocus();
            } else {
                // A failed reply leaves prefs unchanged and shows the server error code.
                AppUtils.showErrorToast(jsonObject.getString("error_code"), DestinationSelectionActivity.this);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }
    }

    /**
     * Parses latitude and longitude from the geocode reply, then updates the side chosen by
     * pickupGeocoding. A pickup reply stores the point and finishes only when the destination
     * field has text. A destination reply stores the point and the destination field's text, then
     * finishes only when the pickup field has text; otherwise it shows a toast and stays. A null
     * parse result does nothing.
     */
    private void handleGeocodeResponse(String response) {
        AppUtils.removeProgressDialog();
        HashMap<String, String> geoCodeMap = responseParser.parseGeocodeAddress(response);

        if (geoCodeMap != null) {
            LatLng getLatLng = new LatLng(Double.parseDouble(geoCodeMap.get("lat").toString()), Double.parseDouble(geoCodeMap.get("lng").toString()));
            AppLogger.log("AUTO_DESTINATION", getLatLng + "");

            if (pickupGeocoding) {
                AppLogger.log("pickUpLatLng", "****getGeocodeDestinationResponse***" + getLatLng);
                pendingPickupLatLng = getLatLng;
                settingsHelper.setPickupLatLng(getLatLng);
                String acDestinationText = destinationInput.getText().toString().trim();
                AppLogger.log("acDestinationAddress", "**************" + acDestinationText);
                if (TextUtils.isEmpty(acDestinationText) || settingsHelper.getPickupLatLng() == null) {
                    return;
                }
            } else {
                pendingDestinationLatLng = getLatLng;
                settingsHelper.setDropLatLng(getLatLng);
                // Despite the local's name, this reads destinationInput.
                String pickUpText = destinationInput.getText().toString();
                pendingDestinationText = pickUpText;
                //checking for null destination
                if (!TextUtils.isEmpty(pickupInput.getText().toString().trim()) && settingsHelper.getDropLatLng() != null) {

                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_select_pic_up_add), DestinationSelectionActivity.this);
                    return;
                }
            }
            // Result code 1 is returned to the caller through setResult inside finishWithResult.
            finishWithResult(1);
        }
    }

    /**
     * Callers pass text already encoded by AppUtils.encodeAddress, which is concatenated into the
     * query with the stored API key. The GET reply is routed by request code 54 to
     * handleGeocodeResponse.
     */
    private void geocodeAddress(String autoDestinationAddress) {

        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + autoDestinationAddress + "&key=" + prefs.getGoogleApiKey();
        AppUtils.showProgressDialog(this, "", false, null);
        new HttpRequest(this, url, null, 54,
                this, "GET");
    }

    /**
     * Clears the text, id and coordinates of the side recorded in isHome when the request was
     * sent; coordinates are reset to 0. refreshAddressViews then shows the "add" label again,
     * which onClick uses to open the dialog instead of applying an address.
     */
    private void handleDeleteResponse(String response) {
        AppUtils.removeProgressDialog();
        try {
            final JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                if (isHome) {
                    prefs.setHomeAddress("");
                    prefs.setHomeShortAddress("");
                    prefs.setHomeId("");
                    prefs.setHomeLatitude(0);
                    prefs.setHomeLongitude(0);
                } else {
                    prefs.setWorkAddress("");
                    prefs.setWorkShortAddress("");
                    prefs.setWorkLatitude(0);
                    prefs.setWorkId("");
                    prefs.setWorkLongitude(0);
                }
                refreshAddressViews();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), DestinationSelectionActivity.this);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }
    }

    /**
     * Hides the keyboard for both fields before leaving, and goes through onBackPressed so the
     * fade transition is applied.
     */
    private void finishWithResult(int resultCode) {
        hideKeyboard(destinationInput);
        hideKeyboard(pickupInput);
        setResult(resultCode);
        onBackPressed();
    }

    /**
     * Fills the pickup when the destination field lacks focus and the destination when it has
     * focus. Coordinates go straight into settingsHelper, and pickupGeocoding is set to match the
     * side.
     */
    private void useSavedAddress(boolean isHome) {
        String shortAddress;
        if (isHome) {
              if (!destinationInput.hasFocus()){
                  // pickup
                  settingsHelper.setPickupLatLng(new LatLng(prefs.getHomeLatitude(),prefs.getHomeLongitude()));
                  pickupGeocoding = true;
                  String address = prefs.getHomeAddress();
                  setPickupText(address);
              }else {
                  settingsHelper.setDropLatLng(new LatLng(prefs.getHomeLatitude(),prefs.getHomeLongitude()));
                  pickupGeocoding = false;
                  shortAddress =  prefs.getHomeAddress();
                  setDestinationText(shortAddress);
              }
        } else {
            if (!destinationInput.hasFocus()){
                settingsHelper.setPickupLatLng(new LatLng(prefs.getWorkLatitude(),prefs.getWorkLongitude()));
                pickupGeocoding = true;
                String address = prefs.getWorkAddress();
                setPickupText(address);
            }else {
                settingsHelper.setDropLatLng(new LatLng(prefs.getWorkLatitude(),prefs.getWorkLongitude()));
                pickupGeocoding = false;
                shortAddress = prefs.getWorkAddress();
                setDestinationText(shortAddress);

            }

        }

        // For example, picking Home with the destination focused and the pickup already filled
        // finishes at once; with an empty pickup the screen stays open.
        if (!destinationInput.getText().toString().isEmpty() && !pickupInput.getText().toString().isEmpty()) {
            finishWithResult(1);
        }
    }

    /**
     * Commits whatever the map staged, then finishes only when the pickup title, drop address and
     * both coordinates are all set. A toast appears only when both the pickup title and drop
     * coordinates are missing; other incomplete states stay silent.
     */
    private void onConfirmClicked() {
        if (!TextUtils.isEmpty(pendingPickupText)) {
            setPickupText(pendingPickupText);
            settingsHelper.setPickupLatLng(pendingPickupLatLng);
            AppLogger.log("pickUpLatLng", "****goWithConfirmAddress***" + pendingPickupLatLng);
            // City, country and state come from the most recent pickup reverse lookup.
            saveLocationData(cityName, countryName, stateName);
            pendingPickupText = "";
        }
        if (!TextUtils.isEmpty(pendingDestinationText)) {
            setDestinationText(pendingDestinationText);
            settingsHelper.setDropLatLng(pendingDestinationLatLng);
            pendingDestinationText = "";
        }

        // Validate and finish
        if (!TextUtils.isEmpty(settingsHelper.getPickupTitle())
                && !TextUtils.isEmpty(settingsHelper.getDropAddress())
                && settingsHelper.getDropLatLng() != null
                && settingsHelper.getPickupLatLng() != null) {
            finishWithResult(1);
        } else if (TextUtils.isEmpty(settingsHelper.getPickupTitle())
                && settingsHelper.getDropLatLng() == null) {
            AppUtils.showToast(getResources().getString(R.string.msg_plz_select_pic_up_add), DestinationSelectionActivity.this);
        }

        // Revert layout to existing flows
        toggleMapView(false);
    }

    /**
     * Hides the soft keyboard attached to the view's window; flag 0 applies no extra conditions.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The anonymous adapter subclass handles taps on predictions; the adapter itself runs the
     * filtering that the text watchers start.
     */
    private void setupPredictionList() {
        layoutManager = new LinearLayoutManager(this);
        predictionList.setLayoutManager(layoutManager);
        predictionList.setNestedScrollingEnabled(true);
        predictionAdapter = new PlaceAutocompleteBaseAdapter(this) {

            @Override
            public void onPlaceSelected(int position) {
                // A tap can arrive after the list was cleared by a watcher, so an empty or null
                // list ends the pick.
                if (predictionAdapter.getPredictions() == null ||
                        predictionAdapter.getPredictions().size() <= 0) {
                    return;
                }
                ArrayList<AutocompletePrediction> mPredictions = new ArrayList<>();
                mPredictions = predictionAdapter.getPredictions();
                // Positions beyond the current list size are ignored, since the list can shrink
                // between drawing and tapping.
                if (position < mPredictions.size()) {
                    AutocompletePrediction prediction = mPredictions.get(position);
                    hideKeyboard(pickupInput);
                    hideKeyboard(destinationInput);
                    // setText below fires the field's watcher, which clears predictions and sets
                    // pickupGeocoding for that same field; suppressFilter stops it from searching
                    // for the chosen text.
                    suppressFilter = true;
                    if (!pickupGeocoding) {
                        destinationInput.setText(prediction.getFullText(boldStyle).toString());
                        pickupGeocoding = false;
                        setDestinationText(destinationInput.getText().toString());
                    } else {
                        pickupInput.setText(prediction.getFullText(boldStyle).toString());
                        pickupGeocoding = true;
                        setPickupText(pickupInput.getText().toString());
                    }
                    suppressFilter = false;
                    AppLogger.log("Address", "******initAddressPrediction******" + AppUtils.encodeAddress(prediction.getFullText(boldStyle).toString()));
                    // The full prediction text is geocoded, and the reply is applied to the side
                    // held in pickupGeocoding.
                    geocodeAddress(AppUtils.encodeAddress(prediction.getFullText(boldStyle).toString()));
                    predictionAdapter.clearPredictions();
                    // A new session token is stored after each pick, so the next typing starts a
                    // fresh autocomplete session.
                    BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                }
            }
        };
        predictionList.setAdapter(predictionAdapter);
    }

    /**
     * The clear button's visibility follows whether the field has text. After each change,
     * predictions are cleared, the destination becomes the active side, and the adapter filters on
     * the new text unless suppressFilter is raised.
     */
    private void setupDestinationWatcher() {


        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0) {
                    clearDestButton.setVisibility(View.VISIBLE);
                } else {
                    clearDestButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                predictionAdapter.clearPredictions();
                pickupGeocoding = false;
                predictionAdapter.notifyDataSetChanged();
                if (!suppressFilter) {
                    predictionAdapter.getFilter().filter(editable);
                }
            }
        });
    }

    /**
     * Mirrors the destination watcher for the pickup field, marking the pickup as the active side.
     */
    private void setupPickupWatcher() {
        pickupInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    clearPickupButton.setVisibility(View.VISIBLE);
                } else {
                    clearPickupButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                predictionAdapter.clearPredictions();
                pickupGeocoding = true;
                predictionAdapter.notifyDataSetChanged();
                if (!suppressFilter) {
                    predictionAdapter.getFilter().filter(s);
                }
            }
        });
    }

    /**
     * Binds every view and registers the activity as click listener for each tappable view, so
     * onClick dispatches by view id. The custom font is loaded from assets for the destination
     * field only.
     */
    private void initViews() {
        mainLayout = findViewById(R.id.llMain);
        mapView = findViewById(R.id.destinationMapView);
        pickupAddressView = findViewById(R.id.tvPickupAddress);
        destinationAddressView = findViewById(R.id.tvDestinationAddress);
        destinationInput = findViewById(R.id.acDestinationLocation);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-SemiBold.otf");
        destinationInput.setTypeface(custom_font);
        pickupInput = findViewById(R.id.acPickupLocation);
        clearPickupButton = findViewById(R.id.ivClearPickUpTextMap);
        clearDestButton = findViewById(R.id.ivClearTextDestMap);
        confirmButton = findViewById(R.id.btnConfirmAddress);
        clearPickupButton.setOnClickListener(this);
        clearDestButton.setOnClickListener(this);
        predictionList = findViewById(R.id.rcvAddressPrediction);
        homeAddressView =findViewById(R.id.tvHomeAddress);
        workAddressView = findViewById(R.id.tvWorkAddress);
        workLayout = findViewById(R.id.llWork);
        workLayout.setOnClickListener(this);
        homeLayout =findViewById(R.id.llHome);
        homeLayout.setOnClickListener(this);
        dragFrame = findViewById(R.id.frameDragLocation);
        dragPin =findViewById(R.id.ivDragPin);
        setLocationLayout =findViewById(R.id.llSetLocation);
        setLocationLayout.setOnClickListener(this);
        removeHomeButton = findViewById(R.id.tvRemoveHomeAdd);
        removeWorkButton = findViewById(R.id.tvRemoveWorkAdd);
        removeWorkButton.setOnClickListener(this);
        removeHomeButton.setOnClickListener(this);
        pickupAddressView.setOnClickListener(this);
        destinationAddressView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * The extras are checked only for presence, not value. "update_pickup" wins when both exist,
     * and only the pickup path forces the keyboard open.
     */
    private void handleIntentFocus() {
        if (getIntent().hasExtra("update_pickup")) {
            pickupInput.setFocusable(true);
            pickupInput.setFocusableInTouchMode(true);
            pickupInput.requestFocus();
            showKeyboard();
        } else if (getIntent().hasExtra("update_destination")) {
            pickupInput.setFocusable(true);
            destinationInput.requestFocus();
        }
    }

    /**
     * Null positions are ignored; any other target is shown at zoom 17 without animation.
     */
    private void moveCamera(LatLng position) {
        if (position != null) {
            cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(17.0f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Called from both onMapReady and the last-location callback, so the camera centres once both
     * are available, in whichever order they arrive.
     */
    private void moveCameraToCurrent() {
        LatLng currentLatLng;
        // Does nothing until a location has been received and the map is ready.
        if (currentLocation != null && googleMap != null) {
            currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(17.0f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Location updates are ignored; currentLocation is set only from the last-location request in
     * onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Shows the base class's GPS dialog while location is off and dismisses it when location comes
     * back.
     */
    @Override
    public void onLocationStateChanged(boolean enabled) {
        if (enabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int errorCode) {

    }

    /**
     * Hides the keyboard and returns early while a dialog is already showing. After a save,
     * refreshAddressViews overwrites both views from prefs, so the shown text is whatever prefs
     * hold at that point.
     */
    private void showFavDialog(final boolean home) {
        hideKeyboard(destinationInput);
        hideKeyboard(pickupInput);
        if (favAddressDialog != null && favAddressDialog.isShowing()) {
            return;
        }
        favAddressDialog = new FavAddressDialog2(DestinationSelectionActivity.this, home) {
            @Override
            public void onAddressSaved(String address) {
                if (home) {
                    homeAddressView.setText(address);
                    homeAddressView.setVisibility(View.VISIBLE);
                } else {
                    workAddressView.setText(address);
                    workAddressView.setVisibility(View.VISIBLE);
                }
                refreshAddressViews();
                dismissFavDialog();
            }
        };
        favAddressDialog.show();

    }

    /**
     * Stores isHome before sending, so the reply handler knows which side to clear; the favourite
     * id is read from prefs.
     */
    private void deleteFavAddress(boolean isHome) {
        JSONObject jsonObject = new JSONObject();
        this.isHome = isHome;
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("fav_address_id", isHome ? prefs.getHomeId() : prefs.getWorkId());
            AppUtils.showProgressDialog(this, "", false, null);
            new HttpRequest(this, "https://api.example/delete_fav_address", jsonObject, 75, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("DialogFavAddress", e);
        }
    }

    /**
     * Stores the full address and its short title, showing the title in the summary view and the
     * full text in the field. The field is non-focusable only for the duration of setText, and the
     * text watcher still runs.
     */
    private void setDestinationText(String addressText) {
        settingsHelper.setDropAddress(addressText);
        settingsHelper.setDropTitle(AppUtils.shortAddress(addressText));
        destinationAddressView.setText(settingsHelper.getDropTitle());
        destinationInput.setFocusable(false);
        destinationInput.setFocusableInTouchMode(false);
        destinationInput.setText(addressText);
        destinationInput.setFocusable(true);
        destinationInput.setFocusableInTouchMode(true);
    }

    /**
     * Tapping the side that is already active returns to the list and focuses that field.
     * Otherwise it switches mode, swaps the highlight and pin, and moves the camera. Destination
     * mode targets the pickup point if set, else the drop point. Pickup mode targets the drop
     * point if set, else the current position.
     */
    private void toggleFocusMode(boolean isDestinationFocused) {
        LatLng currentLatLng;

        if (isDestinationFocused) {
            if (destinationMode) {
                toggleMapView(false);
                destinationInput.requestFocus();
                return;
            }
            destinationMode = true;
            // Context.getColor needs API 23, so older devices use the Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.destinationAddressView.setBackgroundColor(getColor(R.color.color_gray_lite));
                this.pickupAddressView.setBackgroundColor(getColor(R.color.color_white));
            } else {
                this.destinationAddressView.setBackgroundColor(getResources().getColor(R.color.color_gray_lite));
                this.pickupAddressView.setBackgroundColor(getResources().getColor(R.color.color_white));
            }
            dragPin.setImageResource(R.drawable.destination_pin);

            if (settingsHelper.getPickupLatLng() != null) {
                currentLatLng = settingsHelper.getPickupLatLng();
            } else {
                currentLatLng = settingsHelper.getDropLatLng();
            }
            moveCamera(currentLatLng);
        } else {
            if (!destinationMode) {
                toggleMapView(false);
                pickupInput.requestFocus();
                return;
            }
            destinationMode = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.pickupAddressView.setBackgroundColor(getColor(R.color.color_gray_lite));
                this.destinationAddressView.setBackgroundColor(getColor(R.color.color_white));
            } else {
                this.pickupAddressView.setBackgroundColor(getResources().getColor(R.color.color_gray_lite));
                this.destinationAddressView.setBackgroundColor(getResources().getColor(R.color.color_white));
            }
            dragPin.setImageResource(R.drawable.user_pin);
            if (settingsHelper.getDropLatLng() != null) {
                currentLatLng = settingsHelper.getDropLatLng();
            } else {
                currentLatLng = settingsHelper.getCurrentLatLng();
            }
            moveCamera(currentLatLng);
        }
    }

    /**
     * Returns true for every event, so this listener consumes all touches on the frame. A move
     * sets mapTouching and a lift clears it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupDragListener() {
        dragFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        setMapTouching(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setMapTouching(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private static void setMapTouching(boolean mapTouching) {
        DestinationSelectionActivity.mapTouching = mapTouching;
    }

    /**
     * Stores the full address and its short title, but the summary view shows the full address,
     * unlike the destination side, which shows the title.
     */
    private void setPickupText(String addressText) {
        settingsHelper.setPickupAddress(addressText);
        settingsHelper.setPickupTitle(AppUtils.shortAddress(addressText));
        pickupAddressView.setText(settingsHelper.getPickupAddress());
        pickupInput.setFocusable(false);
        pickupInput.setFocusableInTouchMode(false);
        pickupInput.setText(addressText);
        pickupInput.setFocusable(true);
        pickupInput.setFocusableInTouchMode(true);
    }

    /**
     * When a location is known, bounds built from the current coordinates are set. The country
     * value is passed to setCountry3 whenever the adapter exists, even without a location.
     */
    private void updateAutocompleteBias(String country) {


        if (predictionAdapter != null) {
            if (currentLocation != null) {
                LatLng current = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                RectangularBounds bounds = RectangularBounds.newInstance(
                        (new LatLng(current.latitude, current.longitude)),
                        (new LatLng((current.latitude), (current.longitude))));
                predictionAdapter.setBounds(bounds);
            }
            predictionAdapter.setCountry3(country);
        }
    }

    /**
     * suppressFilter brackets the setText calls so the watchers do not search. An empty pickup
     * starts a reverse lookup of the stored current point. Home and Work show their address or the
     * "add" label, and onClick compares against that label to decide between opening the dialog
     * and applying the address.
     */
    private void refreshAddressViews() {
        suppressFilter = true;
        pickupInput.setText(settingsHelper.getPickupAddress());
        pickupAddressView.setText(settingsHelper.getPickupAddress());
        destinationAddressView.setText(settingsHelper.getDropTitle());
        destinationInput.setText(settingsHelper.getDropTitle());
        if (!TextUtils.isEmpty(settingsHelper.getDropTitle())) {
            clearDestButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(pickupInput.getText().toString())) {
            currentLocationPending = true;
            // The thread pool lets this lookup run alongside any map-drag lookups.
            new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settingsHelper.getCurrentLatLng());
        }
        if (!TextUtils.isEmpty(prefs.getHomeAddress())) {
            homeAddressView.setText(prefs.getHomeAddress());
            removeHomeButton.setVisibility(View.VISIBLE);
        } else {
            homeAddressView.setText(getString(R.string.text_add_home));
            removeHomeButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(prefs.getWorkAddress())) {
            workAddressView.setText(prefs.getWorkAddress());
            removeWorkButton.setVisibility(View.VISIBLE);
        } else {
            workAddressView.setText(getString(R.string.text_add_work));
            removeWorkButton.setVisibility(View.GONE);
        }
        suppressFilter = false;
    }

    /**
     * Returning true from the marker listener consumes every marker click, suppressing the map's
     * default handling. On camera idle without an active drag, the camera target is staged for the
     * current mode and a reverse lookup starts.
     */
    private void setupMapListeners() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean consumeMarker = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return this.consumeMarker;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!mapTouching) {
                    if (destinationMode) {
                        pendingDestinationLatLng = googleMap.getCameraPosition().target;
                        // Tasks share AsyncTask's thread pool, so lookups run concurrently and
                        // may finish out of order; whichever finishes last sets the staged text.
                        new DestinationReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingDestinationLatLng);
                    } else {
                        // Staged only; onConfirmClicked copies it into settingsHelper.
                        pendingPickupLatLng = googleMap.getCameraPosition().target;
                        AppLogger.log("pickUpLatLng", pendingPickupLatLng + "");
                        new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingPickupLatLng);
                    }
                }
                // Cleared after every idle event, so the next idle triggers a lookup unless a new
                // drag move sets it again.
                setMapTouching(false);
            }
        });
    }

    /**
     * SHOW_FORCED toggles the soft keyboard open regardless of how focus was gained.
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void saveCountry(String countryName) {
        AppLogger.log("COUNTRY", countryName);
        settingsHelper.setCountryName(countryName);
    }

    /**
     * Writes all three values to settingsHelper; null values are passed through unchanged.
     */
    private void saveLocationData(String cityName, String countryName, String stateName) {

        AppLogger.log("COUNTRY", countryName);
        AppLogger.log("cityName", "******updateCityData******" + cityName);
        settingsHelper.setCityName(cityName);
        settingsHelper.setCountryName(countryName);
        settingsHelper.setSubAdminArea(stateName);
    }

    /**
     * Showing the map picks its mode from focus. If the pickup is focused, destinationMode is
     * forced true first so toggleFocusMode(false) skips its early return and switches to pickup.
     * Otherwise toggleFocusMode(true) runs, which returns early when destinationMode is already
     * true. In every case the lines after it still hide the list and show the map.
     */
    private void toggleMapView(boolean showMap) {
        if (showMap) {
            hideKeyboard(destinationInput);
            hideKeyboard(pickupInput);
            if (pickupInput.hasFocus()) {
                destinationMode = true;
                toggleFocusMode(false);
            } else {
                toggleFocusMode(true);
            }
            mainLayout.setVisibility(View.GONE);
            dragFrame.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            dragFrame.setVisibility(View.GONE);
        }
    }

    /**
     * City falls back from locality to sub-admin area, then admin area, then country. For example,
     * a null locality, null sub-admin area and admin area "Ontario" give city "Ontario". State
     * falls back from sub-admin area to admin area.
     */
    private void onAddressResolved(Address address) {
        if (address != null) {
            AppLogger.log("VALID_ADDRESS", address.toString());
            this.stateName = address.getSubAdminArea();
            this.countryName = address.getCountryName();
            this.cityName = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea() != null ? address.getAdminArea() : countryName;

            if (stateName == null) {
                stateName = address.getAdminArea();
            }
            AppLogger.log("MapFragment", "countryName= " + this.countryName);
            AppLogger.log("MapFragment", "cityName= " + this.cityName);
            saveLocationData(this.cityName, this.countryName, this.stateName);
            // Writes the country again, after saveLocationData has already stored it.
            saveCountry(this.countryName);
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    /**
     * Toolbar back hides both keyboards before leaving through the faded back path.
     */
    @Override
    public void onNavigationClick() {
        hideKeyboard(destinationInput);
        hideKeyboard(pickupInput);
        onBackPressed();
    }

    @Override
    public void onResponse(String response, int requestType) {


        // An empty reply is dropped before dispatch, after hiding the progress shown for the
        // request.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }


        // Request codes 54, 76 and 75 match the geocode, fetch-favourites and delete-favourites
        // requests sent by this activity; their handlers remove the progress dialog.
        switch (requestType) {
            case 54:
                AppLogger.log("GEOCODE_API_FOR_DESTINATION", response);

                handleGeocodeResponse(response);

                break;
            case 76:
                AppLogger.log("GET_FAV_ADDRESS", response);

                handleFavAddressResponse(response);

                break;
            case 75:
                AppLogger.log("DELETE_FAV_ADDRESS", response);
                handleDeleteResponse(response);
                break;

        }
    }

    /**
     * Keeps the map reference, applies the raw style resource (keeping the default style if it is
     * missing), installs listeners, clears markers, and centres on the current position if it is
     * already known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        } catch (Resources.NotFoundException e) {
        }
        AppLogger.log("MapFragment", "GoogleMapReady");
        setupMapListeners();
        this.googleMap.clear();
        moveCameraToCurrent();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shows the base class's internet dialog while offline and dismisses it on reconnect.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        }else {
            showInternetDialog();
        }
    }

    /**
     * Requests the last known location. A non-null result attaches the text watchers once, sets
     * the autocomplete bias and centres the camera. A null result leaves the watchers unattached,
     * so typing does not filter.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.connect();
        locationHelper.getLastLocation(this, new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {

                currentLocation = location;
                if (currentLocation != null) {
                    if (!watchersAdded) {
                        setupPickupWatcher();
                        setupDestinationWatcher();
                        watchersAdded = true;
                    }
                    // The value from TripData's notes is passed as the country restriction for
                    // predictions.
                    updateAutocompleteBias(TripData.getInstance().getNotes());
                    moveCameraToCurrent();

                }
            }
        });
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * Applies the fade transition after the base back handling, for every exit that goes through
     * this method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    /**
     * Dispatches by view id. The clear buttons empty a field, whose watcher then clears
     * predictions, then focus it and hide the keyboard. Home and Work open the save dialog when
     * their view shows the "add" label, otherwise they apply the saved address.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClearPickUpTextMap:
                pickupInput.getText().clear();
                MyFontEdittextView currentEt = pickupInput;
                currentEt.requestFocus();
                hideKeyboard(currentEt);
                break;
            case R.id.ivClearTextDestMap:
                destinationInput.getText().clear();
                currentEt = destinationInput;
                currentEt.requestFocus();
                hideKeyboard(currentEt);
                break;
            case R.id.btnConfirmAddress:
                onConfirmClicked();
                break;
            case R.id.llHome:
                if (homeAddressView.getText().toString().equals(getString(R.string.text_add_home))) {
                    showFavDialog(true);
                } else {
                    useSavedAddress(true);
                }
                break;
            case R.id.llWork:
                if (workAddressView.getText().toString().equals(getString(R.string.text_add_work))) {
                    showFavDialog(false);
                } else {
                    useSavedAddress(false);
                }
                break;
            case R.id.llSetLocation:
                toggleMapView(true);
                break;
            case R.id.tvPickupAddress:
                toggleFocusMode(false);
                break;
            case R.id.tvDestinationAddress:
                toggleFocusMode(true);
                break;
            case R.id.tvRemoveHomeAdd:
                deleteFavAddress(true);
                break;
            case R.id.tvRemoveWorkAdd:
                deleteFavAddress(false);
                break;
        }
    }

    /**
     * The MapView is destroyed before the activity's own teardown.
     */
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

    /**
     * On every resume, the main layout slides up from 1000 pixels below over 600 ms and is not
     * held at the end position; the MapView is resumed too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                1000,               // fromYDelta
                0);               // toYDelta
        animate.setDuration(600);
        animate.setFillAfter(false);
        mainLayout.setAnimation(animate);
        mapView.onResume();
    }

    /**
     * The MapView saves its own state into the same bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        mapView.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Location helper connections follow the visible lifecycle: connected on start and
     * disconnected on stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        locationHelper.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.disconnect();
    }
}
