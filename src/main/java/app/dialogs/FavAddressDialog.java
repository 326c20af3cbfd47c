/*
 * Lets the user pick a favourite address, either by panning a full-screen map or by choosing a
 * place suggestion. The address is then posted to the server and the saved entry is handed to a
 * subclass via onAddressSaved. onCreate binds the views, creates a LocationHelper and requests the
 * map asynchronously. onStart connects location services, and onConnected builds the autocomplete
 * adapter and centres the camera. onMapReady styles the map and installs reverse geocoding of the
 * camera centre whenever the camera goes idle. Choosing a suggestion forward-geocodes it and
 * submits at once, while the confirm button submits whatever selectedLatLng holds; the reply comes
 * back through onResponse under request code 78.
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
import android.view.Window;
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
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.belnotec.R;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontAutocompleteView;
import com.belnotec.components.MyFontButton;

import app.adapter.AutocompleteAdapter;
import app.network.ResponseListener;
import app.model.BookingState;
import app.model.TripData;
import app.network.HttpRequest;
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

public abstract class FavAddressDialog extends Dialog implements View.OnClickListener,
        OnMapReadyCallback, LocationHelper.LocationCallback, ResponseListener {
    /**
     * Static, so it is shared by every instance of this dialog. The frame's touch listener sets it
     * true on ACTION_MOVE and false on ACTION_UP, and the camera-idle listener reads it and then
     * resets it.
     */
    private static boolean mapTouched;
    private ImageView backButton;
    private FrameLayout mapFrame;
    private CustomEventMapView mapView;
    private GoogleMap map;
    private MyFontAutocompleteView addressField;
    private AutocompleteAdapter autocompleteAdapter;
    private LocationHelper locationHelper;
    /**
     * Holds the last target built by moveCameraToCurrent, at zoom 17.
     */
    private CameraPosition cameraPosition;
    /**
     * Assigned only in onConnected, and onLocationChanged leaves it untouched, so the location
     * button recentres on the fix taken when the connection was made.
     */
    private Location location;
    private ImageView locationButton;
    private ImageView clearAddressButton;
    /**
     * The formatted text shown in the address field; addressText keeps the raw string that is sent
     * to the server.
     */
    private String sessionAddress;
    private String addressText;
    /**
     * The coordinate that submitFavourite posts. It is set either by the camera-idle listener from
     * the map centre or by GeocodeTask from a chosen suggestion.
     */
    private LatLng selectedLatLng;
    private MyFontButton confirmButton;
    private Context context;
    private UserSession session;

    public FavAddressDialog(Context context) {
        // The no-title-bar theme already removes the title, so unlike the other dialogs no
        // requestWindowFeature call is needed before setContentView.
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_fav_address);
        this.context = context;
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Receives the server's copy of the most recently stored address, together with its
     * coordinates and its _id.
     */
    public abstract void onAddressSaved(String address, LatLng latLng, String id);

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private void filterSuggestions(String country) {
        if (autocompleteAdapter != null) {
            if (locationHelper.getLastLocation() != null) {
                LatLng currentLatLng = new LatLng(
                        locationHelper.getLastLocation().getLatitude(),
                        locationHelper.getLastLocation().getLongitude());
                // Both corners are the same point, so the bounds have no area; for example, a fix
                // at 51.5, -0.12 gives bounds from (51.5, -0.12) to (51.5, -0.12).
                RectangularBounds bounds = RectangularBounds.newInstance(currentLatLng, currentLatLng);
                autocompleteAdapter.setBounds(bounds);
            }
            // The country restriction is applied even when no last location exists and the bounds
            // are left unset.
            autocompleteAdapter.setCountry2(country);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Only request code 78 is handled, which matches the request sent by submitFavourite; any
        // other code is ignored.
        switch (requestCode) {
            case 78:
                AppLogger.log("ADD_FAV_ADDRESS", response);
                parseAddressResponse(response);
                break;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this assignment map is null, and moveCameraToCurrent does nothing.
        this.map = googleMap;
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style));
        } catch (Resources.NotFoundException e) {
            // Without the style resource the map keeps its default look.
        }
        AppLogger.log("MapFragment", "GoogleMapReady");
        // The listeners are installed before the camera moves, so the move below already ends in a
        // camera-idle event that reverse-geocodes the centre.
        setupMap();
        this.map.clear();
        // Both this call and the one in onConnected need the map and a location, so whichever of
        // the two callbacks arrives second actually moves the camera.
        moveCameraToCurrent();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.startLocationUpdates();
        location = locationHelper.getLastLocation();

        // The adapter is only created here, so filterSuggestions does nothing before the
        // connection, and addressField offers no suggestions until then.
        autocompleteAdapter = new AutocompleteAdapter(context);

        setupAutocomplete();
        filterSuggestions(TripData.getInstance().getNotes());
        moveCameraToCurrent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivDialogLocation:
                moveCameraToCurrent();
                break;
            case R.id.ivDialogBack:
                // The keyboard is hidden before dismissal, while addressField still has a window
                // token to pass to the input manager.
                hideKeyboard();
                dismiss();
                break;
            case R.id.btnConfirmFavAddress:
                submitFavourite();
                break;
            case R.id.ivClearAddress:
                // Clearing the text fires the field's watcher, which hides the clear button again.
                addressField.getText().clear();
                addressField.requestFocus();
                showKeyboard();
                break;
        }
    }

    private void setupMap() {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(1);

        map.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    boolean enabled = true;

                    // enabled is never changed, so every marker click returns true. That consumes
                    // the event and suppresses the map's default marker behaviour.
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return enabled;
                    }
                });

        // Also fires after programmatic moves such as moveCameraToCurrent, so the initial centring
        // fills the address field too.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Reverse geocode the map centre only once the user is no longer dragging
                if (!mapTouched) {
                    selectedLatLng = map.getCameraPosition().target;
                    // Each call runs on AsyncTask's shared thread pool instead of its default
                    // serial queue.
                    new ReverseGeocodeTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, selectedLatLng
                    );
                }
                // Reset after every idle event, so a true left over from a drag cannot suppress
                // the next idle.
                mapTouched = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TripData.getInstance();
        session = UserSession.getInstance(context);

        backButton = (ImageView) findViewById(R.id.ivDialogBack);
        mapFrame = (FrameLayout) findViewById(R.id.frameMap);
        mapView = (CustomEventMapView) findViewById(R.id.favAddressMapView);
        addressField = (MyFontAutocompleteView) findViewById(R.id.acFavAddress);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmFavAddress);
        clearAddressButton = (ImageView) findViewById(R.id.ivClearAddress);
        locationButton = (ImageView) findViewById(R.id.ivDialogLocation);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearAddressButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        locationHelper = new LocationHelper(context);
        locationHelper.setLocationCallback(this);

        // MapView needs its lifecycle forwarded by hand. It gets onCreate here, onStart and
        // onResume in onStart, onPause and onStop in onStop, and onDestroy when detached from the
        // window.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        setupMapTouchListener();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mapView.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        mapView.onResume();
        // Connecting leads to the onConnected callback, which builds the autocomplete and centres
        // the camera.
        locationHelper.connect();
    }

    @Override
    protected void onStop() {
        // The map is paused and stopped before super.onStop, and location updates are disconnected
        // last.
        mapView.onPause();
        mapView.onStop();
        super.onStop();
        locationHelper.disconnect();
    }

    public void setupMapTouchListener() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        mapTouched = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mapTouched = true;
                        break;
                }
                // Returning true marks every touch on the frame as handled by this listener.
                return true;
            }
        });
    }

    private void setupAutocomplete() {
        addressField.setAdapter(autocompleteAdapter);
        addressField.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        hideKeyboard();
                        // Choosing a place ends the Places autocomplete session, so a fresh token
                        // is stored in BookingState for the next one.
                        BookingState.getInstance().setAutocompleteToken(
                                AutocompleteSessionToken.newInstance());
                        addressText = addressField.getText().toString();
                        sessionAddress = AppUtils.formatAddress(
                                addressField.getText().toString());
                        // Runs on AsyncTask's default serial executor, and on success submits the
                        // favourite directly without waiting for the confirm button.
                        new GeocodeTask().execute(addressField.getText().toString());
                    }
                });
        addressField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The clear button stays visible only while the field holds text.
                        clearAddressButton.setVisibility(
                                charSequence.length() != 0 ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                }
        );
    }

    private void moveCameraToCurrent() {
        // When no location has been stored yet, or the map is not ready, the camera is left where
        // it is.
        if (location != null && map != null) {
            // Built from the location stored in onConnected, not from a newer fix.
            LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            cameraPosition = new CameraPosition.Builder()
                    .target(newLatLng)
                    .zoom(17f)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Does nothing until selectedLatLng has been set by the map listener or by GeocodeTask.
     */
    private void submitFavourite() {
        // Guard needed because neither the camera-idle listener nor GeocodeTask may have set a
        // coordinate yet.
        if (selectedLatLng == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("user_id", session.getUserId());
            jsonObject.accumulate("token", session.getSessionToken());
            jsonObject.accumulate("latitude", selectedLatLng.latitude);
            jsonObject.accumulate("longitude", selectedLatLng.longitude);
            jsonObject.accumulate("address", addressText);

            // The progress dialog is removed at the start of parseAddressResponse, when the reply
            // for request 78 arrives.
            AppUtils.showProgressDialog(context, "", false, null);

            // The request code 78 and this dialog as listener route the reply back to onResponse.
            new HttpRequest(context, "https://server.example/add_favourite_address", jsonObject, 78, FavAddressDialog.this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("DialogFavAddress", e);
        }
    }

    private void showAddress(String address) {
        // Focus is switched off while the text is replaced and restored afterwards, around the
        // update that sets the formatted address.
        addressField.setFocusable(false);
        addressText = address;
        addressField.setFocusableInTouchMode(false);
        sessionAddress = AppUtils.formatAddress(address);
        // On API 17 and above, setText with false replaces the text without running the
        // autocomplete filter; older versions use the plain setText.
        if (Build.VERSION.SDK_INT >= 17) {
            addressField.setText(sessionAddress, false);
        } else {
            addressField.setText(sessionAddress);
        }
        addressField.setFocusable(true);
        addressField.setFocusableInTouchMode(true);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(addressField, 0);
    }

    private void parseAddressResponse(String response) {
        // Removed first, so the progress dialog closes on success, on a server error and on
        // malformed JSON alike.
        AppUtils.removeProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                JSONArray jsonArray = jsonObject.getJSONArray("user_address");
                // An empty array leaves onAddressSaved uncalled and the dialog open.
                if (jsonArray != null && jsonArray.length() > 0) {
                    // The newly added address is the last entry
                    JSONObject addressObj = jsonArray.getJSONObject(jsonArray.length() - 1);
                    String address = addressObj.optString("address");
                    // lat_lng is read as [latitude, longitude]; for example, [12.97, 77.59]
                    // becomes LatLng(12.97, 77.59).
                    double latitude = addressObj.getJSONArray("lat_lng").getDouble(0);
                    double longitude = addressObj.getJSONArray("lat_lng").getDouble(1);
                    String id = addressObj.getString("_id");
                    onAddressSaved(address, new LatLng(latitude, longitude), id);
                }
            } else {
                // A missing error_code throws JSONException, which is logged below instead of
                // being shown as a toast.
                String error = jsonObject.getString("error_code");
                AppUtils.showErrorToast(error, context);
            }
        } catch (JSONException e) {
            AppLogger.logException("favAddressDialog", e);
        }
    }

    /**
     * Forward-geocodes the chosen suggestion text to its first match, using US locale, off the
     * main thread.
     */
    private class GeocodeTask extends AsyncTask<String, Integer, Address> {
        @Override
        protected Address doInBackground(String... address) {
            // When no geocoder service exists the task returns null, and onPostExecute then does
            // nothing.
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(context, Locale.US);
                try {
                    List<Address> addressList = geocoder.getFromLocationName(address[0], 1);
                    if (addressList != null && addressList.size() > 0) {
                        AppLogger.log("ADDRESSLIST", addressList.toString());
                        return addressList.get(0);
                    }
                } catch (IOException e) {
                    // Network or service failures are logged and fall through to a null result.
                    AppLogger.logException("MapFragment", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (address != null) {
                LatLng placeLatlng = new LatLng(address.getLatitude(), address.getLongitude());
                AppLogger.log("AUTO_PICKUP", placeLatlng + "");
                // The coordinate is stored before submitting, so submitFavourite passes its null
                // check, and addressText already holds the suggestion text.
                selectedLatLng = placeLatlng;
                submitFavourite();
            }
        }
    }

    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            // This local copy of the parameter hides the field of the same name. The field itself
            // was already set by the camera-idle listener.
            LatLng selectedLatLng = latLngs[0];
            try {
                List<Address> addressList = geocoder.getFromLocation(
                        selectedLatLng.latitude, selectedLatLng.longitude, 1);
                if (addressList != null && !addressList.isEmpty()) {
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
            StringBuilder stringBuilder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());

                String addressStr;
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        stringBuilder.append(address.getAddressLine(i));
                        stringBuilder.append(",");
                        stringBuilder.append("\n");
                        if (i == address.getMaxAddressLineIndex() - 1) {
                            stringBuilder.append(address.getCountryName());
                        }
                    }
                } else
                    stringBuilder.append(address.getAddressLine(0));

                addressStr = stringBuilder.toString();
                // ",null" is stripped before "null" so that a preceding comma goes too. In the
                // example above only the later "null" and "\n" replacements match, giving "12 Main
                // St,Springfield,".
                addressStr = addressStr.replace(",null", "");
                addressStr = addressStr.replace("null", "");
                addressStr = addressStr.replace("Unnamed", "");
                addressStr = addressStr.replace("\n", "");

                // An empty result leaves the field showing its previous text.
                if (!TextUtils.isEmpty(addressStr)) {
                    showAddress(addressStr);
                }
            }
        }
    }
}
