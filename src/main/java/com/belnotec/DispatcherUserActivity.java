/*
 * Lets the user choose a pickup and a destination by typing into two fields backed by place
 * predictions, by picking a saved favourite address, or by moving a map under a pin, and opens the
 * fare calculator once both ends have an address and coordinates. Chosen values go into the shared
 * TripHolder singleton held in addressStore, which onCreate seeds from settingsHelper. Replies
 * from HttpRequest come back through onResponse and are routed by request code. Reverse geocoding
 * of map positions runs in two AsyncTask subclasses whose onPostExecute writes to the views and
 * fields. Boolean flags carry state between these callbacks: isUpdatingAddress stops prediction
 * searches during programmatic text changes, isPickupSelected records which field a geocode reply
 * belongs to, and isDestinationMode records which end the map pin is setting.
 */
package com.belnotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FavAddressAdapter;
import app.adapter.PlaceAutocompleteBaseAdapter;
import app.dialogs.FavAddressDialog;
import app.model.BookingState;
import app.model.GeoPoint;
import app.model.TripData;
import app.model.TripHolder;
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
 * Acts as the location callback for locationHelper2 and the map-ready callback for mapView. Clicks
 * on every view registered in initViews arrive in onClick, and the request code passed to each
 * HttpRequest comes back in onResponse.
 */
public class DispatcherUserActivity extends BaseActivity implements LocationHelper.LocationCallback, OnMapReadyCallback {
    private LinearLayout mainLayout;
    private MyFontEdittextView pickupEditText;
    private MyFontEdittextView destinationEditText;
    private MyFontTextView pickupTextView;
    private MyFontTextView destinationTextView;
    private ImageView dragPinImage;
    private ImageView clearPickupImage;
    private ImageView clearDestinationImage;
    /**
     * Connected in onStart and disconnected in onStop; its onConnected callback supplies the
     * location fix this screen uses.
     */
    private LocationHelper locationHelper2;
    /**
     * Last known device location from onConnected. It stays null until a fix arrives, and
     * moveToCurrentLocation and updatePredictionSearch skip their location-dependent work while it
     * is null.
     */
    private Location currentLocation;
    /**
     * True while the map pin sets the destination, false while it sets the pickup; onCameraIdle
     * reads it to choose which reverse-geocode task to start.
     */
    private boolean isDestinationMode;
    /**
     * Destination coordinates from the map or from a geocode reply, held here until
     * onConfirmAddress copies them into addressStore.
     */
    private LatLng destinationLatLng;
    private LatLng pickupLatLng;
    private CameraPosition cameraPosition;
    private String countryName;
    private String cityName;
    private String subAdminArea;
    /**
     * Set when the pickup field is empty and a reverse geocode was started to fill it;
     * GeocodeLocationTask then writes the result straight into the pickup field instead of staging
     * it in pendingPickupText.
     */
    private boolean isPickupLoading;
    private RecyclerView predictionsRecycler;
    private RecyclerView favAddressRecycler;
    private LinearLayoutManager predictionLayoutManager;
    private PlaceAutocompleteBaseAdapter predictionAdapter;
    /**
     * Records which field the last typed text or chosen prediction belongs to. The text watchers
     * set it (true for pickup, false for destination), and onDestinationGeocodeResponse uses it to
     * decide which end receives the geocoded coordinates.
     */
    private boolean isPickupSelected;
    private FavAddressDialog saveAddressDialog;
    private LinearLayout setLocationLayout;
    private FrameLayout dragLocationFrame;
    private CustomEventMapView mapView;
    private MyFontButton confirmButton;
    private GoogleMap googleMap;
    /**
     * Raised around programmatic setText calls so the text watchers clear the prediction list
     * without starting a new filter search.
     */
    private boolean isUpdatingAddress;
    /**
     * Keeps the text watchers from being added twice when onConnected delivers another location
     * fix.
     */
    private boolean watchersAdded;
    private LinearLayout addAddressLayout;
    private ArrayList<GeoPoint> favAddressList = new ArrayList<>();
    private FavAddressAdapter favAddressAdapter;
    /**
     * List position, stored as text, of the favourite whose delete request is in flight;
     * handleDeleteFavResponse parses it back to an index.
     */
    private String pendingFavAddressId;
    /**
     * Shared TripHolder singleton holding pickup, dropoff and related values; onBackPressed resets
     * its pickup before this screen closes.
     */
    private TripHolder addressStore;
    /**
     * Destination text picked on the map, held until the user confirms; an empty string means
     * nothing is staged.
     */
    private String pendingDestinationText = "";
    /**
     * Pickup text picked on the map, held until the user confirms; an empty string means nothing
     * is staged.
     */
    private String pendingPickupText = "";
    /**
     * Only ever cleared, together with the adapter's own list; the rows shown come from
     * predictionAdapter.
     */
    ArrayList<AutocompletePrediction> predictions = new ArrayList<>();

    /**
     * Static, so every instance of this activity shares it. The touch listener raises it on move
     * and lowers it on release, and onCameraIdle lowers it after each idle event.
     */
    private static boolean isDragging;
    /**
     * Style argument required by AutocompletePrediction.getFullText; every caller immediately
     * calls toString, so the style spans are dropped.
     */
    private static final CharacterStyle normalStyleSpan = new StyleSpan(Typeface.NORMAL);

