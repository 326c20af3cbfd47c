package app.map;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NearPlaceAdapter;
import app.adapter.PaymentListAdapter;
import app.adapter.VehicleAdapter;
import app.dialogs.ConfirmDialog;
import app.dialogs.DriverDetailDialog;
import app.dialogs.DriverListDialog;
import app.dialogs.VerifyAccountDialog;
import app.dialogs.InviteDialog;
import app.dialogs.NotificationDialog;
import app.dialogs.OfferDialog;
import app.dialogs.PaymentSelectionDialog;
import app.directions.DirectionsHelper;
import app.model.CountryInfo;
import app.model.FareEstimate;
import app.model.VehicleType;
import app.model.BookingState;
import app.model.DriverOffer;
import app.model.Rating;
import app.model.Selection;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.LocationHelper;
import app.util.ViewAnimation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belnotec.CheckVehicleActivity;
import com.belnotec.DestinationSelectionActivity;
import com.belnotec.DispatcherUserActivity;
import com.belnotec.MainDrawerActivity;
import com.belnotec.ParkingModActivity;
import com.belnotec.R;
import com.belnotec.components.CustomCircularProgressView;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontAutocompleteView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseTripFragment implements
        OnMapReadyCallback,
        MainDrawerActivity.TripCallbacks,
        DirectionsHelper.DirectionsListener,
        GoogleMap.OnMarkerClickListener {

    private static final String TAG = "MapFragment";

    // true while the user is dragging the map
    private static boolean mapTouched;

    // ===== Views =====
    private ImageView targetLocationButton;
    private ImageView clearPickupButton;
    private ImageView triangleView;
    private ImageView selectDestinationButton;
    private ImageView destinationLocationIcon;
    /**
     * Frame around the map whose touch listener sets and clears the static mapTouched flag read by
     * the camera-idle handler.
     */
    protected FrameLayout mapFrameLayout;
    private ImageView clearDestinationButton;
    private MyFontAutocompleteView workAddressView, homeAddressView, pickupSearchView, destinationSearchView;
    private LinearLayout destinationLayout, pickupLayout, sendRequestLayout, popupLayout, bottomLayout;
    private ImageView myLocationButton;
    private MyFontButton rideNowButton, rideLaterButton, destinationConfirmButton;
    protected LinearLayout cashLayout, cardLayout;
    private MyFontTextView offerPriceText, noServiceText, minDriversText, selectPaymentText, paymentTypeText;
    private RecyclerView placesRecycler, vehicleRecycler;
    private View baseVehicleView;
    private CustomCircularProgressView vehicleProgress, etaProgress;
    private ImageView cardButton, cashButton, selectPaymentButton;
    private FrameLayout paymentLayout, fareEstimateLayout;
    private Spinner paymentSpinner;
    private ImageView shareButton;
    private LinearLayout earnMoneyLayout, noteLayout;
    private CardView dropCard;
    private LinearLayout requestLayout, vehicleListLayout, addPaymentLayout;
    private ImageView paymentIcon, rideLaterIcon;
    private LinearLayout walletLayout;
    /**
     * The most recently inflated marker bubble layout; the camera-idle handler uses its measured
     * width to decide on which side of a point a bubble fits.
     */
    private View markerInfoView;
    /**
     * Rebound to the newest inflated bubble on every createMarkerBitmap call for the pickup; the
     * destination pair below is rebound the same way for destination bubbles.
     */
    private LinearLayout pickupMarkerContainer, pickupMarkerInner;
    private LinearLayout destinationMarkerContainer, destinationMarkerInner;
    protected ImageView markerPinIcon;
    /**
     * These point into whichever bubble layout was inflated last, so setEtaText writes into the
     * bubble being built; parseDriverEta checks etaTimeText for null to know a bubble exists.
     */
    private MyFontTextView etaTimeText, etaUnitText, walletAmountText;
    private ImageView surgeIcon, dispatcherButton;
    private FrameLayout parkingLayout;
    private FloatingActionButton parkModeButton;
    private ImageView sosButton;
    private TextView offerCurrencyText;
    private FrameLayout offerLayout;
    private ImageView closeOfferButton;

    // ===== Map =====
    private GoogleMap googleMap;
    private CustomEventMapView mapView;
    private CameraPosition cameraPosition;
    /**
     * The info-bubble markers at each end of the trip; the small dot markers drawn beside them are
     * not kept in any field.
     */
    private Marker pickupMarker, destinationMarker;
    /**
     * Options objects are kept so the camera-idle handler and parseDriverEta can re-add a bubble
     * with the same anchor after changing only the icon.
     */
    private MarkerOptions pickupMarkerOptions, destinationMarkerOptions;
    private Polyline routePolyline;
    /**
     * Scratch descriptor written by loadCarIcon when an image arrives and by addDriverMarker on
     * each lookup; it holds no lasting state between the two.
     */
    private BitmapDescriptor carIcon;
    /**
     * Car icons keyed by vehicle type id; loadCarIcon fills it asynchronously from each type's map
     * pin image, and addDriverMarker reads it with the provider's admintypeid.
     */
    private HashMap<String, BitmapDescriptor> carIconCache = new HashMap<>();
    /**
     * mapMarkers holds the trip bubbles that fitBounds frames; driverMarkers holds the car markers
     * that every nearby-drivers reply replaces. Both lists are created in onActivityCreated.
     */
    private ArrayList<Marker> mapMarkers, driverMarkers;
    /**
     * Copy of the latest route's points from onRouteReady.
     */
    ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * True when the pickup bubble extends to the left of its point, which uses the right-aligned
     * layout anchored at 0.9 of its width.
     */
    boolean pickupMarkerLeft = true;
    /**
     * Last chosen side for the destination bubble; the camera-idle handler keeps it when the
     * bubble fits on either side.
     */
    boolean destinationMarkerLeft;
    /**
     * Screen width in pixels, refreshed in setMarkers and compared with bubble right edges when
     * the camera stops.
     */
    int screenWidth;
    Point pickupPoint = null;
    Point destinationPoint = null;

    // ===== Location =====
    protected String countryName, cityName, lastCityName;
    /**
     * lastDestinationLatLng is the last confirmed or geocoded destination; cancelling drag-to-pick
     * mode redraws the destination pin there.
     */
    protected LatLng destinationLatLng, pickupLatLng, lastDestinationLatLng;
    /**
     * fareDistance and fareTime keep the distance-matrix values taken while trackFareEstimate was
     * set; the others keep the last non-null coordinates given to setMarkers.
     */
    protected double fareDistance, fareTime, pickupLat, destinationLat, pickupLng, destinationLng;

    // ===== Trip state =====
    private String serviceTypeId;
    /**
     * -1 until vehicle types load; showOfferDialog indexes vehicleTypes with it.
     */
    private int selectedVehicleIndex = -1;
    private ArrayList<VehicleType> vehicleTypes;
    private Dialog estimateDialog;
    /**
     * Set once in onActivityCreated, so only the first vehicle-type load slides the list in.
     */
    private boolean animateVehicleList;
    private boolean paymentMenuOpen;
    /**
     * When true, the next distance-matrix reply requests fare estimates; parseDistanceMatrix
     * clears it after each reply.
     */
    private boolean fareEstimateRequested;
    private boolean surgeEnabled;
    /**
     * When true, the next distance-matrix reply is copied into fareDistance and fareTime; that
     * reply clears it.
     */
    private boolean trackFareEstimate;
    /**
     * Number of drivers in the last nearby reply; onContinue chooses between vehicle selection and
     * the no-driver dialog with it.
     */
    private int nearbyProviderCount = 0;
    /**
     * Id of the chosen payment option, taken from the option's rating field.
     */
    private int paymentId;
    private String selectedVehicleName;
    private String destinationAddress;
    private String pickupAddress;
    private String currency;
    private String vehicleFare;
    /**
     * Destination text saved when drag-to-pick mode starts, written back when the mode is
     * cancelled.
     */
    private String previousDestinationText = "";
    /**
     * Surge window bounds as hour text from the selected type; they must parse with
     * Integer.valueOf whenever surge is enabled.
     */
    private String surgeStartHour, surgeEndHour;
    /**
     * Last driver id seen by checkTripChanged; setting it to "" forces the next status-2 reply to
     * restart the wait timer.
     */
    private String lastTripId;
    /**
     * Marks that the next code-54 geocode reply is for the pickup search; otherwise that reply is
     * taken as a destination.
     */
    private boolean pickupSelected = false;
    /**
     * Note for the driver, sent with each trip request; showNoteDialog limits it to 40 characters.
     */
    private String note = "";
    /**
     * True while the request panel flow is active; parseFareEstimate only draws a route while it
     * is set.
     */
    private boolean requestMode;
    private boolean drawRouteAfterEstimate;
    private boolean firstNearbyLoad = false;
    /**
     * When true, fitBounds adds top and bottom padding so markers stay clear of the panels;
     * opening the picker for a specific end turns it off.
     */
    private boolean autoCenter = true;
    /**
     * Driver's time to the pickup in minutes, or null when unknown, in which case the bubble shows
     * a blank time.
     */
    private Double driverEtaMinutes;
    /**
     * Ids of all loaded types, sent together so one fare-estimate reply prices every type.
     */
    private ArrayList<String> serviceTypeIds = new ArrayList<>();
    /**
     * The fare estimate for the selected type; both trip requests send its rows, and neither
     * request is sent while it is empty.
     */
    private ArrayList<FareEstimate> selectedFareEstimates = new ArrayList<>();
    /**
     * Rider's offered price as text; "0" means no offer, and hideRequestView resets it to that.
     */
    private String userOfferPrice = "0";

    // ===== Adapters & Helpers =====
    private NearPlaceAdapter placesAdapter;
    private ArrayList<Selection> nearPlaces;
    private VehicleAdapter vehicleAdapter;
    protected GridLayoutManager vehicleLayoutManager;
    /**
     * Payment choices shown by the spinner and the selection dialog; each Rating uses getRating as
     * the payment id and getComment as the display name.
     */
    private ArrayList<Rating> paymentOptions;
    private PaymentListAdapter paymentAdapter;
    /**
     * Handles back presses; it is set on both the destination field and the fragment's root view.
     */
    private View.OnKeyListener backKeyListener;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Shared by the date and time pickers: showDatePicker sets it to now, onDateSelected sets the
     * chosen day on it, and showTimePicker resets it to now.
     */
    private Calendar calendar;
    /**
     * The chosen day, at the time of day held by calendar when the date was picked.
     */
    private long scheduledDateMillis;
    /**
     * Milliseconds from now to the scheduled start, computed in onTimeSelected and sent as
     * start_time.
     */
    private long scheduledTimeOffset;
    protected LocalBroadcastManager broadcastManager;
    protected TripStatusReceiver tripReceiver;
    private ConfirmDialog requestAgainDialog;
    /**
     * Created without a Looper argument in onActivityCreated, so its messages run on the main
     * thread where views and the map may be touched.
     */
    private Handler nearbyProviderHandler;
    private ScheduledExecutorService nearbyProviderScheduler;
    /**
     * Guards against starting a second scheduler; stopNearbyProviderSchedule clears it.
     */
    private boolean nearbySchedulerRunning;
    /**
     * Set by the polling handler so periodic refreshes do not flash the ETA spinner; a successful
     * nearby reply clears it.
     */
    private boolean suppressLoader;
    private NotificationDialog setDestinationDialog;
    private VerifyAccountDialog noteDialog;
    private DirectionsHelper directionsHelper;
    private PaymentSelectionDialog paymentDialog;
    private OfferDialog offerDialog;
    private DriverListDialog providerListDialog;

    /**
     * Handles a nearby-drivers reply (code 24). On success it first asks the Distance Matrix for
     * the first listed driver's time to the pickup, then removes every old car marker and draws
     * one per provider, rotated by its bearing and using the icon cached for its admintypeid. On
     * failure it drops the car markers, stops the ETA spinner and sets the count to 0. A
     * JSONException, for example a provider without providerLocation, is logged and ends the loop,
     * and the cars already drawn stay.
     */
    private void parseNearbyProviders(String response) {
        if (TextUtils.isEmpty(response)) {
            nearbyProviderCount = 0;
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optBoolean("success")) {
                JSONArray providers = jsonObject.getJSONArray("providers");
                // An empty providers array has no first provider. The driver markers are still
                // replaced and nearbyProviderCount becomes 0.
                JSONObject firstProvider = providers.length() > 0 ? providers.getJSONObject(0) : null;
                JSONArray firstLocation = firstProvider != null ? firstProvider.getJSONArray("providerLocation")
                        : new JSONArray();
                // Only a two-element location is read, as latitude then longitude; any other
                // length skips the ETA request.
                if (firstLocation.length() == 2) {
                    double latitude = firstLocation.getDouble(0);
                    double longitude = firstLocation.getDouble(1);
                    // The nearest driver's time to the pickup (code 60); its reply ends the ETA spinner.
                    requestDistanceMatrix(new LatLng(latitude, longitude), pickupLatLng, 60);
                    if (firstNearbyLoad) {
                        firstNearbyLoad = false;
                    }
                }
                // Cleared so that a direct getNearbyProviders call, such as the one in
                // selectVehicleType, shows the ETA spinner; the polling handler sets it back to
                // true before each tick.
                suppressLoader = false;
                if (firstProvider != null) {
                    firstProvider.getString("_id");
                }
                for (int i = 0; i < driverMarkers.size(); i++) {
                    driverMarkers.get(i).remove();
                }
                driverMarkers.clear();
                // While the request panel is open the trip bubbles and the route must stay, so
                // only the car markers are replaced; with the panel gone the whole map is wiped,
                // dots and polylines included.
                if (requestLayout.getVisibility() == View.GONE) {
                    googleMap.clear();
                }
                // onContinue reads this count: with 3 providers it is 3 and vehicle selection
                // opens, with 0 the no-driver dialog is offered instead.
                nearbyProviderCount = providers.length();
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    JSONArray location = provider.getJSONArray("providerLocation");
                    double latitude = location.getDouble(0);
                    double longitude = location.getDouble(1);
                    LatLng latLng = new LatLng(latitude, longitude);
                    float bearing = (float) provider.optDouble("bearing");
                    String adminTypeId = provider.getString("admintypeid");
                    driverMarkers.add(addDriverMarker(latLng, bearing, adminTypeId, i));
                }
            } else {
                for (int i = 0; i < driverMarkers.size(); i++) {
                    driverMarkers.get(i).remove();
                }
                driverMarkers.clear();
                if (requestLayout.getVisibility() == View.GONE) {
                    googleMap.clear();
                }
                showEtaProgress(false);
                // getString throws when error_code is missing; the catch below logs it after the
                // markers and spinner were already reset.
                if (jsonObject.getString("error_code").equals("428")) {
                    driverEtaMinutes = null;
                }
                nearbyProviderCount = 0;
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Shows the drivers' offers for a provider-selection trip, with at most one list open. Cancel
     * closes the list and asks the activity to cancel the trip; confirm passes the chosen offer to
     * assignProvider, whose reply closes the list.
     */
    private void showProviderListDialog() {
        ArrayList list = activity.bookingState.getStops();
        // The list opens once the first offer is in; a list shown empty could never fill.
        if (list == null || list.isEmpty() || providerListDialog != null && providerListDialog.isShowing()) {
            return;
        }
        providerListDialog = new DriverListDialog(activity, list) {
            @Override
            public void onCancel(int position, DriverOffer provider) {
                providerListDialog.dismiss();
                activity.requestCancelTrip(MapFragment.this, "");
            }

            @Override
            public void onConfirm(int position, DriverOffer provider) {
                assignProvider(provider);
            }
        };
        providerListDialog.show();
    }

    /**
     * Fills nearPlaces through the shared response parser and, when that returns non-null, removes
     * the progress dialog and sets a new adapter over the filled list.
     */
    private void parseNearPlaces(String response) {
        if (activity.responseParser.parsePlaces(response, nearPlaces) != null) {
            AppUtils.removeProgressDialog();
            placesAdapter = new NearPlaceAdapter(activity, nearPlaces);
            placesRecycler.setAdapter(placesAdapter);
        }
    }

    /**
     * After the parser stores the driver in bookingState, the activity's cancel dialog, if
     * present, shows the driver's full name, currency code and picture.
     */
    private void parseProviderInfo(String response) {
        if (activity.responseParser.parseProviderInfo(response)) {
            DriverDetailDialog driverDetailDialog = activity.cancelDialog;
            if (driverDetailDialog != null) {
                driverDetailDialog.showDriverDetails(activity.bookingState.getProviderFirstName() + " " + activity.bookingState.getProviderLastName(),
                        activity.bookingState.getCurrencyCode(), activity.bookingState.getProviderPicture());
            }
        }
    }

    /**
     * Turns a UTC ISO timestamp into the hour of day in the zone named by bookingState's country
     * code. It parses in UTC, formats in that zone, then re-parses the text with a zone-less
     * pattern, so the wall-clock hour survives: 22:30 UTC with a zone at UTC+3 gives 1.
     * TimeZone.getTimeZone returns GMT for an id it does not know, which keeps the UTC hour. Null
     * or unparsable input leaves the current device hour.
     */
    private int getServerHour(String serverTime) {
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The shared isoDateFormat is reset to UTC on every call. A previous call left it set to
            // the server's zone, and the server string must be parsed in UTC before the zone is
            // switched for formatting.
            activity.responseParser.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (serverTime != null) {
                Date serverDate = activity.responseParser.isoDateFormat.parse(serverTime);
                if (!TextUtils.isEmpty(activity.bookingState.getCountryCode())) {
                    activity.responseParser.isoDateFormat
                            .setTimeZone(TimeZone.getTimeZone(activity.bookingState.getCountryCode()));
                }
                // The text isoDateFormat produces must match this pattern. Otherwise ParseException is
                // caught and date stays null.
                date = format.parse(activity.responseParser.isoDateFormat.format(serverDate));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar serverCalendar = Calendar.getInstance();
        if (date != null) {
            serverCalendar.setTimeInMillis(date.getTime());
        }
        return serverCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Card sets payment mode 0 and also swaps the select button icon; cash sets mode 1. Both
     * update selectPaymentText, which the payment float menu compares to decide which option to
     * offer, and the label and icon of the request panel.
     */
    private void setPaymentMode(boolean isCard) {
        int textId;
        int iconId;
        if (isCard) {
            selectPaymentButton.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_card));
            textId = R.string.text_card;
            selectPaymentText.setText(activity.getResources().getString(R.string.text_card));
            activity.bookingState.setPaymentMode(0);
            iconId = R.drawable.card;
        } else {
            textId = R.string.text_cash;
            selectPaymentText.setText(activity.getResources().getString(R.string.text_cash));
            activity.bookingState.setPaymentMode(1);
            iconId = R.drawable.cash_new;
        }
        paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, iconId));
        paymentTypeText.setText(activity.getResources().getString(textId));
    }

    /**
     * true enters vehicle selection: the pickup bar, popup and location button go and the vehicle
     * list shows. false leaves it: the destination and payment rows hide, the destination text and
     * whole map are cleared, and the camera jumps to the last fix, which re-geocodes the pickup
     * while the request panel is hidden.
     */
    private void showVehicleSelection(boolean show) {
        if (show) {
            pickupLayout.setVisibility(View.GONE);
            requestMode = true;
            myLocationButton.setVisibility(View.GONE);
            triangleView.setVisibility(View.GONE);
            vehicleRecycler.setVisibility(View.VISIBLE);
            popupLayout.setVisibility(View.GONE);
            baseVehicleView.setVisibility(View.GONE);
        } else {
            requestMode = false;
            destinationLayout.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
            paymentSpinner.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            cashLayout.setVisibility(View.GONE);
            sendRequestLayout.setVisibility(View.GONE);
            vehicleRecycler.setVisibility(View.VISIBLE);
            baseVehicleView.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
            destinationSearchView.setText("");
            googleMap.clear();
            noteLayout.setVisibility(View.VISIBLE);
            moveCameraToMyLocation(false);
        }
    }

    /**
     * Asks the server for this user's current trip (code 17); parseTripStatus decides from the
     * reply whether to wait, show the trip view or offer drivers.
     */
    private void getTripStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            new HttpRequest(activity, "https://api.server.example/usergettripstatus", jsonObject, 17, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Swaps the minimum-drivers text for the ETA spinner and back; nearby and ETA replies call it
     * with false to end the wait.
     */
    private void showEtaProgress(boolean show) {
        if (show) {
            minDriversText.setVisibility(View.GONE);
            etaProgress.startAnimation();
            etaProgress.setVisibility(View.VISIBLE);
        } else {
            etaProgress.stopAnimation();
            etaProgress.setVisibility(View.GONE);
            minDriversText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a trip-status reply. A parsed status starts the activity's status polling and then
     * picks what to show from the trip status; the existing notes cover the branching. A failed
     * parse clears lastTripId so a later status-2 reply restarts the wait timer.
     */
    private void parseTripStatus(String response) {
        if (activity.responseParser.parseTripStatus(response)) {
            activity.startStatusPolling();
            // Because && binds tighter than ||, this reads as !isProviderSelection() || (driver id
            // present && not "null"); the id is the trip's current_provider. Only a
            // provider-selection trip without a driver falls through to the provider list below.
            if (!activity.bookingState.getSessionActive()
                    || !TextUtils.isEmpty(activity.bookingState.getProviderId())
                    && !activity.bookingState.getProviderId().equals("null")) {
                if (TextUtils.isEmpty(activity.bookingState.getProviderId())
                        && activity.bookingState.getProviderId().equals("null")) {
                    activity.showCancelTripDialog(this);
                    return;
                }
                // Every case returns. The dismissCancelDialog at the end therefore runs only for
                // the provider-list path and for failed parses.
                switch (activity.bookingState.getTripStatus()) {
                    // Status 0, waiting for a driver: lastTripId is cleared so the next status-2
                    // reply restarts the timer through checkTripChanged.
                    case 0:
                        activity.showCancelTripDialog(this);
                        activity.startProviderWaitTimer(this);
                        lastTripId = "";
                        return;
                    // Status 1: the cancel dialog goes and the activity switches to the trip
                    // fragment.
                    case 1:
                        activity.dismissCancelDialog();
                        activity.showTripFragment();
                        return;
                    // Status 2: the cancel dialog stays and the wait timer restarts only for a
                    // driver id different from the last one seen.
                    case 2:
                        activity.showCancelTripDialog(this);
                        checkTripChanged(activity.bookingState.getProviderId());
                        return;
                    default:
                        return;
                }
            }
            // Provider-selection trip without a driver: toolbar back is turned off, the request
            // panel opens and the offers list appears if any offers are in.
            activity.setToolbarBackEnabled(false);
            showRequestLayout(true);
            showProviderListDialog();
        } else {
            lastTripId = "";
            try {
                // Error 725 with the cancel dialog showing: an error toast, then a synthetic back
                // key-up on the fragment view, which backKeyListener, set on that view in
                // onResume, handles like a back press.
                if (new JSONObject(response).optString("error_code").equals("725")) {
                    Dialog dialog = activity.cancelDialog;
                    if (dialog != null && dialog.isShowing()) {
                        AppUtils.showErrorToast("725", activity);
                        if (getView() != null) {
                            getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.dismissCancelDialog();
    }

    /**
     * Handles the assignProvider reply (code 85). The progress dialog from that request is removed
     * first. Success closes the offers list, also closes the request panel for a manual-assign
     * trip, and shows the server's message. Error 437 also closes the list and is shown as the
     * toast for error 406.
     */
    private void parseAssignProvider(String response) {
        AppUtils.removeProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optBoolean("success")) {
                if (providerListDialog != null) {
                    providerListDialog.dismiss();
                }
                if (activity.bookingState.isManualAssign()) {
                    showRequestLayout(false);
                }
                AppUtils.showToast(jsonObject.getString("message"), activity);
            } else {
                String errorCode = jsonObject.getString("error_code");
                if (errorCode.equals("437")) {
                    if (providerListDialog != null) {
                        providerListDialog.dismiss();
                    }
                    errorCode = "406";
                }
                AppUtils.showErrorToast(errorCode, activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters or leaves drag-to-pick mode for the destination. Entering shows a centre pin and the
     * confirm button in place of the send-request row, and saves the field text for a cancel to
     * restore. While the confirm button is visible, the camera-idle handler reverse-geocodes the
     * map centre into the destination.
     */
    private void showDestinationConfirm(boolean show) {
        if (show) {
            destinationLocationIcon.setVisibility(View.VISIBLE);
            sendRequestLayout.setVisibility(View.GONE);
            destinationConfirmButton.setVisibility(View.VISIBLE);
            previousDestinationText = destinationSearchView.getText().toString();
        } else {
            destinationLocationIcon.setVisibility(View.GONE);
            sendRequestLayout.setVisibility(View.VISIBLE);
            destinationConfirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the vehicle types for a place (code 11) and hides the list until parseVehicleTypes
     * shows it. Unlike the five-argument form it sends no level-2 area and shows no spinner.
     */
    private void getVehicleTypes(String country, String city, double latitude, double longitude) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("country", country);
            jsonObject.accumulate("city", city);
            jsonObject.accumulate("latitude", latitude);
            jsonObject.accumulate("longitude", longitude);
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            new HttpRequest(activity, "https://api.server.example/typelist_selectedcountrycity", jsonObject, 11,
                    this, "POST");
            vehicleRecycler.setVisibility(View.GONE);
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * true shows the list and hides the spinner and the no-service text. false also hides the
     * whole request panel, so a place with no types cannot open it.
     */
    private void showVehicleTypes(boolean show) {
        if (show) {
            vehicleRecycler.setVisibility(View.VISIBLE);
            noServiceText.setVisibility(View.GONE);
            vehicleProgress.stopAnimation();
            vehicleProgress.setVisibility(View.GONE);
        } else {
            vehicleRecycler.setVisibility(View.GONE);
            vehicleProgress.stopAnimation();
            vehicleProgress.setVisibility(View.GONE);
            requestLayout.setVisibility(View.GONE);
            noServiceText.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the types with the sub-admin area as well and starts the vehicle spinner;
     * parseVehicleTypes stops it through showVehicleTypes.
     */
    private void getVehicleTypes(String country, String city, double latitude, double longitude,
                                 String subAdminCity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("country", country);
            jsonObject.accumulate("city", city);
            jsonObject.accumulate("latitude", latitude);
            jsonObject.accumulate("longitude", longitude);
            jsonObject.accumulate("subAdminCity", subAdminCity);
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            new HttpRequest(activity, "https://api.server.example/typelist_selectedcountrycity", jsonObject, 11,
                    this, "POST");
            vehicleProgress.startAnimation();
            vehicleProgress.setVisibility(View.VISIBLE);
            vehicleRecycler.setVisibility(View.GONE);
            noServiceText.setVisibility(View.GONE);
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Stores the address's country in settings and requests the types for its locality and
     * coordinates. lastCityName is not updated here. A null address does nothing.
     */
    private void setCountryFromAddress(Address address) {
        if (address != null) {
            AppLogger.log("VALID_ADDRESS", address.toString());
            String addressCountry = address.getCountryName();
            activity.settingsHelper.setCountryName(addressCountry);
            AppLogger.log(TAG, "countryName2= " + addressCountry);
            getVehicleTypes(addressCountry, address.getLocality(), address.getLatitude(), address.getLongitude());
        }
    }

    /**
     * Handles a vehicle-type reply (code 11). Both lists are cleared first, so a failed parse
     * leaves them empty and hides the panel. On success it reads the payment gateways from the
     * same reply, starts a car-icon load for each type, chooses a default type and selects it,
     * then rebuilds the payment options.
     */
    private void parseVehicleTypes(String response) {
        vehicleTypes.clear();
        paymentOptions.clear();
        boolean parsed = activity.responseParser.parseCityTypes(response, vehicleTypes);
        if (parsed) {
            AppLogger.log("vehicleTypeList.size()", "********getVehicleTypeResponse*******" + vehicleTypes.size());
            activity.responseParser.parsePaymentGateways(response, paymentOptions);
            showVehicleTypes(true);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.car_slide_in_left);
            if (animateVehicleList) {
                vehicleRecycler.startAnimation(animation);
                animateVehicleList = false;
            }
            serviceTypeIds.clear();
            int defaultIndex = -1;
            for (int i = 0; i < vehicleTypes.size(); i++) {
                vehicleTypes.get(i).getTypeId();
                serviceTypeIds.add(vehicleTypes.get(i).getId());
                loadCarIcon(vehicleTypes.get(i).getMapPinImage(), vehicleTypes.get(i).getTypeId());
                // A type whose id equals this fixed value becomes the default when present; the
                // loop keeps the last match.
                if (vehicleTypes.get(i).getTypeId().equals("592825735d0d174b7ecdb406")) {
                    defaultIndex = i;
                }
            }
            // With no match the middle type is chosen: 5 types give index 2, 4 types give index 2,
            // 1 type gives index 0.
            if (defaultIndex == -1) {
                defaultIndex = vehicleTypes.size() / 2;
            }
            vehicleTypes.get(defaultIndex).isSelected = true;
            selectedVehicleIndex = defaultIndex;
            // selectVehicleType copies the chosen type's currency and surge settings and refreshes
            // the nearby drivers for that type.
            selectVehicleType(defaultIndex);
            vehicleAdapter.notifyDataSetChanged();
            Log.i("selectedPaymentList", "******getVehicleTypeResponse*b***" + paymentOptions.size());
            // Runs after the gateways were parsed into paymentOptions, so setPaymentOptions can
            // add cash beside them or clear them.
            setPaymentOptions();
            Log.i("selectedPaymentList", "******getVehicleTypeResponse****" + paymentOptions.size());
            paymentAdapter.notifyDataSetChanged();
        } else {
            showVehicleTypes(false);
        }
    }

    /**
     * Reads country and city from a reverse-geocoded pickup. With loadVehicleTypes it stores both
     * in settings and loads types or drivers; without it only the fields change, with the
     * sub-admin area as the city. A null address does nothing.
     */
    private void setPickupCity(Address address, boolean loadVehicleTypes) {
        if (address != null) {
            AppLogger.log("VALID_ADDRESS", address.toString());
            if (loadVehicleTypes) {
                String subAdminArea = address.getSubAdminArea();
                countryName = address.getCountryName();
                // City falls back from locality to sub-admin area, admin area, then country: no
                // locality but a sub-admin area X gives X.
                cityName = address.getLocality() != null ? address.getLocality()
                        : address.getSubAdminArea() != null ? address.getSubAdminArea()
                        : address.getAdminArea() != null ? address.getAdminArea() : countryName;
                activity.settingsHelper.setCityName(cityName);
                activity.settingsHelper.setCountryName(countryName);
                String subAdminCity = subAdminArea == null ? address.getAdminArea() : subAdminArea;
                AppLogger.log(TAG, "countryName0= " + countryName);
                AppLogger.log(TAG, "cityName= " + cityName);
                // The same city as the last type request only refreshes drivers; a new city
                // reloads the types and is remembered, so the next lookup in that city skips the
                // reload.
                if (TextUtils.equals(lastCityName, cityName)) {
                    getNearbyProviders(pickupLatLng);
                } else {
                    AppLogger.log("cityName", "******validCountryAndCityTrip******" + cityName);
                    getVehicleTypes(countryName, cityName, address.getLatitude(), address.getLongitude(),
                            subAdminCity);
                    lastCityName = cityName;
                }
            } else {
                countryName = address.getCountryName();
                cityName = address.getSubAdminArea();
                AppLogger.log(TAG, "countryName-1= " + countryName);
                AppLogger.log(TAG, "cityName= " + cityName);
            }
        }
    }

    /**
     * Handles the wallet reply (code 77): on success it keeps the currency sign in prefs and shows
     * the balance with it; otherwise the balance view is hidden.
     */
    private void parseWalletDetail(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                activity.prefs.setWalletCurrencyCode(jsonObject.optString("currency_sign"));
                setWalletAmount(jsonObject.getDouble("wallet"), jsonObject.optString("currency_sign"), true);
            } else {
                setWalletAmount(0.0, "", false);
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Reloads the types from the settings' country, city, pickup and sub-admin area when that city
     * differs from lastCityName, clearing the map and the list first. The driver polling is
     * started in every case and does nothing when it already runs.
     */
    private void validateCityVehicleTypes() {
        if (!TextUtils.equals(lastCityName, activity.settingsHelper.getCityName())) {
            googleMap.clear();
            vehicleTypes.clear();
            AppLogger.log(TAG, "countryName1= " + activity.settingsHelper.getCountryName());
            AppLogger.log("cityName", "******validateVehicleTypeForCity******" + cityName);
            AppLogger.log("cityName", "******validateVehicleTypeForCity******" + activity.settingsHelper.getCityName());
            getVehicleTypes(activity.settingsHelper.getCountryName(), activity.settingsHelper.getCityName(),
                    activity.settingsHelper.getPickupLatLng().latitude,
                    activity.settingsHelper.getPickupLatLng().longitude, activity.settingsHelper.getSubAdminArea());
        }
        startNearbyProviderSchedule();
    }

    /**
     * Asks for the wallet balance (code 77); onResume calls it each time the fragment comes back.
     */
    private void getWalletDetail() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            new HttpRequest(activity, "https://api.server.example/get_wallet_detail", jsonObject, 77, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Opens the destination picker with request code 1002; onActivityResult runs
     * onDestinationSelected when it returns result code 1. autoCenter is set so the later bounds
     * fit adds panel padding.
     */
    private void openDestinationSelection() {
        autoCenter = true;
        startActivityForResult(new Intent(activity, DestinationSelectionActivity.class), 1002);
        activity.overridePendingTransition(R.anim.slide_in_buttom, R.anim.slide_up);
    }

    /**
     * Opens the picker for one end, the extra's key and value both being "update_pickup" or
     * "update_destination" from onMarkerClick, with autoCenter off so the bounds fit has no panel
     * padding.
     */
    private void openDestinationSelection(String extra) {
        autoCenter = false;
        Intent intent = new Intent(activity, DestinationSelectionActivity.class);
        intent.putExtra(extra, extra);
        startActivityForResult(intent, 1002);
        activity.overridePendingTransition(R.anim.slide_in_buttom, R.anim.slide_up);
    }

    /**
     * Switches to the request panel for the addresses held in settingsHelper. It then starts the
     * distance matrix (and from it the fare estimate), the markers and the route.
     */
    private void onDestinationSelected() {
        showRequestLayout(true);
        googleMap.clear();
        trackFareEstimate = true;
        validateCityVehicleTypes();
        startNearbyProviderSchedule();
        pickupLatLng = activity.settingsHelper.getPickupLatLng();
        destinationLatLng = activity.settingsHelper.getDropLatLng();
        destinationSearchView.setText(activity.settingsHelper.getDropAddress());
        trackFareEstimate = true;
        // getDistanceMatrix sets fareEstimateRequested and shows a loader; because
        // trackFareEstimate is set, the reply stores distance and time and then requests fares for
        // every type.
        getDistanceMatrix(pickupLatLng, destinationLatLng);
        pickupLayout.setVisibility(View.GONE);
        requestMode = true;
        firstNearbyLoad = true;
        // keepCamera is false, so both bubbles are placed and the camera fits them.
        setMarkers(activity.settingsHelper.getPickupLatLng(), activity.settingsHelper.getDropLatLng(), false);
        // The route arrives in onRouteReady, which replaces any earlier polyline.
        directionsHelper.getDirections(pickupLatLng, destinationLatLng, activity.prefs.getGoogleApiKey());
    }

    /**
     * Animates the request panel closed over 500 ms. Only when the animation ends are the panel
     * hidden and the offer, map and request mode reset, and the vehicle list returns only if types
     * are loaded.
     */
    private void hideRequestView() {
        Animation animation = new ViewAnimation(requestLayout, 1,
                (int) activity.getResources().getDimension(R.dimen.dimen_request_view_height));
        requestLayout.setAnimation(animation);
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is set to GONE before moveCameraToMyLocation, which re-geocodes the
                // pickup only while the panel is gone.
                showVehicleTypes(!vehicleTypes.isEmpty());
                requestLayout.setVisibility(View.GONE);
                offerPriceText.setText("");
                googleMap.clear();
                userOfferPrice = "0";
                requestMode = false;
                moveCameraToMyLocation(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * Binds the destination field to the activity's places search. Choosing a suggestion leaves
     * drag-to-pick mode, hides the keyboard and starts a fresh autocomplete session token for the
     * next search; the clear button shows only while the field has text.
     */
    private void initDestinationAutocomplete() {
        destinationSearchView.setAdapter(activity.placesSearch);
        destinationSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDestinationConfirm(false);
                activity.hideKeyboard();
                BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
            }
        });
        destinationSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                clearDestinationButton.setVisibility(sequence.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Each scheduler tick arrives here on the main thread and refreshes nearby drivers with the
     * spinner suppressed; ticks before the pickup is known do nothing.
     */
    private void initNearbyProviderHandler() {
        nearbyProviderHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                AppLogger.log("MainDrawerActivity", "Check Trip Status");
                if (pickupLatLng != null) {
                    suppressLoader = true;
                    getNearbyProviders(pickupLatLng);
                }
            }
        };
    }

    /**
     * Creates the payment list and its spinner adapter. A chosen option sets paymentId, closes the
     * spinner and sets icon and label: an option named like the cash string counts as cash, any
     * other as card.
     */
    private void initPaymentSpinner() {
        paymentOptions = new ArrayList<>();
        paymentAdapter = new PaymentListAdapter(activity, paymentOptions);
        paymentSpinner.setAdapter(paymentAdapter);
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                paymentId = paymentOptions.get(position).getRating();
                AppLogger.log("PAYMENT_ID", "" + paymentId);
                paymentSpinner.setVisibility(View.GONE);
                String paymentName = paymentOptions.get(position).getComment();
                int textId = R.string.text_cash;
                if (paymentName.equals(activity.getString(R.string.text_cash))) {
                    paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.cash_new));
                } else {
                    paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card));
                    textId = R.string.text_card;
                }
                paymentTypeText.setText(activity.getResources().getString(textId));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Binds the pickup field to the places search. Choosing a suggestion geocodes the field's text
     * through the Geocoding web service with code 54, whose reply parseGeocodeDestination treats
     * as the pickup.
     */
    private void initPickupAutocomplete() {
        pickupSearchView.setAdapter(activity.placesSearch);
        pickupSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.hideKeyboard();
                // While set, the camera-idle handler skips reverse-geocoding the map centre; that
                // handler clears it on the next idle.
                mapTouched = true;
                // parseGeocodeDestination reads and clears this to route the coming reply to the
                // pickup branch.
                pickupSelected = true;
                BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                new HttpRequest(activity, "https://maps.googleapis.com/maps/api/geocode/json?address="
                        + AppUtils.encodeAddress(pickupSearchView.getText().toString()) + "&key="
                        + activity.prefs.getGoogleApiKey(), null, 54, MapFragment.this, "GET");
            }
        });
        pickupSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                clearPickupButton.setVisibility(sequence.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Listens for two local broadcasts, driver accepted and no driver found, which
     * TripStatusReceiver handles; onDestroyView unregisters it.
     */
    private void registerTripReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oohaa.client.ACCEPTED");
        filter.addAction("oohaa.client.NO_PROVIDER_FOUND");
        broadcastManager.registerReceiver(tripReceiver, filter);
    }

    /**
     * Creates the type list and a 3-column grid for it. A tap makes that type the only selected
     * one, clears the offer, takes the type's estimate and selects it; a long press shows the
     * type's description.
     */
    private void initVehicleRecycler() {
        vehicleTypes = new ArrayList<>();
        vehicleAdapter = new VehicleAdapter(activity, vehicleTypes);
        vehicleLayoutManager = new GridLayoutManager(activity, 3);
        vehicleRecycler.setLayoutManager(vehicleLayoutManager);
        vehicleRecycler.addOnItemTouchListener(new RecyclerTouchListener(activity, vehicleRecycler,
                new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                int size = vehicleTypes.size();
                for (int i = 0; i < size; i++) {
                    vehicleTypes.get(i).isSelected = false;
                }
                vehicleTypes.get(position).isSelected = true;
                // The next distance-matrix reply will request fresh fares because of this flag.
                fareEstimateRequested = true;
                selectedVehicleIndex = position;
                offerPriceText.setText("");
                serviceTypeId = vehicleTypes.get(position).getId();
                selectedFareEstimates = new ArrayList<>();
                // Keeps only the first waypoint estimate whose service type matches the tapped
                // type; with no match the list stays empty.
                for (FareEstimate fareEstimate : activity.bookingState.getWaypoints()) {
                    if (fareEstimate.getServiceTypeId().equals(serviceTypeId)) {
                        selectedFareEstimates.add(fareEstimate);
                        break;
                    }
                }
                selectVehicleType(position);
                // One column per type keeps all types in one row: 4 types give a span of 4.
                if (vehicleTypes.size() > 0) {
                    vehicleLayoutManager.setSpanCount(vehicleTypes.size());
                }
                vehicleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClick(View view, int position) {
                showVehicleDescription(position);
            }
        }));
        // The list is still empty here, so the grid keeps 3 columns until a type is tapped.
        if (vehicleTypes.size() > 0) {
            vehicleLayoutManager.setSpanCount(vehicleTypes.size());
        }
        vehicleRecycler.setAdapter(vehicleAdapter);
    }

    /**
     * Opens the date picker for a scheduled ride, unless one is already showing, starting on today
     * and ranging from now to 13 days ahead. The Select button passes the picker's year, month and
     * day to onDateSelected.
     */
    private void showDatePicker() {
        calendar.clear();
        Date now = new Date();
        calendar.setTime(now);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }
        // The listener is empty because the positive button is replaced below and its handler
        // reads the picker's fields itself.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {}
        };
        datePickerDialog = new DatePickerDialog(activity, dateSetListener, year, month, dayOfMonth);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDateSelected(datePickerDialog.getDatePicker().getYear(),
                        datePickerDialog.getDatePicker().getMonth(),
                        datePickerDialog.getDatePicker().getDayOfMonth());
            }
        });
        long currentTimeMillis = System.currentTimeMillis();
        // The minimum is now minus 1 second so today stays selectable; the maximum is now plus
        // 1,123,200,000 ms, that is 13 days of 86,400,000 ms.
        datePickerDialog.getDatePicker().setMinDate(currentTimeMillis - 1000L);
        datePickerDialog.getDatePicker().setMaxDate(currentTimeMillis + 1123200000L);
        datePickerDialog.show();
    }

    // Renders the pickup/destination info window into a bitmap for use as a marker icon
    private Bitmap createMarkerBitmap(boolean isPickup, boolean rightAligned) {
        // Inflates a fresh layout on every call and rebinds the bubble fields, the ETA texts and
        // markerPinIcon to it, so the later writes in this method and setEtaText go to this new
        // view.
        markerInfoView = getLayoutInflater().inflate(R.layout.layout_custom_marker_info, null);
        LinearLayout markerLayout = (LinearLayout) markerInfoView.findViewById(R.id.cvMarker);
        if (isPickup) {
            pickupMarkerContainer = markerLayout;
            pickupMarkerInner = (LinearLayout) markerInfoView.findViewById(R.id.cvMarker1);
        } else {
            destinationMarkerContainer = markerLayout;
            destinationMarkerInner = (LinearLayout) markerInfoView.findViewById(R.id.cvMarker1);
        }
        // rightAligned shows the outer container and binds its ETA texts, hiding the inner part;
        // otherwise the inner part and its ETA texts show and the outer container hides.
        if (rightAligned) {
            etaTimeText = (MyFontTextView) markerInfoView.findViewById(R.id.tvTimeEta);
            etaUnitText = (MyFontTextView) markerInfoView.findViewById(R.id.tvEtaUnit);
            LinearLayout otherLayout;
            if (isPickup) {
                pickupMarkerContainer.setVisibility(View.VISIBLE);
                otherLayout = pickupMarkerInner;
            } else {
                destinationMarkerContainer.setVisibility(View.VISIBLE);
                otherLayout = destinationMarkerInner;
            }
            otherLayout.setVisibility(View.GONE);
        } else {
            etaTimeText = (MyFontTextView) markerInfoView.findViewById(R.id.tvTimeEta1);
            etaUnitText = (MyFontTextView) markerInfoView.findViewById(R.id.tvEtaUnit1);
            LinearLayout otherLayout;
            if (isPickup) {
                pickupMarkerContainer.setVisibility(View.GONE);
                otherLayout = pickupMarkerInner;
            } else {
                destinationMarkerContainer.setVisibility(View.GONE);
                otherLayout = destinationMarkerInner;
            }
            otherLayout.setVisibility(View.VISIBLE);
        }
        markerPinIcon = (ImageView) markerInfoView.findViewById(R.id.ivPin);
        LinearLayout timeLayout = (LinearLayout) markerInfoView.findViewById(R.id.llTime);
        LinearLayout timeLayout1 = (LinearLayout) markerInfoView.findViewById(R.id.llTime1);
        TextView addressText = (MyFontTextView) markerInfoView.findViewById(R.id.tvAddress);
        TextView addressText1 = (MyFontTextView) markerInfoView.findViewById(R.id.tvAddress1);
        AppLogger.log("driverEta", "*******CreateMarker******" + driverEtaMinutes);
        String address;
        if (isPickup) {
            // Only the pickup bubble carries the driver's ETA, written into the texts bound above.
            setEtaText();
            timeLayout.setVisibility(View.VISIBLE);
            timeLayout1.setVisibility(View.VISIBLE);
            markerPinIcon.setImageResource(R.drawable.user_pin);
            // The == compares LatLng references, not coordinates.
            if (activity.settingsHelper.getCurrentLatLng() == activity.settingsHelper.getPickupLatLng()) {
                addressText.setText(activity.getResources().getString(R.string.text_my_location));
                address = activity.getResources().getString(R.string.text_my_location);
            } else {
                addressText.setText(activity.settingsHelper.getPickupTitle());
                address = activity.settingsHelper.getPickupTitle();
            }
        } else {
            timeLayout.setVisibility(View.GONE);
            timeLayout1.setVisibility(View.GONE);
            markerPinIcon.setImageResource(R.drawable.destination_pin);
            addressText.setText(activity.settingsHelper.getDropTitle());
            address = activity.settingsHelper.getDropTitle();
        }
        addressText1.setText(address);
        // The view is never attached to a window, so it is measured unconstrained, laid out at its
        // natural size and drawn onto an ARGB bitmap of that size to serve as a marker icon.
        markerInfoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerInfoView.layout(0, 0, markerInfoView.getMeasuredWidth(), markerInfoView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(markerInfoView.getMeasuredWidth(), markerInfoView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerInfoView.draw(canvas);
        return bitmap;
    }

    /**
     * Asks the rider to set a destination, with one dialog at a time. Closing it toggles
     * drag-to-pick mode the same way the select-destination button does: it enters the mode when
     * the confirm button is hidden, otherwise it cancels and restores the last destination.
     */
    private void showSetDestinationDialog() {
        if (setDestinationDialog == null || !setDestinationDialog.isShowing()) {
            setDestinationDialog = new NotificationDialog(activity,
                    activity.getResources().getString(R.string.text_msg_set_destination),
                    activity.getResources().getString(R.string.text_set_destination)) {
                @Override
                public void onClose() {
                    if (destinationConfirmButton.getVisibility() == View.GONE) {
                        if (lastDestinationLatLng != null && destinationMarker != null) {
                            destinationMarker.remove();
                            cameraPosition = new CameraPosition.Builder().target(lastDestinationLatLng).zoom(15.0F)
                                    .build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                        showDestinationConfirm(true);
                    } else {
                        showDestinationConfirm(false);
                        destinationSearchView.setText(previousDestinationText);
                        addDestinationMarker(lastDestinationLatLng);
                    }
                    setDestinationDialog.dismiss();
                    setDestinationDialog = null;
                }
            };
            setDestinationDialog.show();
        }
    }

    private void startVehicleListAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.car_slide_in_left);
        vehicleRecycler.startAnimation(animation);
    }

    /**
     * Opens a note dialog prefilled with the current note. Cancel only closes it; OK keeps the
     * text as the note and closes unless the text is empty.
     */
    private void showNoteDialog() {
        noteDialog = new VerifyAccountDialog(activity, activity.getResources().getString(R.string.text_note_apply),
                activity.getResources().getString(R.string.text_ok),
                activity.getResources().getString(R.string.text_cancel),
                activity.getResources().getString(R.string.text_enter_note_hint), false, note) {
            @Override
            public void onForgotPassword() {}

            @Override
            public void onHidePassword() {
                dismiss();
            }

            @Override
            public void onPasswordEntered(EditText editText) {
                // note is set before the empty check, so submitting empty text clears an earlier
                // note while the dialog stays open with a toast.
                note = editText.getText().toString();
                if (TextUtils.isEmpty(note)) {
                    AppUtils.showToast(activity.getResources().getString(R.string.msg_plz_enter_note_for_Driver),
                            activity);
                } else {
                    activity.hideKeyboard();
                    dismiss();
                }
            }
        };
        // The dialog's password field is used as a 40-character, multi-line note field without an
        // enter action.
        noteDialog.setMaxLength(40);
        noteDialog.passwordField.setSingleLine(false);
        noteDialog.passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        noteDialog.show();
    }

    /**
     * Shows the request panel and vehicle list and plays the 800 ms opening animation; when it
     * ends the surge icon is hidden and the vehicle list slides in.
     */
    private void showRequestView() {
        requestLayout.setVisibility(View.VISIBLE);
        vehicleRecycler.setVisibility(View.VISIBLE);
        vehicleListLayout.setVisibility(View.VISIBLE);
        Animation animation = new ViewAnimation(requestLayout,
                (int) activity.getResources().getDimension(R.dimen.dimen_request_view_height), 0);
        requestLayout.setAnimation(animation);
        animation.setDuration(800L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                vehicleRecycler.setVisibility(View.VISIBLE);
                vehicleListLayout.setVisibility(View.VISIBLE);
                getSurgeNow(surgeStartHour, surgeEndHour, activity.bookingState.getCityName());
                surgeIcon.setVisibility(View.GONE);
                startVehicleListAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * Opens the offer dialog, one at a time, with the current offer, the selected type's price and
     * the currency kept as the route summary. Confirming sets the offer text and userOfferPrice,
     * which the trip requests send.
     */
    private void showOfferDialog() {
        if (offerDialog != null && offerDialog.isShowing()) {
            return;
        }
        // The suggested price is the selected type's price cut to an int: 12.9 gives "12". The
        // fare-estimate button checks that the type list is not empty before calling this.
        String price = String.valueOf((int) vehicleTypes.get(selectedVehicleIndex).getPrice());
        offerDialog = new OfferDialog(activity, userOfferPrice, price, activity.bookingState.getRouteSummary()) {
            @Override
            public void onConfirm(String offerText, String offerPrice) {
                offerPriceText.setText(offerText);
                userOfferPrice = offerPrice;
                offerCurrencyText.setText(activity.bookingState.getRouteSummary());
                dismiss();
            }
        };
        offerDialog.show();
    }

    /**
     * Asks the server to give the trip to the chosen driver (code 85) and shows a progress dialog
     * that parseAssignProvider removes.
     */
    private void assignProvider(DriverOffer provider) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            jsonObject.accumulate("provider_id", provider.getId());
            jsonObject.accumulate("trip_id", activity.prefs.getTripId());
            AppUtils.showProgressDialog(activity, "", false, null);
            new HttpRequest(activity, "https://api.server.example/user_assign_provider", jsonObject, 85, this,
                    "POST");
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Opens the payment dialog, one at a time, over paymentOptions. An option named like the cash
     * string sets mode 1 and the cash icon, any other sets mode 0 and the card icon, matching
     * setPaymentMode.
     */
    private void showPaymentDialog() {
        if (paymentDialog != null && paymentDialog.isShowing()) {
            return;
        }
        paymentDialog = new PaymentSelectionDialog(activity, paymentOptions) {
            @Override
            public void onMethodSelected(Rating paymentOption) {
                paymentId = paymentOption.getRating();
                AppLogger.log("PAYMENT_ID", "" + paymentId);
                int paymentMode;
                if (paymentOption.getComment().equals(activity.getString(R.string.text_cash))) {
                    paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.cash_new));
                    paymentTypeText.setText(activity.getResources().getString(R.string.text_cash));
                    paymentMode = 1;
                } else {
                    paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card));
                    paymentTypeText.setText(activity.getResources().getString(R.string.text_card));
                    paymentMode = 0;
                }
                activity.bookingState.setPaymentMode(paymentMode);
                paymentDialog.dismiss();
            }
        };
        paymentDialog.show();
    }

    /**
     * Midpoint of two values in either order: 10 and 20 give 15, as do 20 and 10.
     */
    private double midLatitude(double first, double second) {
        if (first > second) {
            return second + (first - second) / 2.0;
        }
        return first + (second - first) / 2.0;
    }

    /**
     * Shown for error 464 on either trip request: cancel closes it and the other button opens the
     * mail app.
     */
    private void showPaymentPendingDialog() {
        new ConfirmDialog(activity, activity.getResources().getString(R.string.text_payment_pending),
                activity.getResources().getString(R.string.error_code_464),
                activity.getResources().getString(R.string.text_cancel),
                activity.getResources().getString(R.string.text_email)) {
            @Override
            public void onNegative() {
                dismiss();
            }

            @Override
            public void onPositive() {
                dismiss();
                activity.openMailApp();
            }
        }.show();
    }

    /**
     * Same plain midpoint as midLatitude: 30 and 40 give 35.
     */
    private double midLongitude(double first, double second) {
        if (first > second) {
            return second + (first - second) / 2.0;
        }
        return first + (second - first) / 2.0;
    }

    /**
     * Offered after no driver was found, one dialog at a time. No closes it and the cancel dialog;
     * yes re-sends the trip when a destination address is held, or asks for a destination first.
     */
    private void showRequestAgainDialog() {
        if (requestAgainDialog != null && requestAgainDialog.isShowing()) {
            return;
        }
        requestAgainDialog = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.text_request_again),
                activity.getResources().getString(R.string.msg_if_you_want_request_again),
                activity.getResources().getString(R.string.text_yes),
                activity.getResources().getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                dismiss();
                activity.dismissCancelDialog();
            }

            @Override
            public void onPositive() {
                dismiss();
                if (TextUtils.isEmpty(destinationAddress)) {
                    showSetDestinationDialog();
                } else {
                    createTrip(!TextUtils.isEmpty(destinationAddress));
                }
            }
        };
        requestAgainDialog.show();
    }

    /**
     * Restarts the provider wait timer only for a new driver id (the trip's current_provider),
     * compared case-insensitively, so repeated status polls for the same driver do not reset it.
     * Callers clear lastTripId to force a restart, and tripId must be non-null.
     */
    private void checkTripChanged(String tripId) {
        if (!tripId.equalsIgnoreCase(lastTripId)) {
            activity.startProviderWaitTimer(this);
            lastTripId = tripId;
        }
    }

    /**
     * Offered when no driver is near. Cancel resets vehicle selection; ride later opens it but
     * greys out Ride Now and makes it unclickable, leaving the ride-later path.
     */
    private void showNoProviderDialog() {
        new ConfirmDialog(activity, activity.getResources().getString(R.string.text_ride_later),
                activity.getResources().getString(R.string.msg_no_provider_found_ride_later),
                activity.getResources().getString(R.string.text_ride_later),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onNegative() {
                showVehicleSelection(false);
                dismiss();
            }

            @Override
            public void onPositive() {
                showVehicleSelection(true);
                rideNowButton.setClickable(false);
                rideNowButton.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(),
                        R.color.color_app_button_deselect, null));
                dismiss();
            }
        }.show();
    }

    /**
     * Rebuilds the payment choices from the two prefs flags. Card off: cash only, with the chooser
     * locked and the list reduced to cash. Card on and cash off: card mode, chooser locked, the
     * parsed gateways kept and no cash added. Both on: cash by default, both floats shown, and
     * cash appended after the gateways.
     */
    private void setPaymentOptions() {
        Rating cashOption;
        if (activity.prefs.getIsPaymentModeCard() == 0) {
            cardLayout.setVisibility(View.GONE);
            setPaymentMode(false);
            selectPaymentButton.setClickable(false);
            paymentOptions.clear();
            cashOption = new Rating();
        } else {
            if (activity.prefs.getIsPaymentModeCash() == 0) {
                cashLayout.setVisibility(View.GONE);
                setPaymentMode(true);
                selectPaymentButton.setClickable(false);
                return;
            }
            setPaymentMode(false);
            cardLayout.setVisibility(View.VISIBLE);
            cashLayout.setVisibility(View.VISIBLE);
            cashOption = new Rating();
        }
        // Cash is option id 1 in every branch that adds it.
        cashOption.setRating(1);
        cashOption.setComment(activity.getResources().getString(R.string.text_cash));
        paymentOptions.add(cashOption);
    }

    /**
     * Opens a 24-hour time picker, one at a time, for the day of month chosen in the date picker.
     * The hour and minute of now are kept so a same-day pick can be checked against the pre-start
     * buffer before onTimeSelected runs.
     */
    private void showTimePicker(final int day) {
        calendar.clear();
        Date now = new Date();
        calendar.setTime(now);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        AppLogger.log("hour", "" + hour);
        AppLogger.log("minute", "" + minute);
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                if (view.isShown()) {
                    AppLogger.log("onTimeSet", "onTimeSetCalled");
                    // Only same-day picks are checked. A time fewer than the buffer minutes ahead
                    // is rejected, across hour boundaries too. With now 10:20 and a 15-minute
                    // buffer, 10:30 is rejected, and 10:40 and 11:00 are accepted.
                    if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
                        if ((hourOfDay * 60 + minuteOfHour) - (hour * 60 + minute)
                                < activity.prefs.getScheduledRequestPreStartMinute()) {
                            AppUtils.showToast(activity.getResources()
                                    .getString(R.string.msg_create_trip_for_onward_time), activity);
                            return;
                        }
                        AppLogger.log("TimeIs=", "valid");
                    }
                    onTimeSelected(view, hourOfDay, minuteOfHour);
                }
            }
        }, hour, minute, true);
        // The picker opens at now plus the buffer on today; Calendar carries the overflow, so
        // 10:50 plus 15 minutes shows 11:05. Other days open at the current time. Only the day of
        // month is compared, which the date picker's 13-day range keeps unambiguous.
        if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            calendar.set(Calendar.MINUTE, minute + activity.prefs.getScheduledRequestPreStartMinute());
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        } else {
            timePickerDialog.updateTime(hour, minute);
        }
        timePickerDialog.show();
    }

    // Returns 1 when the server's current hour falls inside the surge window
    private int getSurgeNow(String startHour, String endHour, String serverTime) {
        // Surge off returns 0 without reading the hour text.
        if (surgeEnabled) {
            AppLogger.log("SERVER_ZONE", activity.bookingState.getCountryCode());
            int serverHour = getServerHour(serverTime);
            AppLogger.log("SERVER_HOUR", "" + serverHour);
            // A start at or after the end wraps past midnight: with 22 and 4, hours 22, 23 and 0
            // to 4 return 1 and 9 returns 0. Equal bounds such as 5 and 5 match every hour.
            if (Integer.valueOf(startHour).intValue() >= Integer.valueOf(endHour).intValue()) {
                Log.d("DIFF DAY", "**************DIFF DAY****************");
                if (Integer.valueOf(startHour).intValue() <= serverHour
                        || Integer.valueOf(endHour).intValue() >= serverHour) {
                    return 1;
                }
            } else {
                // An ordinary window with both bounds included: with 8 and 17, hours 8 to 17
                // return 1 and 18 returns 0.
                Log.d("SAME DAY", "***********SAME DAY*********");
                if (Integer.valueOf(startHour).intValue() <= serverHour
                        && serverHour <= Integer.valueOf(endHour).intValue()) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Shows a full-width dialog with the type's name, description and a 200 by 200 image that
     * falls back to a placeholder drawable on error; the dialog cannot be cancelled, so only OK
     * closes it.
     */
    private void showVehicleDescription(int position) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_type_descreption);
        TextView descriptionText = (MyFontTextView) dialog.findViewById(R.id.tvTypeDescriptionDialog);
        TextView nameText = (MyFontTextView) dialog.findViewById(R.id.tvTypeNameDialog);
        ImageView typeImage = (ImageView) dialog.findViewById(R.id.ivTypeImageDialog);
        dialog.findViewById(R.id.imageButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        nameText.setText(vehicleTypes.get(position).getTypeName());
        descriptionText.setText(vehicleTypes.get(position).getDescription());
        ImageLoader.with(activity).load(vehicleTypes.get(position).getTypeImageUrl())
                .apply(new RequestOptions().override(200, 200).error(R.drawable.ellipse))
                .transition(DrawableTransitionOptions.withCrossFade()).into(typeImage);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(attributes);
        dialog.setCancelable(false);
        dialog.show();
    }

    // Returns 1 when the hour at the scheduled start time falls inside the surge window
    private int getSurgeAt(String startHour, String endHour, long offsetMillis) {
        // The hour is taken from the device clock and default time zone at now plus offsetMillis,
        // not from server time. Bounds are inclusive and a start at or after the end wraps past
        // midnight, as in getSurgeNow. With 7 and 9, hours 7, 8 and 9 return 1.
        if (surgeEnabled) {
            Calendar startCalendar = Calendar.getInstance();
            // offsetMillis is scheduledTimeOffset, so 3,600,000 ms reads the hour one hour from
            // now.
            startCalendar.setTimeInMillis(offsetMillis + System.currentTimeMillis());
            int startHourOfDay = startCalendar.get(Calendar.HOUR_OF_DAY);
            AppLogger.log("SERVER_HOUR_FUTURE", "" + startHourOfDay);
            if (Integer.valueOf(startHour).intValue() >= Integer.valueOf(endHour).intValue()
                    ? Integer.valueOf(startHour).intValue() <= startHourOfDay
                            || Integer.valueOf(endHour).intValue() >= startHourOfDay
                    : Integer.valueOf(startHour).intValue() <= startHourOfDay
                            && startHourOfDay <= Integer.valueOf(endHour).intValue()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Plays the slide on the visible float, cash first, then hides both floats 300 ms later so the
     * animation can run before they disappear.
     */
    private void hidePaymentMenu() {
        Animation animation;
        LinearLayout layout;
        if (cashLayout.getVisibility() == View.VISIBLE) {
            animation = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            layout = cashLayout;
        } else {
            animation = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            layout = cardLayout;
        }
        layout.startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.GONE);
            }
        }, 300L);
        paymentMenuOpen = false;
    }

    /**
     * Moves from the pickup step on. It needs pickup text that is not the waiting-for-address
     * text. With drivers near it opens vehicle selection with Ride Now enabled; with none it
     * offers the no-driver dialog, or does nothing when no types are loaded. A pickup pin is added
     * in both of the first two cases.
     */
    private void onContinue() {
        if (!pickupSearchView.getText().toString().isEmpty() && !TextUtils.equals(pickupSearchView.getText().toString(),
                activity.getResources().getString(R.string.text_waiting_for_address))) {
            if (nearbyProviderCount != 0) {
                showVehicleSelection(true);
                rideNowButton.setClickable(true);
                rideNowButton.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.selector_rect_shape_blue, null));
            } else {
                if (vehicleTypes.isEmpty()) {
                    return;
                }
                showNoProviderDialog();
            }
            addPickupMarker();
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.msg_plz_select_pic_up_add), activity);
        }
    }

    private void clearDestinationAddress() {
        destinationAddress = "";
    }

    /**
     * Sends a scheduled trip (code 29) from pickupLatLng, the held addresses, payment mode, type,
     * note, offer and the start offset, with a loader that parseCreateFutureTrip removes.
     */
    private void createFutureTrip(boolean withDestination) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a destination the three destination keys are still sent, as empty strings.
            if (withDestination && destinationLatLng != null) {
                jsonObject.accumulate("d_latitude", destinationLatLng.latitude);
                jsonObject.accumulate("d_longitude", destinationLatLng.longitude);
                jsonObject.accumulate("destination_address", destinationAddress);
            } else {
                jsonObject.accumulate("destination_address", "");
                jsonObject.accumulate("d_latitude", "");
                jsonObject.accumulate("d_longitude", "");
            }
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("is_schedule_trip", Boolean.TRUE);
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            jsonObject.accumulate("latitude", String.valueOf(pickupLatLng.latitude));
            jsonObject.accumulate("longitude", String.valueOf(pickupLatLng.longitude));
            jsonObject.accumulate("source_address", pickupAddress);
            jsonObject.accumulate("timezone", AppUtils.getTimeZone());
            jsonObject.accumulate("payment_mode", activity.bookingState.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("note", note);
            jsonObject.accumulate("user_offer_price", userOfferPrice);
            // start_time is the offset in milliseconds from now, not a clock time; the surge check
            // uses the same offset.
            jsonObject.accumulate("start_time", scheduledTimeOffset);
            jsonObject.accumulate("is_surge_hours", getSurgeAt(surgeStartHour, surgeEndHour, scheduledTimeOffset));
            JSONArray fareArray = new JSONArray();
            activity.bookingState.getWaypoints();
            // The request, and its loader, go out only when an estimate for the chosen type is
            // held; each row carries its own estimate's service type id.
            if (selectedFareEstimates.size() > 0) {
                for (FareEstimate fareEstimate : selectedFareEstimates) {
                    JSONObject fareObject = new JSONObject();
                    fareObject.accumulate("service_type_id", fareEstimate.getServiceTypeId());
                    fareObject.accumulate("trip_type", fareEstimate.getTripType());
                    fareObject.accumulate("time", fareEstimate.getTime());
                    fareObject.accumulate("distance", fareEstimate.getDistance());
                    fareObject.accumulate("is_min_fare_used", fareEstimate.getMinFareUsed());
                    fareObject.accumulate("base_price", fareEstimate.getBasePrice());
                    fareObject.accumulate("price_per_unit_distance", fareEstimate.getPricePerUnitDistance());
                    fareObject.accumulate("price_per_unit_time", fareEstimate.getPricePerUnitTime());
                    fareObject.accumulate("estimated_fare", fareEstimate.getEstimatedFare() != null
                            ? (Object) fareEstimate.getEstimatedFare() : Integer.valueOf(0));
                    fareArray.put(fareObject);
                }
                jsonObject.accumulate("response", fareArray);
                new HttpRequest(activity, "https://api.server.example/createtrip", jsonObject, 29, this, "POST");
                AppUtils.showProgressDialog(activity,
                        activity.getResources().getString(R.string.msg_waiting_for_booking), false, null);
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Drops a plain destination pin and keeps it as destinationMarker; a null position does
     * nothing.
     */
    private void addDestinationMarker(LatLng latLng) {
        if (latLng != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory
                    .fromBitmap(AppUtils.loadBitmap(activity, R.drawable.destination_pin));
            destinationMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .title(activity.getResources().getString(R.string.text_destination)).icon(icon));
        }
    }

    /**
     * Sends a ride-now trip (code 10) with the pickup from settings, the held addresses, payment
     * mode, type, note, offer and a surge flag. Without an estimate for the chosen type only a
     * toast is shown.
     */
    private void createTrip(boolean withDestination) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (withDestination && destinationLatLng != null) {
                jsonObject.accumulate("d_latitude", destinationLatLng.latitude);
                jsonObject.accumulate("d_longitude", destinationLatLng.longitude);
                jsonObject.accumulate("destination_address", destinationAddress);
            } else {
                jsonObject.accumulate("destination_address", "");
                jsonObject.accumulate("d_latitude", "");
                jsonObject.accumulate("d_longitude", "");
            }
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            // Pickup is sent from settingsHelper as numbers here, while the scheduled request
            // sends pickupLatLng as strings.
            jsonObject.accumulate("latitude", activity.settingsHelper.getPickupLatLng().latitude);
            jsonObject.accumulate("longitude", activity.settingsHelper.getPickupLatLng().longitude);
            jsonObject.accumulate("source_address", pickupAddress);
            jsonObject.accumulate("timezone", AppUtils.getTimeZone());
            jsonObject.accumulate("payment_mode", activity.bookingState.getPaymentMode());
            jsonObject.accumulate("service_type_id", serviceTypeId);
            jsonObject.accumulate("note", note);
            jsonObject.accumulate("user_offer_price", userOfferPrice);
            jsonObject.accumulate("is_surge_hours",
                    getSurgeNow(surgeStartHour, surgeEndHour, activity.bookingState.getCityName()));
            JSONArray fareArray = new JSONArray();
            activity.bookingState.getWaypoints();
            if (selectedFareEstimates.size() > 0) {
                for (FareEstimate fareEstimate : selectedFareEstimates) {
                    JSONObject fareObject = new JSONObject();
                    AppLogger.log("fareEstimate1d:>>", fareEstimate.toString());
                    // Rows carry the selected serviceTypeId rather than the estimate's own id; the
                    // estimate was picked to match it.
                    fareObject.accumulate("service_type_id", serviceTypeId);
                    fareObject.accumulate("trip_type", fareEstimate.getTripType());
                    fareObject.accumulate("time", fareEstimate.getTime());
                    fareObject.accumulate("distance", fareEstimate.getDistance());
                    fareObject.accumulate("is_min_fare_used", fareEstimate.getMinFareUsed());
                    fareObject.accumulate("base_price", fareEstimate.getBasePrice());
                    fareObject.accumulate("price_per_unit_distance", fareEstimate.getPricePerUnitDistance());
                    fareObject.accumulate("price_per_unit_time", fareEstimate.getPricePerUnitTime());
                    fareObject.accumulate("estimated_fare", fareEstimate.getEstimatedFare() != null
                            ? (Object) fareEstimate.getEstimatedFare() : Integer.valueOf(0));
                    fareArray.put(fareObject);
                }
                jsonObject.accumulate("response", fareArray);
                new HttpRequest(activity, "https://api.server.example/createtrip", jsonObject, 10, this, "POST");
                AppUtils.showProgressDialog(activity,
                        activity.getResources().getString(R.string.msg_waiting_for_request_trip), false, null);
            } else {
                AppUtils.showToast("System is not responding. Try again", activity);
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Puts the chosen day on the shared calendar, which keeps the time of day set when the picker
     * opened, and stores it as scheduledDateMillis. A day inside the picker's range opens the time
     * picker for that day of month; one outside shows a toast.
     */
    private void onDateSelected(int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        long maxDate = datePickerDialog.getDatePicker().getMaxDate();
        long minDate = datePickerDialog.getDatePicker().getMinDate();
        long selectedMillis = calendar.getTimeInMillis();
        scheduledDateMillis = selectedMillis;
        Date max = new Date(maxDate);
        Date min = new Date(minDate);
        Date selected = new Date(selectedMillis);
        AppLogger.log("maxDate", "" + maxDate);
        AppLogger.log("minDate", "" + minDate);
        AppLogger.log("selectedDate", "" + selectedMillis);
        // Date.compareTo returns -1, 0 or 1, so this keeps minDate ≤ selected ≤ maxDate with both
        // bounds included.
        if (selected.compareTo(max) != 1 && selected.compareTo(min) != -1) {
            AppLogger.log("selectedDate=", activity.responseParser.dateTimeFormat.format(Long.valueOf(selectedMillis)));
            showTimePicker(dayOfMonth);
        } else {
            AppLogger.log("selectedDate=", "notValid");
            AppUtils.showToast(activity.getResources().getString(R.string.msg_create_request_48_hrs), activity);
        }
    }

    /**
     * Adds a plain pickup pin at pickupLatLng; onContinue calls it when vehicle selection opens or
     * the no-driver dialog is offered.
     */
    private void addPickupMarker() {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(
                ResourcesCompat.getDrawable(activity.getResources(), R.drawable.user_pin, null)));
        googleMap.addMarker(new MarkerOptions().position(pickupLatLng)
                .title(activity.getResources().getString(R.string.text_pick_up)).icon(icon));
    }

    /**
     * Joins the chosen day with the chosen hour and minute and turns it into an offset from now:
     * 14:30 picked at 14:00 today gives about 1,800,000 ms. The destination is included only when
     * the destination field has text.
     */
    private void onTimeSelected(TimePicker picker, int hourOfDay, int minute) {
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.clear();
        selectedCalendar.setTime(new Date(scheduledDateMillis));
        selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedCalendar.set(Calendar.MINUTE, minute);
        scheduledTimeOffset = selectedCalendar.getTimeInMillis() - System.currentTimeMillis();
        AppLogger.log("selectedDateAndTime", "" + scheduledTimeOffset);
        createFutureTrip(!TextUtils.isEmpty(destinationSearchView.getText().toString()));
    }

    /**
     * Handles a cancel reply. Success clears lastTripId, stops status polling and leaves request
     * mode; failure resets vehicle selection and shows the error. Both remove the loader and the
     * cancel dialog.
     */
    private void parseCancelTrip(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                lastTripId = "";
                activity.stopStatusPolling();
                activity.dismissCancelDialog();
                requestMode = false;
                AppUtils.removeProgressDialog();
                AppUtils.showToast(jsonObject.getString("message"), activity);
            } else {
                AppUtils.removeProgressDialog();
                activity.dismissCancelDialog();
                showVehicleSelection(false);
                AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Focus is turned off while the text is set, and on API 17 and later setText with false skips
     * filtering, so the suggestion list does not open. The full address is kept in
     * destinationAddress and the formatted form is shown.
     */
    private void setDestinationText(String address) {
        destinationSearchView.setFocusable(false);
        destinationSearchView.setFocusableInTouchMode(false);
        destinationAddress = address;
        if (Build.VERSION.SDK_INT >= 17) {
            destinationSearchView.setText(AppUtils.formatAddress(address), false);
        } else {
            destinationSearchView.setText(AppUtils.formatAddress(address));
        }
        AppLogger.log("TRIM", AppUtils.formatAddress(destinationSearchView.getText().toString()));
        destinationSearchView.setTextColor(Color.WHITE);
        destinationSearchView.setFocusable(true);
        destinationSearchView.setFocusableInTouchMode(true);
    }

    /**
     * Handles the ride-now reply (code 10). When the parser accepts it, status polling starts, the
     * cancel dialog shows and a non-empty destination text is stored on the booking. Error 464
     * opens the payment-pending dialog; other errors show a toast. The loader goes in every case.
     */
    private void parseCreateTrip(String response) {
        if (activity.responseParser.parseProviderAccepted(response)) {
            activity.startStatusPolling();
            activity.showCancelTripDialog(this);
            String destinationText = destinationSearchView.getText().toString();
            if (!destinationText.isEmpty()) {
                activity.bookingState.setTripDestinationAddress(destinationText);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
                }
            } catch (JSONException e) {
                AppLogger.logException(TAG, e);
            }
        }
        AppUtils.removeProgressDialog();
    }

    /**
     * Writes the ETA into the bubble being built: 2.6 minutes shows "3" with the plural unit, 0.4
     * shows "0" with the singular, and null or -1 and below show a blank with the singular.
     */
    private void setEtaText() {
        AppLogger.log("driverEta", "" + driverEtaMinutes);
        String unitText;
        if (driverEtaMinutes != null && driverEtaMinutes > -1.0) {
            etaTimeText.setText(String.format("%.0f", driverEtaMinutes));
            if (driverEtaMinutes > 1.0) {
                unitText = activity.getResources().getString(R.string.text_unit_min).concat("s");
            } else {
                unitText = activity.getResources().getString(R.string.text_unit_min);
            }
        } else {
            etaTimeText.setText(activity.getResources().getString(R.string.text_blank));
            unitText = activity.getResources().getString(R.string.text_unit_min);
        }
        etaUnitText.setText(unitText);
    }

    /**
     * Handles a distance-matrix reply (code 23), removing the loader first. It copies the held
     * addresses from settings, stores distance and time when trackFareEstimate is set, and
     * requests fares when fareEstimateRequested is set, clearing both flags.
     */
    private void parseDistanceMatrix(String response) {
        HashMap<String, String> distanceMatrix = activity.responseParser.parseDistanceMatrix(response);
        AppUtils.removeProgressDialog();
        if (distanceMatrix != null) {
            showEtaProgress(false);
            String distance = distanceMatrix.get("distance");
            // The traffic duration is used when present, else the plain one; departure_time=now in
            // the request asks the service for traffic times.
            String duration = distanceMatrix.get(TextUtils.isEmpty(distanceMatrix.get("duration_in_traffic"))
                    ? "duration" : "duration_in_traffic");
            Math.ceil(Double.valueOf(duration) / 60.0);
            Double distanceValue = Double.valueOf(distance);
            destinationAddress = activity.settingsHelper.getDropAddress();
            pickupAddress = activity.settingsHelper.getPickupAddress();
            if (trackFareEstimate) {
                fareDistance = distanceValue;
                fareTime = Double.valueOf(duration);
                AppLogger.log("fareEstDistance", "******getDistanceMatrixResponse******" + fareDistance);
                AppLogger.log("fareEstTime", "*****getDistanceMatrixResponse*********" + fareTime);
            }
            trackFareEstimate = false;
            if (fareEstimateRequested) {
                getFareEstimate(distanceValue, Double.valueOf(duration), serviceTypeId);
            } else {
                pickupLayout.getVisibility();
            }
            fareEstimateRequested = false;
        }
    }

    private Marker addDriverMarker(LatLng position, float bearing, String adminTypeId, int index) {
        // carIcon is a shared field. It is set from the cache for this driver's type, and a cache
        // miss draws the default car.
        if (carIconCache.containsKey(adminTypeId)) {
            carIcon = carIconCache.get(adminTypeId);
        } else {
            carIcon = null;
        }
        Marker marker;
        if (carIcon != null) {
            marker = googleMap.addMarker(new MarkerOptions().position(position).icon(carIcon).rotation(bearing));
        } else {
            BitmapDescriptor defaultIcon = BitmapDescriptorFactory
                    .fromBitmap(AppUtils.loadBitmap(activity, R.drawable.driver_car));
            // Default-car markers get z-index 1, above the 0.5 of the pickup markers, so the car
            // draws on top where they overlap.
            marker = googleMap.addMarker(new MarkerOptions().position(position).icon(defaultIcon).rotation(bearing)
                    .zIndex(1.0F));
            marker.setZIndex(1.0F);
        }
        return marker;
    }

    /**
     * Handles the nearest driver's time reply (code 60) and always removes the loader. The ETA and
     * pickup bubble change only while the request panel is visible and a bubble has been inflated.
     */
    private void parseDriverEta(String response) {
        HashMap<String, String> distanceMatrix = activity.responseParser.parseDistanceMatrix(response);
        if (distanceMatrix != null) {
            showEtaProgress(false);
            String distance = distanceMatrix.get("distance");
            String duration = distanceMatrix.get(TextUtils.isEmpty(distanceMatrix.get("duration_in_traffic"))
                    ? "duration" : "duration_in_traffic");
            if (etaTimeText != null && requestLayout.getVisibility() == View.VISIBLE) {
                // The duration is taken as seconds: 150 gives 2.5 minutes, which setEtaText shows
                // as "3" with the plural unit.
                driverEtaMinutes = Double.valueOf(duration) / 60.0;
                if (pickupMarker != null) {
                    pickupMarker.remove();
                }
                BitmapDescriptor icon;
                // The bubble is rebuilt on the side chosen last, since createMarkerBitmap reads
                // driverEtaMinutes and the old icon still shows the old time. pickupMarkerOptions
                // comes from setMarkers.
                if (pickupMarkerLeft) {
                    icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(true, true));
                    pickupMarkerOptions.anchor(0.9F, 1.0F);
                } else {
                    pickupMarkerLeft = false;
                    pickupMarkerOptions.anchor(0.1F, 1.0F);
                    icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(true, false));
                }
                pickupMarker = googleMap.addMarker(pickupMarkerOptions.position(pickupLatLng)
                        .title(activity.getResources().getString(R.string.text_pick_up)).icon(icon));
            }
            AppLogger.log("driverEta", "*******getDriverEtaResponse******" + driverEtaMinutes);
        }
        AppUtils.removeProgressDialog();
    }

    /**
     * Frames all given markers, keeping the map_bound margin in pixels. Padding is reset before
     * the bounds update is built and set again only with autoCenter, so the visible area leaves
     * room for the top and bottom panels. An empty list makes LatLngBounds.Builder.build throw;
     * setMarkers calls this inside a try.
     */
    private void fitBounds(boolean animate, ArrayList<Marker> markers) {
        googleMap.setPadding(0, 0, 0, 0);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int size = markers.size();
        AppLogger.log("driverListSize", "*****" + size);
        for (int i = 0; i < size; i++) {
            builder.include(markers.get(i).getPosition());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                activity.getResources().getDimensionPixelSize(R.dimen.map_bound));
        if (autoCenter) {
            googleMap.setPadding(0, (int) activity.getResources().getDimension(R.dimen.map_padding_top), 0,
                    (int) activity.getResources().getDimension(R.dimen.map_padding_bottom));
        }
        if (animate) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Plain requests use code 23, handled by parseDistanceMatrix; code 60 is kept for a driver's
     * time to the pickup.
     */
    private void requestDistanceMatrix(LatLng origin, LatLng destination) {
        requestDistanceMatrix(origin, destination, 23);
    }

    /**
     * Builds a Distance Matrix web request from one origin to one destination, with the API key
     * and departure time now; nothing is sent unless both points are set.
     */
    private void requestDistanceMatrix(LatLng origin, LatLng destination, int serviceCode) {
        if (destination != null && origin != null) {
            String origins = "origins=" + origin.latitude + "," + origin.longitude;
            String destinations = "&destinations=" + destination.latitude + "," + destination.longitude + "&key=";
            String url = "https://maps.googleapis.com/maps/api/distancematrix/json?" + origins + destinations
                    + activity.prefs.getGoogleApiKey() + "&departure_time=now";
            new HttpRequest(activity, url, null, serviceCode, this, "GET");
        }
    }

    /**
     * The flag is static, so every instance of this fragment shares it.
     */
    private static void setMapTouched(boolean touched) {
        mapTouched = touched;
    }

    /**
     * Handles a fare-estimate reply (code 26 or 72). Each estimate's fare is copied to the type
     * with the same id and the list is redrawn, then the selected type's estimate is kept, an open
     * estimate dialog closes and, when flagged, the route is requested.
     */
    private void parseFareEstimate(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        boolean parsed = activity.responseParser.parseFareEstimates(response);
        AppUtils.removeProgressDialog();
        if (parsed) {
            // For each estimate the first type with the same id takes its fare; types with no
            // estimate keep their previous value.
            for (int i = 0; i < activity.bookingState.getWaypoints().size(); i++) {
                for (int j = 0; j < vehicleTypes.size(); j++) {
                    if (vehicleTypes.get(j).getId()
                            .equals(activity.bookingState.getWaypoints().get(i).getServiceTypeId())) {
                        vehicleTypes.get(j).estimatedFare =
                                activity.bookingState.getWaypoints().get(i).getEstimatedFare();
                        break;
                    }
                }
            }
            vehicleAdapter.notifyDataSetChanged();
            selectedFareEstimates.clear();
            // After each estimate, the kept estimate is the selected type's, as when a type is
            // tapped, or none if that type has no estimate.
            for (FareEstimate fareEstimate : activity.bookingState.getWaypoints()) {
                if (fareEstimate.getServiceTypeId().equals(serviceTypeId)) {
                    selectedFareEstimates.add(fareEstimate);
                    break;
                }
            }
            activity.bookingState.getEstimatedDistance();
            String.valueOf(activity.bookingState.getEstimatedTime());
            if (estimateDialog != null && estimateDialog.isShowing()) {
                estimateDialog.dismiss();
                estimateDialog = null;
            }
            // The route is requested at most once per setting of the flag, and only in request
            // mode.
            if (drawRouteAfterEstimate && requestMode) {
                drawRouteAfterEstimate = false;
                directionsHelper.getDirections(pickupLatLng, destinationLatLng,
                        activity.prefs.getGoogleApiKey());
            }
        }
    }

    /**
     * Draws both ends of the trip. Each given end gets a dot and an info bubble, its old bubble is
     * removed first, and both bubbles go into mapMarkers for the camera fit. A null end keeps its
     * previous coordinates in pickupLat and the related fields; a null destination only removes
     * the old bubble.
     */
    private void setMarkers(LatLng pickup, LatLng destination, boolean keepCamera) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        pickupPoint = googleMap.getProjection().toScreenLocation(pickup);
        destinationPoint = googleMap.getProjection().toScreenLocation(destination);
        if (pickup != null) {
            pickupLat = pickup.latitude;
            pickupLng = pickup.longitude;
        }
        if (destination != null) {
            destinationLat = destination.latitude;
            destinationLng = destination.longitude;
        }
        midLatitude(pickupLat, destinationLat);
        midLongitude(pickupLng, destinationLng);
        mapMarkers.clear();
        if (pickup != null) {
            // The dot marks the exact point; it is not kept in any field and only
            // googleMap.clear() removes it. The bubble is a second marker at the same point.
            pickupMarkerOptions = new MarkerOptions();
            BitmapDescriptor dotIcon = BitmapDescriptorFactory.fromBitmap(
                    AppUtils.drawableToBitmap(AppCompatResources.getDrawable(activity, R.drawable.dot_icon)));
            googleMap.addMarker(pickupMarkerOptions.position(pickup)
                    .title(activity.getResources().getString(R.string.text_pick_up)).icon(dotIcon).zIndex(0.5F));
            if (pickupMarker != null) {
                pickupMarker.remove();
            }
            Bitmap bitmap;
            // Sides follow latitude: with pickup at 10.5 and destination at 10.2, the pickup uses
            // the right-aligned bubble anchored at 0.9 and the destination the left one anchored
            // at 0.1; otherwise the sides swap.
            if (pickupLat > destinationLat) {
                pickupMarkerOptions.anchor(0.9F, 1.0F);
                bitmap = createMarkerBitmap(true, true);
            } else {
                pickupMarkerOptions.anchor(0.1F, 1.0F);
                bitmap = createMarkerBitmap(true, false);
            }
            BitmapDescriptor infoIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            pickupMarker = googleMap.addMarker(pickupMarkerOptions.position(pickup)
                    .title(activity.getResources().getString(R.string.text_pick_up)).icon(infoIcon).zIndex(0.5F));
            pickupMarker.setZIndex(0.5F);
            mapMarkers.add(pickupMarker);
        }
        Marker oldDestinationMarker = destinationMarker;
        if (destination != null) {
            if (oldDestinationMarker != null) {
                oldDestinationMarker.remove();
            }
            destinationMarkerOptions = new MarkerOptions();
            BitmapDescriptor dotIcon = BitmapDescriptorFactory
                    .fromBitmap(AppUtils.loadBitmap(activity, R.drawable.dot_icon));
            googleMap.addMarker(destinationMarkerOptions.position(destination)
                    .title(activity.getResources().getString(R.string.text_destination)).icon(dotIcon));
            Bitmap bitmap;
            if (pickupLat > destinationLat) {
                destinationMarkerOptions.anchor(0.1F, 1.0F);
                bitmap = createMarkerBitmap(false, false);
            } else {
                destinationMarkerOptions.anchor(0.9F, 1.0F);
                bitmap = createMarkerBitmap(false, true);
            }
            BitmapDescriptor infoIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            destinationMarker = googleMap.addMarker(destinationMarkerOptions.position(destination)
                    .title(activity.getResources().getString(R.string.text_destination)).icon(infoIcon));
            mapMarkers.add(destinationMarker);
            // fitBounds is wrapped so that an exception from the camera update is only logged.
            if (!keepCamera) {
                try {
                    fitBounds(true, mapMarkers);
                } catch (Exception e) {
                    AppLogger.logException("tripFragment", e);
                }
            }
        } else {
            if (oldDestinationMarker != null) {
                oldDestinationMarker.remove();
            }
            // Without a destination the camera zooms to 15 on the settings' pickup, with padding
            // reset.
            if (!keepCamera) {
                googleMap.setPadding(0, 0, 0, 0);
                if (activity.settingsHelper.getPickupLatLng() != null) {
                    cameraPosition = new CameraPosition.Builder().target(activity.settingsHelper.getPickupLatLng())
                            .zoom(15.0F).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
        // This replaces the consume-all listener from setUpMap with onMarkerClick, so tapping a
        // bubble opens the picker for that end.
        googleMap.setOnMarkerClickListener(this);
    }

    /**
     * Asks the server to price the trip (code 26) for every loaded type at once, sending distance,
     * time, both ends as text, the city id and surge values. pickupLatLng and destinationLatLng
     * must be set.
     */
    private void getFareEstimate(double distance, double time, String typeId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", activity.prefs.getUserId());
            jsonObject.accumulate("token", activity.prefs.getSessionToken());
            jsonObject.accumulate("distance", distance);
            jsonObject.accumulate("time", time);
            jsonObject.accumulate("pickup_latitude", String.valueOf(pickupLatLng.latitude));
            jsonObject.accumulate("pickup_longitude", String.valueOf(pickupLatLng.longitude));
            jsonObject.accumulate("destination_latitude", String.valueOf(destinationLatLng.latitude));
            jsonObject.accumulate("destination_longitude", String.valueOf(destinationLatLng.longitude));
            jsonObject.accumulate("service_type_id", new JSONArray(serviceTypeIds));
            jsonObject.accumulate("surge_server_hour", getServerHour(activity.bookingState.getCityName()));
            jsonObject.accumulate("is_surge_hours",
                    getSurgeNow(surgeStartHour, surgeEndHour, activity.bookingState.getCityName()));
            jsonObject.accumulate("city_id", activity.prefs.getCityId());
            new HttpRequest(activity, "https://api.server.example/getfareestimate", jsonObject, 26, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Stores the full address and its formatted title in settings and shows the title without
     * opening suggestions. pickupAddress becomes the source_address of both trip requests.
     */
    private void setPickupAddress(String address) {
        activity.settingsHelper.setPickupAddress(address);
        activity.settingsHelper.setPickupTitle(AppUtils.formatAddress(address));
        pickupSearchView.setFocusable(false);
        pickupSearchView.setFocusableInTouchMode(false);
        pickupSearchView.setText(AppUtils.formatAddress(address), false);
        pickupSearchView.setFocusable(true);
        pickupSearchView.setFocusableInTouchMode(true);
        pickupAddress = address;
    }

    private void checkDestinationAddress() {
        TextUtils.isEmpty(activity.settingsHelper.getDropTitle());
    }

    /**
     * Handles the scheduled-trip reply (code 29). Success starts status polling; error 464 opens
     * the payment-pending dialog and other errors show a toast. The loader goes in both cases.
     */
    private void parseCreateFutureTrip(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeProgressDialog();
                activity.startStatusPolling();
            } else {
                AppUtils.removeProgressDialog();
                if (jsonObject.getString("error_code").equals("464")) {
                    showPaymentPendingDialog();
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
                }
            }
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Sets the map's controls and its listeners. The camera-idle listener does two things: in
     * drag-to-pick mode it turns the centre into the destination, and it moves each trip bubble to
     * the side where it fits on screen.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Until setMarkers installs onMarkerClick, every marker tap is consumed, so the map
        // neither centres on the marker nor opens an info window.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean consumeClick = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consumeClick;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                BitmapDescriptor icon = null;
                // In drag-to-pick mode, once the finger is up, the camera target becomes the
                // destination and is reverse-geocoded in the background by DestinationAddressTask.
                if (!mapTouched && destinationConfirmButton.getVisibility() == View.VISIBLE) {
                    destinationLatLng = googleMap.getCameraPosition().target;
                    new DestinationAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            destinationLatLng);
                }
                setMapTouched(false);
                if (pickupLatLng != null && destinationLatLng != null && googleMap != null) {
                    pickupPoint = googleMap.getProjection().toScreenLocation(pickupLatLng);
                    destinationPoint = googleMap.getProjection().toScreenLocation(destinationLatLng);
                    if (pickupMarker != null) {
                        if (pickupPoint != null && markerInfoView != null) {
                            // A bubble that would run past the screen edge flips left: with a
                            // 1080-pixel screen and a 400-pixel bubble, a pickup at x 800 reaches
                            // 1200 and flips, while x 500 reaches 900 and stays right.
                            int rightEdge = pickupPoint.x + markerInfoView.getMeasuredWidth();
                            if (rightEdge > screenWidth) {
                                pickupMarkerLeft = true;
                                icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(true, true));
                                pickupMarkerOptions.anchor(0.9F, 1.0F);
                                pickupMarker.setAnchor(0.9F, 1.0F);
                            } else {
                                pickupMarkerLeft = false;
                                pickupMarkerOptions.anchor(0.1F, 1.0F);
                                pickupMarker.setAnchor(0.1F, 1.0F);
                                icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(true, false));
                            }
                            if (pickupMarker != null) {
                                pickupMarker.remove();
                            }
                            pickupMarker = googleMap.addMarker(pickupMarkerOptions.position(pickupLatLng)
                                    .title(activity.getResources().getString(R.string.text_pick_up)).icon(icon));
                            mapMarkers.add(pickupMarker);
                        }
                    }
                    if (destinationMarker != null) {
                        if (destinationPoint != null && markerInfoView != null) {
                            // The destination flips left the same way. It goes right when x minus
                            // the width is below the width, and otherwise keeps its last side:
                            // with a 1440-pixel screen and a 400-pixel bubble, x 300 goes right
                            // and x 900 keeps its side.
                            int rightEdge = destinationPoint.x + markerInfoView.getMeasuredWidth();
                            if (rightEdge > screenWidth) {
                                destinationMarkerLeft = true;
                                icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(false, true));
                                destinationMarkerOptions.anchor(0.9F, 1.0F);
                                destinationMarker.setAnchor(0.9F, 1.0F);
                            } else if (destinationPoint.x - markerInfoView.getMeasuredWidth()
                                    < markerInfoView.getMeasuredWidth()) {
                                destinationMarkerLeft = false;
                                destinationMarkerOptions.anchor(0.1F, 1.0F);
                                destinationMarker.setAnchor(0.1F, 1.0F);
                                icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(false, false));
                            } else {
                                icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(false, destinationMarkerLeft));
                            }
                            if (destinationMarker != null) {
                                destinationMarker.remove();
                            }
                            destinationMarker = googleMap.addMarker(destinationMarkerOptions
                                    .position(destinationLatLng)
                                    .title(activity.getResources().getString(R.string.text_destination))
                                    .icon(icon));
                            mapMarkers.add(destinationMarker);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles a code-54 geocode reply, removing the loader first. The pickup branch resolves the
     * city, loads types or drivers, moves the camera to the point at zoom 15 and saves the field
     * text as the pickup. Otherwise the point becomes the destination: its text is shown, the
     * bubbles are redrawn without moving the camera, a fare-bearing distance request is sent and
     * drag-to-pick mode ends.
     */
    private void parseGeocodeDestination(String response) {
        AppUtils.removeProgressDialog();
        HashMap<String, String> geocode = activity.responseParser.parseGeocodeAddress(response);
        if (geocode != null) {
            LatLng latLng = new LatLng(Double.parseDouble(geocode.get("lat").toString()),
                    Double.parseDouble(geocode.get("lng").toString()));
            AppLogger.log("AUTO_DESTINATION", "" + latLng);
            if (pickupSelected) {
                AppLogger.log(TAG, "pick=" + latLng.latitude + "," + latLng.longitude);
                pickupSelected = false;
                // String.valueOf turns a missing key into the text "null". A missing locality
                // falls back to the level-2 area, the level-1 area, then the country, as in
                // setPickupCity. A missing level-1 area falls back to level 2.
                String locality = geocode.get("locality");
                countryName = String.valueOf(geocode.get("country"));
                cityName = locality != null ? locality
                        : geocode.get("administrative_area_level_2") != null
                        ? geocode.get("administrative_area_level_2")
                        : geocode.get("administrative_area_level_1") != null
                        ? geocode.get("administrative_area_level_1") : countryName;
                String adminArea = geocode.get("administrative_area_level_1");
                String subAdminCity = TextUtils.isEmpty(adminArea)
                        ? String.valueOf(geocode.get("administrative_area_level_2")) : adminArea;
                if (TextUtils.equals(lastCityName, cityName)) {
                    getNearbyProviders(latLng);
                } else {
                    AppLogger.log("cityName", "******getGeocodeDestinationResponse******" + cityName);
                    getVehicleTypes(countryName, cityName, latLng.latitude, latLng.longitude, subAdminCity);
                    lastCityName = cityName;
                }
                // pickupLatLng is set after the city check, which therefore passes latLng itself
                // to getNearbyProviders.
                pickupLatLng = latLng;
                cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15.0F).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                setPickupAddress(pickupSearchView.getText().toString());
            } else {
                AppLogger.log(TAG, "dest=" + latLng.latitude + "," + latLng.longitude);
                destinationLatLng = latLng;
                lastDestinationLatLng = latLng;
                setDestinationText(destinationSearchView.getText().toString());
                setMarkers(pickupLatLng, destinationLatLng, true);
                getDistanceMatrix(pickupLatLng, destinationLatLng);
                if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                    showDestinationConfirm(false);
                }
            }
        }
    }

    /**
     * Resets the activity toolbar to the map look and makes this fragment its listener.
     */
    private void setUpToolbar() {
        activity.resetToolbar();
        activity.showMenuButton();
        activity.setToolbarListener(this);
        activity.setToolbarLogoVisible(true);
        activity.setTitle("");
        activity.showToolbar();
    }

    /**
     * Fallback when PickupAddressTask found no address for the last fix. The device Geocoder's
     * first result is copied into a new Address that feeds the type request, the pickup text and
     * the places-search country. With no result, the Geocoding web service is asked with "lat,lng"
     * as the address (code 71). A null location does nothing and an IOException is only printed.
     */
    private void getAddressFromLocation(Location location) {
        if (location != null) {
            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                        1);
                if (addresses != null && addresses.size() > 0) {
                    String addressLine = addresses.get(0).getAddressLine(0);
                    String locality = addresses.get(0).getLocality();
                    double latitude = addresses.get(0).getLatitude();
                    double longitude = addresses.get(0).getLongitude();
                    String adminArea = addresses.get(0).getAdminArea();
                    String subAdminArea = addresses.get(0).getSubAdminArea();
                    String addressCountry = addresses.get(0).getCountryName();
                    String countryCode = addresses.get(0).getCountryCode();
                    Address address = new Address(new Locale("en_US"));
                    address.setLocality(locality);
                    address.setCountryName(addressCountry);
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    address.setAdminArea(adminArea);
                    address.setSubAdminArea(subAdminArea);
                    setCountryFromAddress(address);
                    setPickupAddress(addressLine);
                    CountryInfo.getInstance().setCountryCode(countryCode);
                    activity.updatePlacesSearch(CountryInfo.getInstance().getCountryCode());
                } else {
                    String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
                            + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude())
                            + "&key=" + activity.prefs.getGoogleApiKey();
                    new HttpRequest(activity, url, null, 71, this, "GET");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes a type the current one: its id, name and price, its surge window and flag, and the
     * Ride Now label "Ride <name> Now"; it also preloads the type's pin image and refreshes the
     * drivers near the pickup. An empty type list does nothing.
     */
    private void selectVehicleType(int position) {
        if (vehicleTypes.size() > 0) {
            // Currency is taken from the first type, not the selected one, and is stored as the
            // route summary that the offer dialog and offer label show.
            currency = vehicleTypes.get(0).getCurrency();
            activity.bookingState.setRouteSummary(currency);
            offerCurrencyText.setText(currency);
            serviceTypeId = vehicleTypes.get(position).getId();
            selectedVehicleName = vehicleTypes.get(position).getTypeName();
            String.valueOf(vehicleTypes.get(position).getBasePrice());
            vehicleTypes.get(position).getBasePriceDistance();
            String.valueOf(vehicleTypes.get(position).getPricePerUnitDistance());
            String.valueOf(vehicleTypes.get(position).getPricePerUnitTime());
            String.valueOf(vehicleTypes.get(position).getMinFare());
            vehicleFare = String.valueOf(vehicleTypes.get(position).getPrice());
            vehicleTypes.get(position).getTax();
            ImageLoader.with(activity).load(vehicleTypes.get(position).getMapPinImage()).preload();
            vehicleTypes.get(position).getCancellationFee();
            vehicleTypes.get(position).getTypeImageUrl();
            surgeStartHour = vehicleTypes.get(position).getSurgeStartHour();
            surgeEndHour = vehicleTypes.get(position).getSurgeEndHour();
            surgeEnabled = vehicleTypes.get(position).isSurgeHours();
            vehicleTypes.get(position).getSurgeMultiplier();
            rideNowButton.setText(activity.getResources().getString(R.string.text_ride) + " " + selectedVehicleName
                    + " " + activity.getResources().getString(R.string.text_now));
            firstNearbyLoad = true;
            getNearbyProviders(pickupLatLng);
        }
    }

    /**
     * Handles the web geocode fallback reply (code 71), removing the loader first. The parsed
     * fields fill an Address that takes the same path as a device result: type request, pickup
     * text, and country code for the places search.
     */
    private void parseGeocodeAddress(String response) {
        AppUtils.removeProgressDialog();
        HashMap<String, String> geocode = activity.responseParser.parseGeocodeAddress(response);
        if (geocode != null) {
            Address address = new Address(new Locale("en_US"));
            address.setLocality(geocode.get("locality"));
            address.setCountryName(geocode.get("country"));
            address.setLatitude(Double.parseDouble(geocode.get("lat")));
            address.setLongitude(Double.parseDouble(geocode.get("lng")));
            address.setAdminArea(geocode.get("formatted_address"));
            address.setSubAdminArea(geocode.get("administrative_area_level_2"));
            String formattedAddress = geocode.get("formatted_address");
            setCountryFromAddress(address);
            setPickupAddress(formattedAddress);
            CountryInfo.getInstance().setCountryCode(geocode.get("country_code"));
            activity.updatePlacesSearch(CountryInfo.getInstance().getCountryCode());
        }
    }

    /**
     * Loads a type's map pin through the image library, scaled to the map car size with the
     * default car as placeholder and all disk caching. When ready it caches the descriptor under
     * the type id; cars drawn earlier keep the default icon until the next nearby refresh redraws
     * them.
     */
    private void loadCarIcon(String url, final String adminTypeId) {
        int width = activity.getResources().getInteger(R.integer.map_car_width);
        int height = activity.getResources().getInteger(R.integer.map_car_height);
        ImageLoader.with(activity.getApplicationContext()).asBitmap().load(url)
                .apply(new RequestOptions()
                        .override(activity.getResources().getInteger(R.integer.map_car_width),
                                activity.getResources().getInteger(R.integer.map_car_height))
                        .placeholder(R.drawable.driver_car).diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        carIcon = BitmapDescriptorFactory.fromBitmap(resource);
                        carIconCache.put(adminTypeId, carIcon);
                    }
                });
    }

    /**
     * Asks for drivers of the selected type near a point (code 24), showing the ETA spinner unless
     * suppressLoader is set. Nothing is sent while serviceTypeId is empty or no types are loaded.
     */
    private void getNearbyProviders(LatLng latLng) {
        if (!TextUtils.isEmpty(serviceTypeId)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("user_id", activity.prefs.getUserId());
                jsonObject.accumulate("token", activity.prefs.getSessionToken());
                jsonObject.accumulate("latitude", String.valueOf(latLng.latitude));
                jsonObject.accumulate("longitude", String.valueOf(latLng.longitude));
                jsonObject.accumulate("service_type_id", serviceTypeId);
                if (!suppressLoader) {
                    showEtaProgress(true);
                }
                if (vehicleTypes.size() > 0) {
                    new HttpRequest(activity, "https://api.server.example/getnearbyprovider", jsonObject, 24, this,
                            "POST");
                }
            } catch (JSONException e) {
                AppLogger.logException(TAG, e);
            }
        }
    }

    /**
     * Starts a fixed-delay schedule: the first tick runs at once and each later one 10 seconds
     * after the previous ends. A tick only posts a message, so the refresh runs on the main thread
     * in nearbyProviderHandler. A second start while running does nothing.
     */
    public void startNearbyProviderSchedule() {
        if (!nearbySchedulerRunning) {
            nearbyProviderScheduler = Executors.newSingleThreadScheduledExecutor();
            nearbyProviderScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Message message = nearbyProviderHandler.obtainMessage();
                    nearbyProviderHandler.sendMessage(message);
                }
            }, 0L, 10L, TimeUnit.SECONDS);
            AppLogger.log(TAG, "Near provider Schedule Start");
            nearbySchedulerRunning = true;
        }
    }

    /**
     * Shuts the scheduler down; under the executor's default policy shutdown cancels the periodic
     * task, so the wait only covers a tick in progress. It forces shutdown after 60 seconds and
     * waits 60 more. On interrupt it forces shutdown and restores the thread's interrupt flag.
     */
    public void stopNearbyProviderSchedule() {
        if (nearbySchedulerRunning) {
            AppLogger.log(TAG, "Near provider Schedule Stop");
            nearbyProviderScheduler.shutdown();
            try {
                if (!nearbyProviderScheduler.awaitTermination(60L, TimeUnit.SECONDS)) {
                    nearbyProviderScheduler.shutdownNow();
                    if (!nearbyProviderScheduler.awaitTermination(60L, TimeUnit.SECONDS)) {
                        AppLogger.log(TAG, "Pool did not terminate");
                    }
                }
            } catch (InterruptedException e) {
                AppLogger.logException(TAG, e);
                nearbyProviderScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            nearbySchedulerRunning = false;
        }
    }

    /**
     * ACTION_MOVE sets mapTouched and ACTION_UP clears it, so the camera-idle handler knows
     * whether a drag is still under way.
     */
    public void setMapTouchListener() {
        mapFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    setMapTouched(false);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    setMapTouched(true);
                }
                return true;
            }
        });
    }

    /**
     * true opens the request panel: back in the toolbar, the offer banner unless it was closed
     * before, and the drop card, bottom bar, pickup bar and location button hidden. false closes
     * it and returns the map to the pickup step.
     */
    public void showRequestLayout(boolean show) {
        if (show) {
            activity.setToolbarBackEnabled(true);
            showRequestView();
            earnMoneyLayout.setVisibility(View.GONE);
            if (!activity.prefs.isOfferViewClosed()) {
                offerLayout.setVisibility(View.VISIBLE);
            }
            dropCard.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            pickupLayout.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
            requestMode = true;
            checkDestinationAddress();
        } else {
            // Both bubbles are removed and nulled; driver polling stops, and hideRequestView
            // clears the map and recentres once its animation ends.
            if (pickupMarker != null) {
                pickupMarker.remove();
                pickupMarker = null;
            }
            if (destinationMarker != null) {
                destinationMarker.remove();
                destinationMarker = null;
            }
            offerLayout.setVisibility(View.GONE);
            activity.setToolbarBackEnabled(false);
            requestMode = false;
            bottomLayout.setVisibility(View.VISIBLE);
            earnMoneyLayout.setVisibility(View.VISIBLE);
            stopNearbyProviderSchedule();
            hideRequestView();
            vehicleListLayout.setVisibility(View.GONE);
            dropCard.setVisibility(View.VISIBLE);
            // The drop is cleared in settings, so Ride Now finds no destination until a new one is
            // chosen.
            activity.settingsHelper.clearDrop();
        }
    }

    /**
     * Centres the map on the last fix at zoom 15 and makes it pickupLatLng. While the request
     * panel is hidden it also reverse-geocodes the fix into the pickup text and stores it as
     * current and pickup position in settings. Without a fix nothing happens.
     */
    public void moveCameraToMyLocation(boolean animate) {
        if (activity.lastLocation != null) {
            LatLng latLng = new LatLng(activity.lastLocation.getLatitude(),
                    activity.lastLocation.getLongitude());
            pickupLatLng = latLng;
            if (requestLayout.getVisibility() == View.GONE) {
                new PickupAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
                pickupLatLng = latLng;
                AppLogger.log("PickupLatLng", "*****getDistanceMatrix**moveCameraFirstMyLocation*****" + latLng);
                activity.settingsHelper.setCurrentLatLng(latLng);
                AppLogger.log("pickUpLatLng", "****moveCameraFirstMyLocation***" + latLng);
                activity.settingsHelper.setPickupLatLng(latLng);
            }
            CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(15.0F).build();
            cameraPosition = position;
            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
    }

    /**
     * Routes a tap on a trip bubble to the picker for that end. Markers with another title or
     * none, such as the cars, do nothing. The tap is always consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null && !TextUtils.isEmpty(marker.getTitle())) {
            String extra;
            if (marker.getTitle().equals(activity.getResources().getString(R.string.text_pick_up))) {
                extra = "update_pickup";
            } else {
                if (!marker.getTitle().equals(activity.getResources().getString(R.string.text_destination))) {
                    return true;
                }
                extra = "update_destination";
            }
            openDestinationSelection(extra);
        }
        return true;
    }

    /**
     * Keeps the latest fix on the activity; moveCameraToMyLocation and onMapReady read it from
     * there.
     */
    @Override
    public void onLocationChanged(Location location) {
        activity.lastLocation = location;
    }

    /**
     * Dispatches on the code passed to HttpRequest: 10 create trip, 11 vehicle types, 17 trip
     * status, 23 distance matrix, 24 nearby providers, 26 fare estimate, 29 scheduled trip, 71
     * geocode fallback, 54 geocode of the searched pickup, 60 nearest driver's time, 77 wallet, 85
     * assign provider. Codes 15, 21, 22 and 72 are never passed to HttpRequest in this class.
     */
    @Override
    public void onResponse(String response, int serviceCode) {
        // The parsers below are never called with an empty or null reply. Such a reply to a
        // request that shows a progress dialog hides it; an empty poll reply leaves it.
        if (TextUtils.isEmpty(response)) {
            if (serviceCode == 10 || serviceCode == 23 || serviceCode == 29 || serviceCode == 85) {
                AppUtils.removeProgressDialog();
            }
            return;
        }
        switch (serviceCode) {
            case 10:
                AppLogger.log("CREATE_TRIP", response);
                parseCreateTrip(response);
                break;
            case 11:
                AppLogger.log("GET_VEHICLE_TYPE", response);
                parseVehicleTypes(response);
                break;
            case 15:
                AppLogger.log("CANCEL_TRIP", response);
                parseCancelTrip(response);
                break;
            case 17:
                AppLogger.log("USER_GET_TRIP_STATUS MAP", response);
                parseTripStatus(response);
                break;
            case 26:
                AppLogger.log("GET_FARE_ESTIMATE", response);
                parseFareEstimate(response);
                break;
            case 72:
                AppLogger.log("GET_FARE_ESTIMATE_FOR_ANY", response);
                parseFareEstimate(response);
                break;
            case 29:
                AppLogger.log("CREATE_FUTURE_TRIP", response);
                parseCreateFutureTrip(response);
                break;
            case 54:
                AppLogger.log("GEOCODE_API_FOR_DESTINATION", response);
                parseGeocodeDestination(response);
                break;
            case 60:
                AppLogger.log("GET_DRIVER_ETA", response);
                parseDriverEta(response);
                break;
            case 77:
                AppLogger.log("GET_WALLET_DETAIL", response);
                parseWalletDetail(response);
                break;
            case 85:
                AppLogger.log("USER_ASSIGN_PROVIDER", response);
                parseAssignProvider(response);
                break;
            case 71:
                parseGeocodeAddress(response);
                break;
            case 21:
                AppLogger.log("GET_PROVIDER_INFO", response);
                parseProviderInfo(response);
                break;
            case 22:
                AppLogger.log("NEAR_PLACE", response);
                parseNearPlaces(response);
                break;
            case 23:
                AppLogger.log("DISTANCE_MATRIX", response);
                parseDistanceMatrix(response);
                break;
            case 24:
                AppLogger.log("GET_NEARBY_PROVIDER", response);
                parseNearbyProviders(response);
                break;
            default:
                break;
        }
    }

    /**
     * Receives the map. The style comes from a raw resource, and setMapStyle returns false when it
     * cannot be parsed. Listeners are set, the map cleared and the camera jumped to the last fix,
     * and with a fix the current city is looked up.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        try {
            Log.e("onMapReady",
                    !map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style))
                            ? "Style parsing failed." : "Style parsing success.");
        } catch (Resources.NotFoundException e) {
            Log.e("onMapReady", "Style parsing not found.");
        }
        AppLogger.log(TAG, "GoogleMapReady");
        setUpMap();
        googleMap.clear();
        moveCameraToMyLocation(false);
        if (activity.lastLocation != null) {
            // CurrentCityTask reads pickupLatLng in onPreExecute; moveCameraToMyLocation has just
            // set it from the same fix.
            new CurrentCityTask().execute();
        }
    }

    /**
     * Replaces the drawn route with the new polyline and keeps a copy of its points; a null
     * polyline leaves the old route.
     */
    @Override
    public void onRouteReady(PolylineOptions polylineOptions, ArrayList<LatLng> points) {
        if (polylineOptions != null) {
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePoints.clear();
            routePoints.addAll(points);
            routePolyline = googleMap.addPolyline(polylineOptions);
            int middleIndex = routePolyline.getPoints().size() / 2;
            LatLng middlePoint = routePolyline.getPoints().get(middleIndex);
        }
    }

    /**
     * Wires the fragment after its views exist: toolbar, map, autocomplete fields, back handling,
     * click listeners, lists, receiver, payment spinner and polling handler. The fragment itself
     * is the click listener for the views, with onClick routing by view id.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpToolbar();
        // MapView needs its lifecycle calls forwarded, starting with onCreate before getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        dispatcherButton.setVisibility(activity.prefs.isDispatcher() ? View.VISIBLE : View.GONE);
        setMapTouchListener();
        initPickupAutocomplete();
        initDestinationAutocomplete();
        // Back key-ups are handled in order: an open request panel closes, then vehicle selection
        // ends, then drag-to-pick mode is cancelled. Anything else returns false so the activity
        // handles the back press.
        backKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (requestLayout.getVisibility() == View.VISIBLE) {
                        showRequestLayout(false);
                        return true;
                    }
                    // Leaving vehicle selection also forgets the last destination.
                    if (sendRequestLayout.getVisibility() == View.VISIBLE) {
                        showVehicleSelection(false);
                        lastDestinationLatLng = null;
                        return true;
                    }
                    // Cancelling drag-to-pick restores the saved text and redraws the pin at the
                    // last destination.
                    if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                        showDestinationConfirm(false);
                        destinationSearchView.setText(previousDestinationText);
                        addDestinationMarker(lastDestinationLatLng);
                        return true;
                    }
                }
                return false;
            }
        };
        destinationSearchView.setOnKeyListener(backKeyListener);
        popupLayout.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        closeOfferButton.setOnClickListener(this);
        parkingLayout.setOnClickListener(this);
        rideNowButton.setOnClickListener(this);
        rideLaterButton.setOnClickListener(this);
        targetLocationButton.setOnClickListener(this);
        clearPickupButton.setOnClickListener(this);
        clearDestinationButton.setOnClickListener(this);
        cashLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        animateVehicleList = true;
        initVehicleRecycler();
        calendar = Calendar.getInstance();
        tripReceiver = new TripStatusReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        mapMarkers = new ArrayList<>();
        driverMarkers = new ArrayList<>();
        selectDestinationButton.setOnClickListener(this);
        destinationConfirmButton.setOnClickListener(this);
        selectPaymentButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        earnMoneyLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        dropCard.setOnClickListener(this);
        addPaymentLayout.setOnClickListener(this);
        rideLaterIcon.setOnClickListener(this);
        fareEstimateLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        dispatcherButton.setOnClickListener(this);
        directionsHelper = new DirectionsHelper(activity, this);
        registerTripReceiver();
        initPaymentSpinner();
        initNearbyProviderHandler();
    }

    /**
     * Result code 1 from the picker (request 1002) opens the request flow; onDestinationSelected
     * reads pickup and drop from settingsHelper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == 1) {
            requestMode = true;
            onDestinationSelected();
        }
    }

    /**
     * Routes taps by view id. Several cases check the location settings first (request code 32)
     * and then move the camera; ride-now and ride-later ask for a destination when none is set.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnDestinationConfirm:
                // Both points must be known, or the tap does nothing.
                if (destinationLatLng != null && pickupLatLng != null) {
                    // The dragged point and its address become the trip's drop, which the request
                    // panel, its route and Ride Now read.
                    activity.settingsHelper.setDropLatLng(destinationLatLng);
                    activity.settingsHelper.setDropAddress(destinationAddress);
                    activity.settingsHelper.setDropTitle(AppUtils.shortAddress(destinationAddress));
                    lastDestinationLatLng = destinationLatLng;
                    showDestinationConfirm(false);
                    onDestinationSelected();
                }
                break;
            case R.id.btnEarnMoney:
                new InviteDialog(activity).show();
                break;
            // Ride later needs destination text; the chain then runs date picker, time picker,
            // then createFutureTrip.
            case R.id.btnRideLater:
            case R.id.ivRideLater:
                if (TextUtils.isEmpty(destinationSearchView.getText().toString())) {
                    showSetDestinationDialog();
                } else {
                    showDatePicker();
                }
                break;
            // The destination comes from the drop saved in settings, not from the field text.
            case R.id.btnRideNow:
                destinationAddress = activity.settingsHelper.getDropAddress();
                if (TextUtils.isEmpty(destinationAddress)) {
                    showSetDestinationDialog();
                } else {
                    createTrip(!TextUtils.isEmpty(destinationAddress));
                }
                break;
            // With parking already on, the parking screen opens; otherwise the vehicle check
            // screen does.
            case R.id.flParking:
                if (activity.prefs.isParking()) {
                    intent = new Intent(activity, ParkingModActivity.class);
                } else {
                    intent = new Intent(activity, CheckVehicleActivity.class);
                }
                startActivity(intent);
                break;
            // Opens the dialer with the number filled in; ACTION_DIAL does not place the call
            // itself.
            case R.id.imgSos:
                intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:112"));
                startActivity(intent);
                break;
            // Choosing a payment in the float menu sets its mode and labels and then closes the
            // menu.
            case R.id.ivBtnCard:
                setPaymentMode(true);
                hidePaymentMenu();
                break;
            case R.id.ivBtnCash:
                setPaymentMode(false);
                hidePaymentMenu();
                break;
            case R.id.ivClearPickUpTextMap:
                pickupSearchView.getText().clear();
                break;
            case R.id.ivClearTextDestMap:
                destinationSearchView.getText().clear();
                break;
            case R.id.ivCloseOfferView:
                offerLayout.setVisibility(View.GONE);
                activity.prefs.setOfferViewClosed(true);
                break;
            case R.id.ivDisPatcher:
                Intent dispatcherIntent = new Intent(activity, DispatcherUserActivity.class);
                dispatcherIntent.putExtras(new Bundle());
                startActivityForResult(dispatcherIntent, 1003);
                break;
            // Toggles drag-to-pick mode. Entering removes the destination pin and flies the camera
            // to the last destination, so dragging starts from there.
            case R.id.ivSelectDestination:
                if (destinationConfirmButton.getVisibility() == View.GONE) {
                    if (lastDestinationLatLng != null && destinationMarker != null) {
                        destinationMarker.remove();
                        cameraPosition = new CameraPosition.Builder().target(lastDestinationLatLng).zoom(15.0F)
                                .build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    showDestinationConfirm(true);
                } else {
                    showDestinationConfirm(false);
                    destinationSearchView.setText(previousDestinationText);
                    addDestinationMarker(lastDestinationLatLng);
                }
                break;
            // The float offers the option not currently chosen, decided by selectPaymentText; a
            // second tap closes it.
            case R.id.ivSelectPayment:
                if (!paymentMenuOpen) {
                    Animation animation;
                    LinearLayout layout;
                    if (selectPaymentText.getText().toString()
                            .equals(activity.getResources().getString(R.string.text_card))) {
                        cashLayout.setVisibility(View.VISIBLE);
                        animation = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                        layout = cashLayout;
                    } else {
                        cardLayout.setVisibility(View.VISIBLE);
                        animation = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                        layout = cardLayout;
                    }
                    layout.startAnimation(animation);
                    paymentMenuOpen = true;
                } else {
                    hidePaymentMenu();
                }
                break;
            // With the request panel open this closes the panel instead of recentring. Otherwise
            // the camera recentres whether or not the settings check succeeds.
            case R.id.ivTargetLocation:
                if (requestLayout.getVisibility() == View.VISIBLE) {
                    showRequestLayout(false);
                    break;
                }
                activity.locationHelper.checkLocationSettings(activity, 32, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        moveCameraToMyLocation(true);
                    }
                }, new LocationHelper.SettingsFailureListener() {
                    @Override
                    public void onFailure() {
                        moveCameraToMyLocation(true);
                    }
                });
                break;
            case R.id.llAddPayment:
                showPaymentDialog();
                break;
            case R.id.llBtnNote:
                showNoteDialog();
                break;
            // The destination field is cleared after the pickup step is confirmed.
            case R.id.llContinuePopUp:
                onContinue();
                destinationSearchView.getText().clear();
                break;
            // The picker opens only after the settings check succeeds; on failure the camera only
            // recentres.
            case R.id.llDrop:
                activity.locationHelper.checkLocationSettings(activity, 32, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        openDestinationSelection();
                        moveCameraToMyLocation(true);
                    }
                }, new LocationHelper.SettingsFailureListener() {
                    @Override
                    public void onFailure() {
                        moveCameraToMyLocation(true);
                    }
                });
                break;
            // Leaves drag-to-pick mode if it is on, then opens the offer dialog when types are
            // loaded, or shows a toast when there are none.
            case R.id.llFareEstimate:
                if (destinationConfirmButton.getVisibility() == View.VISIBLE) {
                    showDestinationConfirm(false);
                }
                if (!vehicleTypes.isEmpty()) {
                    clearDestinationAddress();
                    destinationAddress = activity.settingsHelper.getDropAddress();
                    showOfferDialog();
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.msg_no_service_type), activity);
                }
                break;
            case R.id.llWallet:
                activity.openPaymentActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Only inflates the layout and binds the views; listeners and lists are set in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (CustomEventMapView) view.findViewById(R.id.mapView);
        destinationSearchView = (MyFontAutocompleteView) view.findViewById(R.id.acDestinationLocation);
        sosButton = (ImageView) view.findViewById(R.id.imgSos);
        parkingLayout = (FrameLayout) view.findViewById(R.id.flParking);
        pickupSearchView = (MyFontAutocompleteView) view.findViewById(R.id.acPickupLocation);
        destinationLayout = (LinearLayout) view.findViewById(R.id.llDestination);
        pickupLayout = (LinearLayout) view.findViewById(R.id.llPickup);
        sendRequestLayout = (LinearLayout) view.findViewById(R.id.llSendReqLayout);
        myLocationButton = (ImageView) view.findViewById(R.id.ivMyLocation);
        surgeIcon = (ImageView) view.findViewById(R.id.ivSurge);
        MyFontTextView mapPickupAddressText = (MyFontTextView) view.findViewById(R.id.tvMapPickupAddress);
        rideNowButton = (MyFontButton) view.findViewById(R.id.btnRideNow);
        rideLaterButton = (MyFontButton) view.findViewById(R.id.btnRideLater);
        clearPickupButton = (ImageView) view.findViewById(R.id.ivClearPickUpTextMap);
        mapFrameLayout = (FrameLayout) view.findViewById(R.id.mapFrameLayout);
        targetLocationButton = (ImageView) view.findViewById(R.id.ivTargetLocation);
        cardLayout = (LinearLayout) view.findViewById(R.id.llMapCard);
        cashLayout = (LinearLayout) view.findViewById(R.id.llMapCash);
        vehicleRecycler = (RecyclerView) view.findViewById(R.id.rcvMapVehicleType);
        baseVehicleView = view.findViewById(R.id.viewBaseVehicle);
        offerPriceText = (MyFontTextView) view.findViewById(R.id.tvMapEta1);
        offerCurrencyText = (TextView) view.findViewById(R.id.tvOfferCurrency);
        popupLayout = (LinearLayout) mapFrameLayout.findViewById(R.id.llContinuePopUp);
        bottomLayout = (LinearLayout) view.findViewById(R.id.llBottom);
        clearDestinationButton = (ImageView) view.findViewById(R.id.ivClearTextDestMap);
        noServiceText = (MyFontTextView) view.findViewById(R.id.tvNoServiceType);
        vehicleProgress = (CustomCircularProgressView) view.findViewById(R.id.cpvVehicleType);
        minDriversText = (MyFontTextView) view.findViewById(R.id.tvMinDriver);
        etaProgress = (CustomCircularProgressView) view.findViewById(R.id.cpvEtaDriver);
        triangleView = (ImageView) view.findViewById(R.id.ivTriangle);
        selectDestinationButton = (ImageView) view.findViewById(R.id.ivSelectDestination);
        destinationLocationIcon = (ImageView) view.findViewById(R.id.ivDestinationLocation);
        destinationConfirmButton = (MyFontButton) view.findViewById(R.id.btnDestinationConfirm);
        fareEstimateLayout = (FrameLayout) view.findViewById(R.id.llFareEstimate);
        paymentLayout = (FrameLayout) view.findViewById(R.id.llSelectPayment);
        cardButton = (ImageView) view.findViewById(R.id.ivBtnCard);
        cashButton = (ImageView) view.findViewById(R.id.ivBtnCash);
        selectPaymentButton = (ImageView) view.findViewById(R.id.ivSelectPayment);
        selectPaymentText = (MyFontTextView) view.findViewById(R.id.tvSelectPayment);
        paymentSpinner = (Spinner) view.findViewById(R.id.paymentSpinner);
        noteLayout = (LinearLayout) view.findViewById(R.id.llBtnNote);
        shareButton = (ImageView) view.findViewById(R.id.ivShare);
        earnMoneyLayout = (LinearLayout) view.findViewById(R.id.btnEarnMoney);
        LinearLayout shareLayout = (LinearLayout) view.findViewById(R.id.llShare);
        dropCard = (CardView) view.findViewById(R.id.llDrop);
        ImageView mapCarImage = (ImageView) view.findViewById(R.id.ivMapCar);
        requestLayout = (LinearLayout) view.findViewById(R.id.llRequestView);
        vehicleListLayout = (LinearLayout) view.findViewById(R.id.llVehicleTypeList);
        LinearLayout pickupAddressLayout = (LinearLayout) view.findViewById(R.id.llPickUpAddress);
        addPaymentLayout = (LinearLayout) view.findViewById(R.id.llAddPayment);
        paymentTypeText = (MyFontTextView) view.findViewById(R.id.tvPaymentType);
        paymentIcon = (ImageView) view.findViewById(R.id.ivPaymentIcon);
        rideLaterIcon = (ImageView) view.findViewById(R.id.ivRideLater);
        walletLayout = (LinearLayout) view.findViewById(R.id.llWallet);
        walletAmountText = (MyFontTextView) view.findViewById(R.id.tvWalletAmount);
        dispatcherButton = (ImageView) view.findViewById(R.id.ivDisPatcher);
        parkModeButton = (FloatingActionButton) view.findViewById(R.id.ivParkMode);
        offerLayout = (FrameLayout) view.findViewById(R.id.flOfferToDriver);
        closeOfferButton = (ImageView) view.findViewById(R.id.ivCloseOfferView);
        return view;
    }

    /**
     * MapView's onDestroy is forwarded before the fragment's.
     */
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Pairs with registerTripReceiver in onActivityCreated.
     */
    @Override
    public void onDestroyView() {
        broadcastManager.unregisterReceiver(tripReceiver);
        super.onDestroyView();
    }

    /**
     * MapView's onPause is forwarded before the fragment's.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Resumes the map and takes focus on the root view so backKeyListener gets back presses. It
     * refreshes the wallet and restarts the driver polling that onStop ended.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(backKeyListener);
        activity.setToolbarLogoVisible(true);
        // Location fixes come here while the map shows, so my-location follows the device.
        activity.setLocationCallback(this);
        getWalletDetail();
        startNearbyProviderSchedule();
        // A trip cancelled by the server closes a stale request-again dialog; the flag is cleared
        // only when that dialog was showing.
        if (activity.bookingState.isTripCanceledByServer()) {
            if (requestAgainDialog != null && requestAgainDialog.isShowing()) {
                requestAgainDialog.dismiss();
                activity.bookingState.setTripCanceledByServer(false);
            }
        }
        int colorId;
        // The park button's tint shows whether parking is on.
        if (activity.prefs.isParking()) {
            colorId = R.color.color_park_on;
        } else {
            colorId = R.color.color_park_off;
        }
        parkModeButton.setBackgroundTintList(getResources().getColorStateList(colorId));
    }

    /**
     * Forwards the save to MapView so its state comes back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the activity's trip flag and stops its status polling, then asks for the trip status
     * once for approved users; others go to the activity's not-approved handling.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.isTripActive = false;
        activity.stopStatusPolling();
        if (activity.prefs.getIsApproved() == 1) {
            getTripStatus();
        } else {
            activity.onAdminNotApproved();
        }
    }

    /**
     * Ends the ten-second driver polling while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopNearbyProviderSchedule();
    }

    /**
     * Requests the route distance and time with a loader, and sets fareEstimateRequested so the
     * reply (code 23) goes on to fare estimates.
     */
    void getDistanceMatrix(LatLng origin, LatLng destination) {
        fareEstimateRequested = true;
        AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false,
                null);
        requestDistanceMatrix(origin, destination);
    }

    /**
     * Shows the balance after the currency sign with two decimals: sign S and 12.5 give "S 12.50".
     * false hides it.
     */
    public void setWalletAmount(double amount, String currencySign, boolean show) {
        if (show) {
            walletAmountText.setText(currencySign + " " + String.format("%.2f", amount));
            walletAmountText.setVisibility(View.VISIBLE);
        } else {
            walletAmountText.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse-geocodes the map centre in drag-to-pick mode with the US locale, off the main
     * thread, returning the first result or null.
     */
    private class DestinationAddressTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            LatLng latLng = latLngs[0];
            try {
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                String lastPart;
                if (address.getMaxAddressLineIndex() > 0) {
                    int maxIndex = address.getMaxAddressLineIndex();
                    for (int i = 0; i < maxIndex; i++) {
                        builder.append(address.getAddressLine(i));
                        builder.append(",");
                        builder.append("\n");
                    }
                    lastPart = address.getCountryName();
                } else {
                    lastPart = address.getAddressLine(0);
                }
                // A missing part appends "null", which these replacements strip, along with
                // "Unnamed". An empty result blanks the field; a null address changes nothing.
                String fullAddress = builder.append(lastPart).toString().replace(",null", "").replace("null", "")
                        .replace("Unnamed", "");
                if (!TextUtils.isEmpty(fullAddress)) {
                    setDestinationText(fullAddress);
                } else {
                    destinationSearchView.setText("");
                    destinationSearchView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Reacts to the two trip broadcasts registered in registerTripReceiver.
     */
    public class TripStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No driver found: lastTripId is cleared, status polling stops and the rider may
            // request again.
            if (action.equals("oohaa.client.NO_PROVIDER_FOUND")) {
                lastTripId = "";
                activity.stopStatusPolling();
                showRequestAgainDialog();
            } else if (action.equals("oohaa.client.ACCEPTED")) {
                AppLogger.log("Reciver", "is_accepted");
                activity.dismissCancelDialog();
                // A pending-bookings value of 20 keeps the map; any other value switches to the
                // trip fragment.
                if (activity.bookingState.getPendingBookings() != 20) {
                    activity.showTripFragment();
                }
            }
        }
    }

    /**
     * Turns touches on the type grid into taps and long presses on the item under the finger.
     */
    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                     final ClickListener clickListener) {
            this.clickListener = clickListener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent event) {
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }
            });
        }

        /**
         * onSingleTapUp returns true, so a tap reports onClick for the child under it. Returning
         * false lets the RecyclerView still scroll and handle its own touches.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(event)) {
                clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    /**
     * Callbacks used by RecyclerTouchListener, each receiving the item view and its adapter
     * position.
     */
    private interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Geocodes a typed place name off the main thread, with a loader shown before. A result
     * becomes the destination and starts a fare-bearing distance request; no result, or no
     * Geocoder on the device, only removes the loader.
     */
    private class PlaceGeocodeTask extends AsyncTask<String, Integer, Address> {
        @Override
        protected Address doInBackground(String... addresses) {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(activity, Locale.US);
                try {
                    List<Address> results = geocoder.getFromLocationName(addresses[0], 1);
                    if (results != null && !results.isEmpty()) {
                        return results.get(0);
                    }
                } catch (IOException e) {
                    AppLogger.logException(TAG, e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            AppLogger.log("FAR_ADDRESS", "" + address);
            if (address != null) {
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                fareEstimateRequested = true;
                destinationLatLng = latLng;
                lastDestinationLatLng = latLng;
                requestDistanceMatrix(pickupLatLng, latLng);
            } else {
                AppUtils.removeProgressDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading),
                    false, null);
        }
    }

    /**
     * Looks up the pickup's city. onPreExecute copies the pickup coordinates on the main thread so
     * the background lookup does not read the field, and the result goes to setPickupCity with
     * type loading on.
     */
    private class CurrentCityTask extends AsyncTask<String, Address, Address> {
        double latitude;
        double longitude;

        @Override
        protected Address doInBackground(String... params) {
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            setPickupCity(address, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            latitude = pickupLatLng.latitude;
            longitude = pickupLatLng.longitude;
        }
    }

    /**
     * Reverse-geocodes a position into the pickup text off the main thread; with no address the
     * device Geocoder is tried on the last fix, then the web service.
     */
    private class PickupAddressTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            LatLng latLng = latLngs[0];
            try {
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                String lastPart;
                if (address.getMaxAddressLineIndex() > 0) {
                    int maxIndex = address.getMaxAddressLineIndex();
                    for (int i = 0; i < maxIndex; i++) {
                        builder.append(address.getAddressLine(i));
                        builder.append(",");
                        builder.append("\n");
                    }
                    lastPart = address.getCountryName();
                } else {
                    lastPart = address.getAddressLine(0);
                }
                String fullAddress = builder.append(lastPart).toString().replace(",null", "").replace("null", "")
                        .replace("Unnamed", "");
                // The pickup text and country are used only if the request panel is still hidden
                // when the result arrives; otherwise the pickup field is blanked.
                if (!TextUtils.isEmpty(fullAddress) && requestLayout.getVisibility() == View.GONE) {
                    setPickupAddress(fullAddress);
                    setCountryFromAddress(address);
                } else {
                    pickupSearchView.setText("");
                    pickupSearchView.setTextColor(Color.WHITE);
                }
                // The country code feeds the places search in both cases.
                CountryInfo.getInstance().setCountryCode(address.getCountryCode());
                activity.updatePlacesSearch(CountryInfo.getInstance().getCountryCode());
            } else {
                getAddressFromLocation(activity.lastLocation);
            }
        }
    }
}
