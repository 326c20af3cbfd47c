/*
 * A full-screen map dialog for choosing and saving a home or work favourite address. There are two
 * input paths. If the user pans the map, each camera idle that is not during a drag takes the map
 * centre as selectedLatLng and reverse-geocodes it into the text box. If the user picks an
 * autocomplete suggestion, it is forward-geocoded into selectedLatLng and posted at once. The
 * Confirm button posts whatever point is selected. The server reply with request code 74 is stored
 * in the user session and reported through onAddressSaved. The order of setup matters: onCreate
 * builds the views, the MapView and the location helper; onStart connects; onConnected creates the
 * suggestion adapter and wires the input; onMapReady configures the map.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.belnotec.R;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontAutocompleteView;
import com.belnotec.components.MyFontButton;

import app.adapter.AutocompleteAdapter;
import app.model.BookingState;
import app.model.TripData;
import app.network.HttpRequest;
import app.network.ResponseListener;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;
import app.util.UserSession;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavAddressDialog2 extends Dialog implements View.OnClickListener, OnMapReadyCallback, LocationHelper.LocationCallback, ResponseListener {

    private Context context;
    /**
     * Chooses "Home" or "Work" as both category fields of the posted address.
     */
    private boolean isHome;
    private UserSession session;

    private ImageView backButton;
    private ImageView clearButton;
    private ImageView locationButton;

    private FrameLayout mapFrame;
    private CustomEventMapView mapView;
    private MyFontAutocompleteView addressInput;
    private MyFontButton confirmButton;

    private LocationHelper locationHelper;
    private Location lastLocation;
    private GoogleMap map;
    private CameraPosition cameraPosition;

    private LatLng selectedLatLng;
    private AutocompleteAdapter suggestionAdapter;
    private ReverseGeocodeTask reverseGeocodeTask;

    /**
     * typedAddress is the raw text sent to the server; formattedAddress is its
     * AppUtils.formatAddress form, which is passed to onAddressSaved.
     */
    private String typedAddress;
    private String formattedAddress;

    /**
     * Static, so this flag is shared by every instance of the dialog, not kept per dialog.
     */
    private static boolean mapTouching = false;

    public FavAddressDialog2(Context context, boolean isHome) {
        // A full-screen light theme with no title bar, combined with the MATCH_PARENT width and
        // height set below.
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_fav_address);
        this.context = context;
        this.isHome = isHome;

        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(params);
    }

    private static void storeMapTouching(boolean touching) {
        mapTouching = touching;
    }
    /**
     * Only acts once suggestionAdapter exists; onConnected creates it just before calling here.
     * Both corners of the bounds are the last fix, so the bias is a zero-size rectangle at that
     * point. The country passed in is whatever TripData.getNotes() returns.
     */
    private void setSearchBias(String country) {
        if (suggestionAdapter != null) {
            if (locationHelper.getLastLocation() != null) {
                LatLng cFix = new LatLng(locationHelper.getLastLocation().getLatitude(), locationHelper.getLastLocation().getLongitude());
                RectangularBounds bounds = RectangularBounds.newInstance(cFix, cFix);
                suggestionAdapter.setBounds(bounds);
            }
            suggestionAdapter.setCountry2(country);
        }
    }

    /**
     * Looks up one address for a point with a US-locale Geocoder on a worker thread. An
     * IOException is logged and gives a null result, which leaves the text box unchanged.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... params) {
            Geocoder geocoder;
            Address address = null;

            geocoder = new Geocoder(context, Locale.US);
            LatLng loc = params[0];

            try {
                List<Address> addresses = geocoder.getFromLocation(
                        loc.latitude,
                        loc.longitude,
                        1
                );

                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }

            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);

            StringBuilder addressText = new StringBuilder();

            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());

                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        addressText.append(address.getAddressLine(i)).append(",").append("\n");
                    }

                    addressText.append(address.getCountryName());
                } else {
                    addressText.append(address.getAddressLine(0));
                }

                // ",null" is removed before "null", so a null line goes together with its comma:
                // "Main St,null" becomes "Main St" rather than "Main St,". The newlines are
                // removed last.
                String finalText = addressText.toString()
                        .replace(",null", "")
                        .replace("null", "")
                        .replace("Unnamed", "")
                        .replace("\n", "");

                // An empty result leaves the current text in place.
                if (!TextUtils.isEmpty(finalText)) {
                    applyAddressText(finalText);
                }
            }
        }
    }

    /**
     * Resolves typed suggestion text to one address. When no Geocoder is present, or nothing is
     * found, it returns null and nothing else happens.
     */
    private class ForwardGeocodeTask extends AsyncTask<String, Integer, Address> {
        @Override
        protected Address doInBackground(String... params) {
            Address address = null;

            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(context, Locale.US);

                try {
                    List<Address> existingLoc = geocoder.getFromLocationName(params[0], 1);

                    if (existingLoc != null && existingLoc.size() > 0) {
                        AppLogger.log("ADDRESSLIST", existingLoc.toString());
                        address = existingLoc.get(0);
                    }
                } catch (IOException e) {
                    AppLogger.logException("MapFragment", e);
                }
            }

            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);

            if (address != null) {
                LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());

                AppLogger.log("AUTO_PICKUP", "" + loc);

                selectedLatLng = loc;
                // Picking a suggestion saves straight away, without the Confirm button.
                postFavAddress();
            }

        }
    }

    private void configureMap() {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Returning true consumes marker taps, so the map's default marker tap behaviour does not
        // run.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean enabled = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return enabled;
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // While a drag is in progress the centre is skipped; the flag is then reset below,
                // so the next idle after the drag does the lookup.
                if (!isMapTouching()) {
                    selectedLatLng = map.getCameraPosition().target;
                    // A new request cancels the previous one, so only the latest lookup sets the
                    // text.
                    if (reverseGeocodeTask != null) {
                        reverseGeocodeTask.cancel(true);
                    }
                    reverseGeocodeTask = new ReverseGeocodeTask();
                    // The thread-pool executor runs the lookup apart from the default serial
                    // AsyncTask queue that ForwardGeocodeTask uses.
                    reverseGeocodeTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            selectedLatLng
                    );      // Start a geocode request
                }

                setMapTouching(false);
            }
        });
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(addressInput, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addressInput.getWindowToken(),0);
    }

    private void setupAddressInput() {
        addressInput.setAdapter(suggestionAdapter);

        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();

                // A fresh autocomplete session token is stored after each pick, so the next search
                // starts a new session.
                BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                // By the time this listener runs, the text box already holds the chosen
                // suggestion's text, so all three values come from that text.
                typedAddress = addressInput.getText().toString();
                formattedAddress = AppUtils.formatAddress(addressInput.getText().toString());

                new ForwardGeocodeTask().execute(addressInput.getText().toString());
            }
        });

        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence speech, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence speech, int i, int i1, int i2) {
                // INVISIBLE rather than GONE keeps the clear button's space in the layout when the
                // box is empty.
                if (speech.length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Leaves the camera alone when there is no fix or the map is not ready. Called when the map
     * is ready, on location connect and from the location button.
     */
    private void moveCameraToLocation() {
        if (lastLocation != null && map != null) {
            LatLng loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // Zoom 17 gives a street-level view, and moveCamera jumps there without animation.
            cameraPosition = new CameraPosition.Builder()
                    .target(loc)                     // Sets the center of the map to location user
                    .zoom(17)                                   // Sets the zoom
                    .build();                                // Creates a CameraPosition from the builder

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void postFavAddress() {
        // Returns silently until a map idle or a picked suggestion has set a point.
        if (selectedLatLng == null) {
            return;
        }

        JSONObject params = new JSONObject();

        try {
            // accumulate on a fresh JSONObject stores each key once, the same as put.
            params.accumulate("user_id", session.getUserId());
            params.accumulate("token", session.getSessionToken());
            params.accumulate("latitude", selectedLatLng.latitude);
            params.accumulate("longitude", selectedLatLng.longitude);
            params.accumulate("address", typedAddress);

            if (isHome) {
                params.accumulate("category_type", "Home");
                params.accumulate("category_name", "Home");
            } else {
                params.accumulate("category_type", "Work");
                params.accumulate("category_name", "Work");
            }

            // The progress dialog appears only after the body is built, and loadSavedAddresses
            // removes it.
            AppUtils.showProgressDialog(context, "", false, null);

            // Request code 74 is how onResponse routes this reply to loadSavedAddresses.
            new HttpRequest(context, "https://app.example/add_fav_address", params, 74, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("DialogFavAddress", e);
        }
    }

    private void loadSavedAddresses(String response) {
        String addK = "";
        String addKName = "";
        String note = "";
        double addLat = 0.0;
        double addLng = 0.0;

        // The progress dialog is removed first, so it closes on every outcome, including a parse
        // failure.
        AppUtils.removeProgressDialog();

        try {
            JSONObject json_objtscsddgg = new JSONObject(response);

            if (json_objtscsddgg.getBoolean("success")) {
                JSONArray jsonArrayPast = json_objtscsddgg.getJSONArray("user_address");

                // Every returned entry is copied into the saved home and work addresses that the
                // destination screen shows. "Home" entries go to one set of fields and every other
                // category to the other. A later entry of the same kind overwrites an earlier one.
                if (jsonArrayPast != null && jsonArrayPast.length() > 0) {
                    for (int i = 0; i < jsonArrayPast.length(); i++) {
                        JSONObject object = jsonArrayPast.getJSONObject(i);

                        if (object.getString("category_type").equals("Home")) {
                            addK = object.getString("address");
                            addKName = AppUtils.formatAddress(object.getString("address"));
                            // lat_lng is read as [latitude, longitude], at indexes 0 and 1.
                            addLat = object.getJSONArray("lat_lng").getDouble(0);
                            addLng = object.getJSONArray("lat_lng").getDouble(1);
                            note = object.getString("_id");

                            session.setHomeAddress(addK);
                            session.setHomeShortAddress(addKName);
                            session.setHomeLatitude(addLat);
                            session.setHomeLongitude(addLng);

                            session.setHomeId(note);
                        } else {
                            addK = object.getString("address");
                            addKName = AppUtils.formatAddress(object.getString("address"));
                            addLat = object.getJSONArray("lat_lng").getDouble(0);
                            addLng = object.getJSONArray("lat_lng").getDouble(1);
                            note = object.getString("_id");

                            session.setWorkAddress(addK);
                            session.setWorkShortAddress(addKName);
                            session.setWorkLatitude(addLat);
                            session.setWorkLongitude(addLng);

                            session.setWorkId(note);
                        }
                    }
                }

                // Reports the formatted form of the address the user chose, not of any server
                // entry. A JSONException skips this call.
                onAddressSaved(formattedAddress);
            } else {
                // On failure the server's error_code string is shown as the toast text.
                String errorMessage = json_objtscsddgg.getString("error_code");
                AppUtils.showErrorToast(errorMessage, context);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }
    }

    /**
     * Focus is turned off while the text is set, and on API 17 and up setText(..., false) skips
     * filtering, so map-driven text does not open the suggestion list. The session value stays raw
     * while the box shows the formatted form.
     */
    private void applyAddressText(String address) {
        addressInput.setFocusable(false);

        typedAddress = address;

        addressInput.setFocusableInTouchMode(false);
        formattedAddress = AppUtils.formatAddress(address);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addressInput.setText(formattedAddress, false);
        } else {
            addressInput.setText(formattedAddress);
        }

        addressInput.setFocusable(true);
        addressInput.setFocusableInTouchMode(true);
    }

    /**
     * Fixes after connection are ignored; the location is read once in onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionSuspended(int errorCode) {

    }

    @Override
    public void onResponse(String response, int flag) {
        // Only request code 74 is handled, and any other code is dropped.
        switch (flag) {
            case 74:
                AppLogger.log("ADD_FAV_ADDRESS", response);
                loadSavedAddresses(response);
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Style Map
        try {
            // If the style resource is missing the exception is ignored and the default map style
            // stays.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));

        } catch (Resources.NotFoundException ignored) {}

        AppLogger.log("MapFragment", "GoogleMapReady");

        configureMap();
        // Clears any markers, then recentres the map. The recentre does nothing if no fix has
        // arrived yet; onConnected recentres again later.
        map.clear();

        // Camera position on location
        moveCameraToLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Runs on each connection, including a reconnect after onStop and then onStart; each run
     * creates a new suggestion adapter and wires it to the input.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.requestLocation();

        lastLocation = locationHelper.getLastLocation();

        suggestionAdapter = new AutocompleteAdapter(context);

        setupAddressInput();
        setSearchBias(TripData.getInstance().getNotes());
        moveCameraToLocation();
    }

    public abstract void onAddressSaved(String address);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivDialogBack:
                // The keyboard is hidden before dismissing so it does not stay open over the
                // screen underneath.
                hideKeyboard();
                dismiss();
                break;

            case R.id.btnConfirmFavAddress:
                postFavAddress();
                break;

            case R.id.ivClearAddress:
                // Emptying the text hides the clear button through the text watcher, and focus and
                // the keyboard return to the box.
                addressInput.getText().clear();
                addressInput.requestFocus();
                showKeyboard();
                break;

            case R.id.ivDialogLocation:
                moveCameraToLocation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The session is fetched here, so postFavAddress and loadSavedAddresses need onCreate to
        // have run first.
        session = UserSession.getInstance(context);

        backButton = findViewById(R.id.ivDialogBack);
        mapFrame = findViewById(R.id.frameMap);
        mapView = findViewById(R.id.favAddressMapView);
        addressInput = findViewById(R.id.acFavAddress);
        confirmButton = findViewById(R.id.btnConfirmFavAddress);
        clearButton = findViewById(R.id.ivClearAddress);
        locationButton = findViewById(R.id.ivDialogLocation);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        // Create a location helper instance
        locationHelper = new LocationHelper(context);
        locationHelper.setLocationCallback(this);

        // Add a map on the view
        mapView.onCreate(savedState);
        mapView.getMapAsync(this);

        setupMapTouch();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The MapView is destroyed when the dialog window is detached.
        mapView.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        mapView.onResume();
        // Connecting leads to onConnected, which wires up the address input.
        locationHelper.connect();
    }

    @Override
    protected void onStop() {
        // Lifecycle calls go in the reverse order of onStart: the map is paused and stopped before
        // the location client disconnects.
        mapView.onPause();
        mapView.onStop();
        super.onStop();
        locationHelper.disconnect();
    }

    private static boolean isMapTouching() {
        return mapTouching;
    }

    static void setMapTouching(boolean touching) {
        storeMapTouching(touching);
    }

    /**
     * While a finger moves over the map frame the shared flag is true, and lifting the finger
     * clears it. That way camera idles during a drag do not trigger lookups.
     */
    public void setupMapTouch() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        setMapTouching(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        setMapTouching(false);
                        break;
                }

                return true;
            }
        });
    }
}