    /**
     * Posts the user id and session token to the favourite-address endpoint with request code 76,
     * which onResponse routes to parseFavAddresses; that method removes the progress dialog shown
     * here. If building the body throws, neither the dialog nor the request is started.
     */
    private void fetchFavAddresses() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            AppUtils.showProgressDialog(this, "", false, null);
            new HttpRequest(DispatcherUserActivity.this, "https://backend.example/get_fav_address", jsonObject, 76, DispatcherUserActivity.this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("DialogFavAddress", e);
        }

    }

    /**
     * Rebuilds favAddressList from the user_address array, where each entry holds lat_lng as
     * [latitude, longitude], address and _id. A reply with success false shows the error_code
     * toast. A missing array throws, is only logged and skips refreshAddressFields.
     */
    private void parseFavAddresses(String response) {
        AppUtils.removeProgressDialog();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                JSONArray locationsArray = jsonObject.getJSONArray("user_address");
                if (locationsArray != null && locationsArray.length() > 0) {
                    // Cleared only once a non-empty array has arrived, so a reply with no
                    // addresses keeps the earlier entries.
                    favAddressList.clear();
                    for (int i = 0; i < locationsArray.length(); ++i) {
                        JSONObject locationObject = locationsArray.getJSONObject(i);
                        GeoPoint geoPoint = new GeoPoint();
                        // For example, lat_lng [12.5, 77.6] gives latitude 12.5 and longitude
                        // 77.6.
                        geoPoint.setLatitude(locationObject.getJSONArray("lat_lng").getDouble(0));
                        geoPoint.setLongitude(locationObject.getJSONArray("lat_lng").getDouble(1));
                        geoPoint.setAddress(AppUtils.formatAddress(locationObject.getString("address")));
                        geoPoint.setId(AppUtils.formatAddress(locationObject.getString("_id")));
                        favAddressList.add(geoPoint);
                        favAddressAdapter.notifyDataSetChanged();
                    }
                }

                // Runs after every successful reply, even an empty one: it re-shows the stored
                // pickup and starts a lookup if the pickup field is empty.
                refreshAddressFields();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }

    }

    /**
     * Handles request code 54, the forward geocode started from a chosen prediction. The
     * coordinates go to the pickup when isPickupSelected is true, otherwise to the destination,
     * and the fare calculator opens once the other end has both text and coordinates. A null parse
     * result does nothing beyond removing the progress dialog.
     */
    private void onDestinationGeocodeResponse(String response) {
        AppUtils.removeProgressDialog();
        HashMap parsedData = responseParser.parseGeocodeAddress(response);
        if (parsedData != null) {
            // parseGeocodeAddress returns lat and lng as map values; each is turned into a string
            // and parsed as a double.
            LatLng latLng = new LatLng(Double.parseDouble(parsedData.get("lat").toString()), Double.parseDouble(parsedData.get("lng").toString()));
            AppLogger.log("AUTO_DESTINATION", latLng + "");

            if (isPickupSelected) {
                AppLogger.log("pickUpLatLng", "****getGeocodeDestinationResponse***" + latLng);
                pickupLatLng = latLng;
                addressStore.setPickupLatLng(latLng);
                AppLogger.log("acDestinationAddress", "**************" + destinationEditText.getText().toString().trim());
                // The pickup branch shows no message when the destination is still missing; the
                // user simply stays on this screen.
                if (!TextUtils.isEmpty(destinationEditText.getText().toString().trim()) && addressStore.getDropoffLatLng() != null) {
                    openFareCalculator();
                }
            } else {
                destinationLatLng = latLng;
                addressStore.setDropoffLatLng(latLng);
                // Also staged as pending text, so a later onConfirmAddress writes it again through
                // setDestinationAddress.
                pendingDestinationText = destinationEditText.getText().toString();
                if (!TextUtils.isEmpty(pickupEditText.getText().toString().trim()) && addressStore.getPickupLatLng() != null) {
                    openFareCalculator();
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_select_pic_up_add), this);
                }
            }
        }

    }

    /**
     * Starts a forward geocode with the Google Geocoding API. The address is concatenated into the
     * query unchanged, so the caller passes it already encoded (setupPredictionList uses
     * AppUtils.encodeAddress). The GET reply comes back under request code 54.
     */
    private void requestGeocode(String address) {
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + address + "&key=" + prefs.getGoogleApiKey();
        AppUtils.showProgressDialog(this, "", false, null);
        new HttpRequest(DispatcherUserActivity.this, url, null, 54, DispatcherUserActivity.this, "GET");
    }

    /**
     * Handles request code 75. On success it removes the row at the position saved by
     * deleteFavAddress, notifies the adapter of that one removal and refreshes the address fields;
     * on failure it shows the error_code toast and keeps the list.
     */
    private void handleDeleteFavResponse(String response) {
        AppUtils.removeProgressDialog();

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // pendingFavAddressId holds the position as text; for example "3" removes the
                // fourth row.
                favAddressList.remove(Integer.parseInt(pendingFavAddressId));
                favAddressAdapter.notifyItemRemoved(Integer.parseInt(pendingFavAddressId));
                refreshAddressFields();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }

    }

    /**
     * Hides both keyboards and empties the prediction list before launching the fare calculator
     * with request code 1004, the code onActivityResult checks to decide whether to close this
     * screen too.
     */
    private void openFareCalculator() {
        this.hideKeyboard(this.destinationEditText);
        this.hideKeyboard(this.pickupEditText);
        this.predictionAdapter.clearPredictions();
        this.predictions.clear();
        this.predictionAdapter.notifyDataSetChanged();
        Intent i = new Intent(this, DispatcherFareCalculateActivity.class);
        startActivityForResult(i, 1004);
    }

    /**
     * Runs from the confirm button in the map picker. It commits any staged pickup and destination
     * text with their map coordinates into addressStore and clears the staging strings, then opens
     * the fare calculator when both ends have text and coordinates. The picker is hidden in every
     * case.
     */
    private void onConfirmAddress() {
        if (!TextUtils.isEmpty(pendingPickupText)) {
            setPickupAddress(pendingPickupText);
            addressStore.setPickupLatLng(pickupLatLng);
            AppLogger.log("pickUpLatLng", "****goWithConfirmAddress***" + pickupLatLng);
            // cityName, countryName and subAdminArea come from the last handleAddress call, which
            // only GeocodeLocationTask makes, so they describe the latest pickup lookup.
            updateCityData(cityName, countryName, subAdminArea);
            pendingPickupText = "";
        }

        if (!TextUtils.isEmpty(pendingDestinationText)) {
            setDestinationAddress(pendingDestinationText);
            addressStore.setDropoffLatLng(destinationLatLng);
            pendingDestinationText = "";
        }

        if (!TextUtils.isEmpty(addressStore.getPickupAddress()) && !TextUtils.isEmpty(addressStore.getDropoffAddress()) && addressStore.getPickupLatLng() != null && addressStore.getDropoffLatLng() != null) {
            openFareCalculator();
        } else if (TextUtils.isEmpty(addressStore.getPickupAddress()) && addressStore.getPickupLatLng() == null) {
            AppUtils.showToast(getResources().getString(R.string.msg_plz_select_pic_up_add), this);
        }

        showMapPicker(false);
    }

    /**
     * Hides the soft keyboard for the window that the given view is attached to.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Creates the prediction adapter with an onPlaceSelected override that fills the field the
     * user was typing in, starts a forward geocode of the chosen text, clears the list and starts
     * a new autocomplete session. It has to run before anything uses predictionAdapter; the text
     * watchers that call its filter are only added later, in onConnected.
     */
    private void setupPredictionList() {
        predictionLayoutManager = new LinearLayoutManager(this);
        predictionsRecycler.setLayoutManager(predictionLayoutManager);
        predictionsRecycler.setNestedScrollingEnabled(true);
        predictionAdapter = new PlaceAutocompleteBaseAdapter(this) {
            @Override
            public void onPlaceSelected(int i) {
                if (predictionAdapter.getPredictions() != null && predictionAdapter.getPredictions().size() > 0) {
                    ArrayList<AutocompletePrediction> predictionList = new ArrayList<>();
                    predictionList = predictionAdapter.getPredictions();
                    // Positions outside the current list are ignored.
                    if (i < predictionList.size()) {
                        AutocompletePrediction prediction = predictionList.get(i);
                        hideKeyboard(pickupEditText);
                        hideKeyboard(destinationEditText);
                        // Raised while setText runs, so the watcher that fires clears the
                        // predictions without searching again for the chosen text.
                        isUpdatingAddress = true;
                        // isPickupSelected was set by the watcher of the field last typed in, so
                        // it picks which field receives the prediction.
                        if (!isPickupSelected) {
                            destinationEditText.setText(prediction.getFullText(DispatcherUserActivity.normalStyleSpan).toString());
                            isPickupSelected = false;
                            setDestinationAddress(destinationEditText.getText().toString());
                        } else {
                            pickupEditText.setText(prediction.getFullText(DispatcherUserActivity.normalStyleSpan).toString());
                            isPickupSelected = true;
                            setPickupAddress(pickupEditText.getText().toString());
                        }
                        isUpdatingAddress = false;

                        AppLogger.log("Address", "******initAddressPrediction******" + AppUtils.encodeAddress(prediction.getFullText(DispatcherUserActivity.normalStyleSpan).toString()));
                        // The reply, request code 54, reaches onDestinationGeocodeResponse, which
                        // reads isPickupSelected again to store the coordinates on the same end.
                        requestGeocode(AppUtils.encodeAddress(prediction.getFullText(DispatcherUserActivity.normalStyleSpan).toString()));
                        predictionList.clear();
                        predictionAdapter.notifyDataSetChanged();
                        predictionAdapter.clearPredictions();

                        // A fresh session token after each selection makes the next search start a
                        // new autocomplete session.
                        BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());

                        Log.d("size", predictionAdapter.getPredictions().size() + "htyut");
                        Log.d("size", predictionAdapter.getPredictions().size() + "htyut");
                        Log.d("size", predictionAdapter.getPredictions().size() + "htyut");
                    }
                }

            }
        };
        predictionsRecycler.setAdapter(predictionAdapter);
    }

    /**
     * Shows the clear icon while the destination has text. After every change it empties the
     * predictions, marks the destination as the active field and filters on the new text unless
     * isUpdatingAddress is set. It fires for setText calls too, including the one in
     * setDestinationAddress.
     */
    private void setupDestinationWatcher() {
        destinationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() != 0) {
                    clearDestinationImage.setVisibility(View.VISIBLE);
                } else {
                    clearDestinationImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                predictionAdapter.clearPredictions();
                predictions.clear();
                predictionAdapter.notifyDataSetChanged();
                // Set before the isUpdatingAddress check, so programmatic edits also make the
                // destination the active field.
                isPickupSelected = false;
                if (!isUpdatingAddress) {
                    predictionAdapter.getFilter().filter(editable);
                }

            }
        });
    }

    /**
     * Mirror of the destination watcher for the pickup field; it marks the pickup as the active
     * field by setting isPickupSelected to true.
     */
    private void setupPickupWatcher() {
        pickupEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() != 0) {
                    clearPickupImage.setVisibility(View.VISIBLE);
                } else {
                    clearPickupImage.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                predictionAdapter.clearPredictions();
                predictions.clear();
                predictionAdapter.notifyDataSetChanged();
                isPickupSelected = true;
                if (!isUpdatingAddress) {
                    predictionAdapter.getFilter().filter(editable);
                }

            }
        });
    }

    /**
     * Binds the views and registers this activity as click listener for the confirm button, both
     * clear icons, the add-address row, the set-location row and both address labels; onClick
     * dispatches them by id. favAddressList is handed to the favourite adapter, and the rest of
     * the class changes that list and then calls a notify method.
     */
    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.llMain);
        addAddressLayout = (LinearLayout) findViewById(R.id.llAddAddress);
        addAddressLayout.setOnClickListener(this);
        favAddressRecycler = (RecyclerView) findViewById(R.id.rcvFavAddress);
        LinearLayoutManager favAddressManager = new LinearLayoutManager(this);
        favAddressManager.setOrientation(RecyclerView.VERTICAL);
        favAddressRecycler.setLayoutManager(favAddressManager);
        favAddressRecycler.setNestedScrollingEnabled(true);
        favAddressAdapter = new FavAddressAdapter(this, favAddressList);
        favAddressRecycler.setAdapter(favAddressAdapter);
        mapView = (CustomEventMapView) findViewById(R.id.destinationMapView);
        pickupTextView = (MyFontTextView) findViewById(R.id.tvPickupAddress);
        destinationTextView = (MyFontTextView) findViewById(R.id.tvDestinationAddress);
        destinationEditText = (MyFontEdittextView) findViewById(R.id.acDestinationLocation);
        // Only the destination field is given this asset font here.
        Typeface customTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Metropolis-SemiBold.otf");
        destinationEditText.setTypeface(customTypeface);
        pickupEditText = (MyFontEdittextView) findViewById(R.id.acPickupLocation);
        clearPickupImage = (ImageView) findViewById(R.id.ivClearPickUpTextMap);
        clearDestinationImage = (ImageView) findViewById(R.id.ivClearTextDestMap);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmAddress);
        clearPickupImage.setOnClickListener(this);
        clearDestinationImage.setOnClickListener(this);
        predictionsRecycler = (RecyclerView) findViewById(R.id.rcvAddressPrediction);
        // setupPredictionList later sets another layout manager on this recycler.
        predictionsRecycler.setLayoutManager(new LinearLayoutManager(this));
        dragLocationFrame = (FrameLayout) findViewById(R.id.frameDragLocation);
        dragPinImage = (ImageView) findViewById(R.id.ivDragPin);
        setLocationLayout = (LinearLayout) findViewById(R.id.llSetLocation);
        setLocationLayout.setOnClickListener(this);
        pickupTextView.setOnClickListener(this);
        destinationTextView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Jumps without animation to the point at zoom 17; a null centre leaves the camera where it
     * is. It needs googleMap, which onMapReady sets.
     */
    private void moveCamera(LatLng center) {
        if (center != null) {
            cameraPosition = new CameraPosition.Builder().target(center).zoom(17.0F).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Uses the same zoom as moveCamera and does nothing until both a location fix and the map
     * exist. onMapReady and onConnected both call it, so whichever of the two finishes last
     * performs the move.
     */
    private void moveToCurrentLocation() {
        if (currentLocation != null && googleMap != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17.0F).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Opens the add-favourite dialog; an address saved in it is appended to favAddressList and the
     * dialog dismisses itself.
     */
    private void showSaveAddressDialog() {
        hideKeyboard(destinationEditText);
        hideKeyboard(pickupEditText);
        // A new dialog is built only when none exists or the last one is no longer showing, so a
        // second tap while it is open does nothing.
        if (saveAddressDialog == null || !saveAddressDialog.isShowing()) {
            saveAddressDialog = new FavAddressDialog(this) {
                @Override
                public void onAddressSaved(String address, LatLng latLng, String id) {
                    GeoPoint geoPoint = new GeoPoint();
                    geoPoint.setAddress(address);
                    geoPoint.setLatitude(latLng.latitude);
                    geoPoint.setLongitude(latLng.longitude);
                    geoPoint.setId(id);
                    favAddressList.add(geoPoint);
                    favAddressAdapter.notifyDataSetChanged();
                    dismiss();
                }
            };
            saveAddressDialog.show();
        }

    }

    /**
     * Stores the full text as the dropoff address and its AppUtils.formatAddress form as the
     * dropoff name, shows the name on the label and the full text in the edit field. The setText
     * fires the destination watcher, so callers that want no new prediction search raise
     * isUpdatingAddress first.
     */
    private void setDestinationAddress(String addressWithCode) {
        addressStore.setDropoffAddress(addressWithCode);
        addressStore.setDropoffName(AppUtils.formatAddress(addressWithCode));
        destinationTextView.setText(addressStore.getDropoffName());
        destinationEditText.setFocusable(false);
        destinationEditText.setFocusableInTouchMode(false);
        destinationEditText.setText(addressWithCode);
        destinationEditText.setFocusable(true);
        destinationEditText.setFocusableInTouchMode(true);
    }

    /**
     * Switches the map pin between destination and pickup. Choosing the mode that is already
     * active hides the picker and focuses the matching field instead. Otherwise it highlights the
     * chosen label, swaps the pin image and centres the camera on that end's stored coordinates,
     * with the fallbacks below.
     */
    private void setMapSelection(boolean forDestination) {
        LatLng center = null;
        if (forDestination) {
            if (isDestinationMode) {
                showMapPicker(false);
                destinationEditText.requestFocus();
                return;
            }

            isDestinationMode = true;
            // Context.getColor(int) exists from API 23; older versions use the Resources call.
            if (Build.VERSION.SDK_INT >= 23) {
                destinationTextView.setBackgroundColor(this.getColor(R.color.color_gray_lite));
                pickupTextView.setBackgroundColor(this.getColor(R.color.color_white));
            } else {
                destinationTextView.setBackgroundColor(this.getResources().getColor(R.color.color_gray_lite));
                pickupTextView.setBackgroundColor(this.getResources().getColor(R.color.color_white));
            }

            dragPinImage.setImageResource(R.drawable.destination_pin);
            if (addressStore.getDropoffLatLng() != null) {
                center = addressStore.getDropoffLatLng();
            } else {
                // With neither dropoff nor pickup coordinates the camera stays put, although the
                // mode, the label colours and the pin have already switched.
                if (addressStore.getPickupLatLng() == null) {
                    return;
                }

                center = addressStore.getPickupLatLng();
            }
        } else {
            if (!isDestinationMode) {
                showMapPicker(false);
                pickupEditText.requestFocus();
                return;
            }

            isDestinationMode = false;
            if (Build.VERSION.SDK_INT >= 23) {
                pickupTextView.setBackgroundColor(this.getColor(R.color.color_gray_lite));
                destinationTextView.setBackgroundColor(this.getColor(R.color.color_white));
            } else {
                pickupTextView.setBackgroundColor(this.getResources().getColor(R.color.color_gray_lite));
                destinationTextView.setBackgroundColor(this.getResources().getColor(R.color.color_white));
            }

            dragPinImage.setImageResource(R.drawable.user_pin);
            if (addressStore.getPickupLatLng() != null) {
                center = addressStore.getPickupLatLng();
            } else {
                // Falls back to the stop coordinates, which onCreate seeds from
                // settingsHelper.getCurrentLatLng; if those are null as well, moveCamera does
                // nothing.
                center = addressStore.getStopLatLng();
            }
        }

        this.moveCamera(center);
    }

    private static void setDragging(boolean dragging) {
        isDragging = dragging;
    }

    /**
     * Pickup counterpart of setDestinationAddress; its setText fires the pickup watcher, which
     * marks the pickup as the active field.
     */
    private void setPickupAddress(String addressWithCode) {
        addressStore.setPickupAddress(addressWithCode);
        addressStore.setPickupName(AppUtils.formatAddress(addressWithCode));
        pickupTextView.setText(addressStore.getPickupName());
        pickupEditText.setFocusable(false);
        pickupEditText.setFocusableInTouchMode(false);
        pickupEditText.setText(addressWithCode);
        pickupEditText.setFocusable(true);
        pickupEditText.setFocusableInTouchMode(true);
    }

    /**
     * Narrows prediction searches to a country code and, once a location fix exists, to bounds at
     * the device position. Does nothing before setupPredictionList has built the adapter.
     */
    private void updatePredictionSearch(String countryCode) {
        if (predictionAdapter != null) {
            if (currentLocation != null) {
                LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // Both corners are the same point, so the rectangle has zero size around the
                // current position.
                RectangularBounds bounds = RectangularBounds.newInstance(center, center);
                predictionAdapter.setBounds(bounds);
            }

            // Callers pass the note kept in addressStore or in TripData; GeocodeLocationTask sets
            // the TripData note to the geocoded country code before passing it here.
            predictionAdapter.setCountry3(countryCode);
        }

    }

    /**
     * Re-shows the stored pickup name in the pickup field and label with watcher searches
     * suppressed, and shows the destination clear icon when a dropoff name exists. If the pickup
     * field ends up empty, it starts a reverse geocode of the stop coordinates whose result fills
     * the pickup field directly.
     */
    private void refreshAddressFields() {
        isUpdatingAddress = true;
        pickupEditText.setText(addressStore.getPickupName());
        pickupTextView.setText(addressStore.getPickupName());
        if (!TextUtils.isEmpty(addressStore.getDropoffName())) {
            clearDestinationImage.setVisibility(View.VISIBLE);
        }

        // The task finishes after isUpdatingAddress has been lowered, so its setText does start a
        // watcher search once the watchers exist.
        if (TextUtils.isEmpty(pickupEditText.getText().toString())) {
            isPickupLoading = true;
            (new GeocodeLocationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{addressStore.getStopLatLng()});
        }

        isUpdatingAddress = false;
    }

    /**
     * Enables the my-location button, hides the map toolbar, selects the normal map type and wires
     * the camera-idle listener that turns a settled map position into an address. onMapReady calls
     * it once the map exists.
     */
    private void setupMapListeners() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(1);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes marker taps, so the map's default reaction of centring on
            // the marker and opening its info window does not run.
            boolean consumeClick = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consumeClick;
            }
        });

        // Fires each time the camera stops. The lookup is skipped while isDragging is true, and
        // the flag is then cleared, so the next idle event runs the lookup.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // In destination mode the target is staged through AddressFromLatLngTask into
                // pendingDestinationText; in pickup mode GeocodeLocationTask stages it in
                // pendingPickupText, or fills the field when isPickupLoading is set.
                if (!isDragging) {
                    if (isDestinationMode) {
                        destinationLatLng = googleMap.getCameraPosition().target;
                        (new AddressFromLatLngTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{destinationLatLng});
                    } else {
                        pickupLatLng = googleMap.getCameraPosition().target;
                        AppLogger.log("pickUpLatLng", pickupLatLng + "");
                        (new GeocodeLocationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{pickupLatLng});
                    }
                }

                setDragging(false);
            }
        });
    }

    /**
     * Stores the country under the vehicle-type setter, the same setter updateCityData has just
     * written.
     */
    private void updateCountry(String countryCode) {
        AppLogger.log("COUNTRY", countryCode);
        addressStore.setVehicleType(countryCode);
    }

    /**
     * Writes the city as the stop name, the country as the vehicle type and the state or district
     * as the payment method of addressStore.
     */
    private void updateCityData(String city, String countryCode, String stateOrDistrict) {
        AppLogger.log("COUNTRY", countryCode);
        AppLogger.log("cityName", "******updateCityData******" + city);
        addressStore.setStopName(city);
        addressStore.setVehicleType(countryCode);
        addressStore.setPaymentMethod(stateOrDistrict);
    }

    /**
     * Swaps between the main form and the drag-to-pick map frame. When showing, the field that has
     * focus chooses the mode; the visibility change runs after setMapSelection, so the picker ends
     * up visible even when setMapSelection took its early path and hid it.
     */
    private void showMapPicker(boolean visible) {
        if (visible) {
            hideKeyboard(destinationEditText);
            hideKeyboard(pickupEditText);
            if (pickupEditText.hasFocus()) {
                // Forcing destination mode first makes setMapSelection(false) see a mode change
                // and switch to pickup instead of taking its already-in-this-mode exit.
                isDestinationMode = true;
                setMapSelection(false);
            } else {
                setMapSelection(true);
            }

            mainLayout.setVisibility(View.GONE);
            dragLocationFrame.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            dragLocationFrame.setVisibility(View.GONE);
        }

    }

    /**
     * Takes region names from a pickup reverse-geocode result and stores them through
     * updateCityData and updateCountry; a null address changes nothing.
     */
    private void handleAddress(Address address) {
        if (address != null) {
            AppLogger.log("VALID_ADDRESS", address.toString());
            subAdminArea = address.getSubAdminArea();
            countryName = address.getCountryName();
            // The city falls back from locality to sub-admin area, then admin area, then country;
            // for example, with no locality and a sub-admin area "X" the city is "X".
            cityName = address.getLocality() != null ? address.getLocality() : (address.getSubAdminArea() != null ? address.getSubAdminArea() : (address.getAdminArea() != null ? address.getAdminArea() : countryName));
            // The sub-admin area itself falls back to the admin area, after the city has already
            // been chosen.
            if (subAdminArea == null) {
                subAdminArea = address.getAdminArea();
            }

            AppLogger.log("MapFragment", "countryName= " + countryName);
            AppLogger.log("MapFragment", "cityName= " + cityName);
            updateCityData(cityName, countryName, subAdminArea);
            updateCountry(countryName);
        }

    }

    /**
     * Toolbar navigation acts like the back key, after hiding the keyboard, so it also resets the
     * pickup in onBackPressed.
     */
    @Override
    public void onNavigationClick() {
        hideKeyboard(destinationEditText);
        hideKeyboard(pickupEditText);
        onBackPressed();

    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupTouchListener() {
        // Tracks whether the user is dragging, so camera updates are skipped mid-drag
        dragLocationFrame.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            switch (action) {
                // Action 1 is MotionEvent.ACTION_UP and 2 is ACTION_MOVE; other actions, such as
                // the first down event, leave the flag as it is.
                case 1:
                    setDragging(false);
                    break;
                case 2:
                    setDragging(true);
            }

            // Returning true consumes every touch event delivered to the frame.
            return true;
        });
    }

    /**
     * Stores the given text and coordinates on the destination when that field has focus,
     * otherwise on the pickup, and opens the fare calculator once both fields hold text. Unlike
     * onDestinationGeocodeResponse it checks only the field texts, not the stored coordinates.
     */
    public void onPlaceSelected(String text, LatLng latLng) {
        if (destinationEditText.hasFocus()) {
            addressStore.setDropoffLatLng(latLng);
            isPickupSelected = false;
            setDestinationAddress(text);
        } else {
            addressStore.setPickupLatLng(latLng);
            isPickupSelected = true;
            setPickupAddress(text);
        }

        if (!destinationEditText.getText().toString().isEmpty() && !pickupEditText.getText().toString().isEmpty()) {
            openFareCalculator();
        }

    }

    /**
     * Sends a delete request for the favourite with the given id under request code 75 and
     * remembers the list position for handleDeleteFavResponse, which removes that row on success.
     */
    public void deleteFavAddress(int position, String id) {
        synchronized (id) {
            pendingFavAddressId = position + "";
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.accumulate("user_id", prefs.getUserId());
                jsonObject.accumulate("token", prefs.getSessionToken());
                jsonObject.accumulate("fav_address_id", id);
                AppUtils.showProgressDialog(this, "", false, null);
                new HttpRequest(DispatcherUserActivity.this, "https://backend.example/delete_fav_address", jsonObject, 75, DispatcherUserActivity.this, "POST");
            } catch (JSONException e) {
                AppLogger.logException("DialogFavAddress", e);
            }
        }
    }

    /**
     * Location updates are started in onConnected but ignored here; currentLocation comes only
     * from the last-location query.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Shows the GPS dialog while location is switched off and dismisses it once it is back on.
     */
    @Override
    public void onLocationStateChanged(boolean isEnabled) {
        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }

    }

    @Override
    public void onConnectionSuspended(int statusCode) {
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    /**
     * Routes HttpRequest replies by the code given when the request was made: 54 for the geocode,
     * 75 for deleting a favourite, 76 for the favourite list. Empty replies and unknown codes are
     * ignored.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                case 54:
                    AppLogger.log("GEOCODE_API_FOR_DESTINATION", response);
                    this.onDestinationGeocodeResponse(response);
                    break;
                case 75:
                    AppLogger.log("DELETE_FAV_ADDRESS", response);
                    this.handleDeleteFavResponse(response);
                    break;
                case 76:
                    AppLogger.log("GET_FAV_ADDRESS", response);
                    this.parseFavAddresses(response);
                    break;
                default:
                    return;
            }

        }

    }

    /**
     * Stores the map, applies the raw map_style resource when it exists, wires the camera
     * listeners, removes any markers or shapes and moves to the device location if a fix is
     * already known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        } catch (Resources.NotFoundException e) {
            // keep the default map style
        }

        AppLogger.log("MapFragment", "GoogleMapReady");
        setupMapListeners();
        this.googleMap.clear();
        moveToCurrentLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }

    }

    /**
     * Starts location updates and asks for the last known location. The first non-null fix adds
     * both text watchers, so typing before a fix never starts prediction searches; each fix then
     * narrows predictions and centres the map.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationHelper2.startLocationUpdates();
        locationHelper2.getLastLocation(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                currentLocation = location;
                if (currentLocation != null) {
                    if (!watchersAdded) {
                        setupPickupWatcher();
                        setupDestinationWatcher();
                        watchersAdded = true;
                    }
                    updatePredictionSearch(addressStore.getNote());
                    moveToCurrentLocation();
                }

            }
        });
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * When the fare calculator started with 1004 returns result code 1, that result is passed up
     * and this screen closes as well; any other result leaves the user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004 && resultCode == 1) {
            setResult(1);
            finish();
        }

    }

    /**
     * After the default back handling, resets the pickup in the shared addressStore to the values
     * held under getCouponCode and getHomeLatLng, replacing any pickup set on this screen. The
     * transition uses the fade animations.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        addressStore.setPickupAddress(addressStore.getCouponCode());
        addressStore.setPickupName(AppUtils.formatAddress(addressStore.getCouponCode()));
        addressStore.setPickupLatLng(addressStore.getHomeLatLng());
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    /**
     * Dispatches clicks for the views registered in initViews. Clearing a field empties its text,
     * which fires its watcher and makes that field the active one, then focuses it and hides the
     * keyboard.
     */
    @Override
    public void onClick(View view) {
        MyFontEdittextView clearedEditText;
        switch (view.getId()) {
            case R.id.btnConfirmAddress:
                onConfirmAddress();
                break;
            case R.id.ivClearPickUpTextMap:
                pickupEditText.getText().clear();
                pickupEditText.requestFocus();
                clearedEditText = pickupEditText;
                hideKeyboard(clearedEditText);
                break;
            case R.id.ivClearTextDestMap:
                destinationEditText.getText().clear();
                destinationEditText.requestFocus();
                clearedEditText = destinationEditText;
                hideKeyboard(clearedEditText);
                break;
            case R.id.llAddAddress:
                showSaveAddressDialog();
                break;
            case R.id.llSetLocation:
                showMapPicker(true);
                break;
            case R.id.tvDestinationAddress:
                setMapSelection(true);
                break;
            case R.id.tvPickupAddress:
                setMapSelection(false);
                break;
        }

    }

    /**
     * Order matters here: addressStore is seeded from settingsHelper before refreshAddressFields
     * reads it, views are bound before the map and touch listener use them, and
     * setupPredictionList runs before the adapter calls at the end. refreshAddressFields can run
     * before the adapter exists because the watchers that use it are only added in onConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatcher_user);
        initToolbar();
        locationHelper2 = new LocationHelper(this);
        locationHelper2.setLocationCallback(this);
        // TripHolder comes from getInstance, so the values written below replace whatever was
        // stored there before.
        addressStore = TripHolder.getInstance();
        addressStore.setNote(settingsHelper.getNotes());
        addressStore.setStopName(settingsHelper.getCityName());
        addressStore.setPickupLatLng(settingsHelper.getPickupLatLng());
        addressStore.setPickupAddress(settingsHelper.getPickupAddress());
        addressStore.setStopLatLng(settingsHelper.getCurrentLatLng());
        addressStore.setDropoffAddress(settingsHelper.getDropAddress());
        addressStore.setDropoffLatLng(settingsHelper.getDropLatLng());
        addressStore.setDropoffName(settingsHelper.getDropTitle());
        addressStore.setPickupName(settingsHelper.getPickupTitle());
        addressStore.setVehicleType(settingsHelper.getCountryName());
        addressStore.setPaymentMethod(settingsHelper.getSubAdminArea());
        initViews();
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, so googleMap stays null until then.
        mapView.getMapAsync(this);
        setupTouchListener();
        refreshAddressFields();
        setupPredictionList();
        fetchFavAddresses();
        // Starts with an empty prediction list, both here and in the adapter.
        predictions.clear();
        predictionAdapter.notifyDataSetChanged();
        predictionAdapter.clearPredictions();
        // Restricts predictions to the stored note value; bounds are added once onConnected has a
        // location.
        updatePredictionSearch(addressStore.getNote());
    }

    /**
     * MapView needs the activity lifecycle forwarded to it; onDestroy, onPause, onResume and
     * onSaveInstanceState each pass their call on.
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
     * Slides the main form up from 1000 pixels below its place over 600 ms, resumes the map and
     * drops leftover predictions. As in refreshAddressFields, it starts a pickup reverse geocode
     * of the stop coordinates if the pickup field is empty.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 1000.0F, 0.0F);
        animation.setDuration(600L);
        animation.setFillAfter(false);
        mainLayout.setAnimation(animation);
        mapView.onResume();
        if (predictionAdapter.getItemCount() > 0) {
            predictionAdapter.clearPredictions();
        }

        if (TextUtils.isEmpty(pickupEditText.getText().toString())) {
            isPickupLoading = true;
            (new GeocodeLocationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{addressStore.getStopLatLng()});
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Connects the location helper while the activity is visible; onStop disconnects it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        locationHelper2.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper2.disconnect();
    }

    /**
     * Reverse-geocodes one point for the pickup. Lookups run on separate threads, so several
     * lookups can run at once and finish in any order.
     */
    @SuppressLint("StaticFieldLeak")
    private class GeocodeLocationTask extends AsyncTask<LatLng, Integer, Address> {

        /**
         * Looks up at most one address for the point with the platform Geocoder in the US locale.
         * Any exception from the lookup, including the one raised for a null point, is logged and
         * yields null.
         */
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(DispatcherUserActivity.this.getBaseContext(), Locale.US);
            LatLng latLng = latLngs[0];

            try {
                List<Address> list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (list != null && !list.isEmpty() && list.size() > 0) {
                    return list.get(0);
                }
            } catch (Exception e) {
                AppLogger.logException("MapFragment", e);
            }

            return null;
        }

        /**
         * Runs on the main thread. It builds one text from the address lines, records the country
         * code as the TripData note and narrows predictions to it, then fills the pickup directly
         * or stages the text, and finally stores the region names. A null address changes nothing.
         */
        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                String lastLine;
                int maxLineIndex;
                int lineIndex;

                if (address.getMaxAddressLineIndex() > 0) {
                    maxLineIndex = address.getMaxAddressLineIndex();

                    for (lineIndex = 0; lineIndex < maxLineIndex; ++lineIndex) {
                        builder.append(address.getAddressLine(lineIndex));
                        builder.append(",");
                        builder.append("\n");
                    }

                    lastLine = address.getCountryName();
                } else {
                    lastLine = address.getAddressLine(0);
                }

                builder.append(lastLine);
                TripData.getInstance().setNotes(address.getCountryCode());
                updatePredictionSearch(TripData.getInstance().getNotes());

                String fullAddress = builder.toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                if (!TextUtils.isEmpty(fullAddress)) {
                    // isPickupLoading means the pickup field was empty, so the result goes
                    // straight into it and into addressStore; setPickupAddress then replaces the
                    // formatted field text with the full text. Otherwise the text waits in
                    // pendingPickupText and only the label shows it until onConfirmAddress.
                    if (isPickupLoading) {
                        pickupEditText.setText(AppUtils.formatAddress(fullAddress));
                        setPickupAddress(fullAddress);
                        isPickupLoading = false;
                    } else {
                        pendingPickupText = fullAddress;
                        pickupTextView.setText(pendingPickupText);
                    }

                    // handleAddress runs only when the cleaned text is non-empty.
                    handleAddress(address);
                }
            }

        }
    }

    /**
     * Destination counterpart of GeocodeLocationTask, started from onCameraIdle in destination
     * mode. Its lookup catches only IOException, and its result is only staged in
     * pendingDestinationText and the destination label, never written to the edit field or to
     * addressStore; onConfirmAddress commits it.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddressFromLatLngTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(DispatcherUserActivity.this.getBaseContext(), Locale.US);
            LatLng latLng = latLngs[0];

            try {
                List<Address> list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (list != null && list.size() > 0) {
                    return list.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                String lastLine;
                int maxLineIndex;
                int lineIndex;
                // Joins the lines the same way as GeocodeLocationTask: lines before the last
                // index, each followed by a comma and newline, then the country.
                if (address.getMaxAddressLineIndex() > 0) {
                    maxLineIndex = address.getMaxAddressLineIndex();

                    for (lineIndex = 0; lineIndex < maxLineIndex; ++lineIndex) {
                        builder.append(address.getAddressLine(lineIndex));
                        builder.append(",");
                        builder.append("\n");
                    }

                    lastLine = address.getCountryName();
                } else {
                    lastLine = address.getAddressLine(0);
                }

                builder.append(lastLine);
                String fullAddress = builder.toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                if (!TextUtils.isEmpty(fullAddress)) {
                    pendingDestinationText = fullAddress;
                    destinationTextView.setText(fullAddress);
                } else {
                    // A cleaned text that is empty clears any staged destination, so confirming
                    // does not reuse the text of an earlier map position.
                    pendingDestinationText = "";
                }
            }

        }
    }
}
