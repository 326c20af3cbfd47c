/*
 * Runs the rider's on-trip screen. It polls trip status from the backend, shows driver, car,
 * wait-time and payment details, and draws the driver, pickup and destination on a Google Map.
 * Requests built here go out through HttpRequest with a numeric code, and onResponse hands each
 * reply to one handle method by that code; replies often trigger the next request, so a status
 * reply asks for the driver position, and that reply moves the markers and camera. Local
 * broadcasts and a Firebase listener are attached in onStart and removed in onStop; they bring
 * extra status refreshes and an unread-notification badge. Map state lives in shared fields:
 * routePoints, the three markers, cameraFollowing and routeOptions. The visibility of
 * confirmDestinationButton switches several paths between following the driver and picking a
 * destination.
 */
package app.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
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

import app.adapter.PaymentListAdapter;
import app.dialogs.ConfirmDialog;
import app.dialogs.NotificationDialog;
import app.dialogs.VerifyAccountDialog;
import app.directions.DirectionsHelper;
import app.model.BookingState;
import app.model.NotificationItem;
import app.model.Rating;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.LatLngInterpolator;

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
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belnotec.ChatActivity;
import com.belnotec.MainDrawerActivity;
import com.belnotec.R;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontAutocompleteView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyFontTextViewMedium;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map readiness, the activity's trip callbacks, directions results and Firebase value
 * changes. Backend replies arrive through onResponse and taps through onClick, so this class is
 * the hub that every view and request reports back to.
 */
public class TripFragment extends BaseTripFragment implements OnMapReadyCallback, MainDrawerActivity.TripCallbacks, DirectionsHelper.DirectionsListener, ValueEventListener {

    /**
     * Static, so every instance shares one flag. A drag over mapFrame sets it true, and both
     * lifting the finger and each camera idle clear it. onCameraIdle reads it.
     */
    public static boolean mapTouched;

    private ImageView paymentButton;
    private LinearLayout destinationLayout;
    private GoogleMap mapController;
    private MyFontTextViewMedium driverNameText, ratingText, evpButton, plateNoText, carIdText, waitTimeLabel;
    private MyFontTextView carNumberText, carModelText, waitTimeValue, tripNumberText, tipTimerText, notificationCounter;
    private MyFontTextView pickupAddressText;
    private CustomEventMapView mapView;
    private ImageView callDriverButton, etaShareButton, chatButton, promoButton, targetLocationButton, driverPhoto;
    private LinearLayout cardLayout, cashLayout, driverDetailLayout, carDetailLayout, waitTimeLayout;
    private FrameLayout mapFrame, paymentFrame;
    private MyFontAutocompleteView destinationInput;
    private ImageView clearDestinationButton, destinationPinButton;
    private MyFontButton confirmDestinationButton;
    private ImageView selectDestinationButton;
    private TripStatusReceiver statusReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tracks which provider-status stage is due next. handleProviderState fires a stage only when
     * the status equals this value, and each stage then advances it: 2 to 4, 4 to 6, 6 to 9. As a
     * result each stage dialog and sound plays once.
     */
    private int tripState;
    /**
     * tripStatusLoaded makes the first-load block in handleTripStatusResponse run once.
     * routeLoaded keeps appendRoutePoint idle until handleRoutePath has run, and clearRouteMarkers
     * resets it.
     */
    private boolean tripStatusLoaded, routeLoaded;
    /**
     * Holds the recorded trip path. handleRoutePath rebuilds it from the server reply, and
     * appendRoutePoint adds live driver positions and draws it.
     */
    private PolylineOptions routeOptions;
    private Marker driverMarker, userMarker, destinationMarker;
    private Polyline routePolyline;
    private String cityName, countryName;
    private String currencySymbol;
    /**
     * Camera target captured at camera idle while the destination panel is open. The confirm
     * button submits it, and it stays null until the first such idle.
     */
    private LatLng pendingDestination;
    /**
     * True while the alternate payment option is slid in. togglePaymentPanel sets it and
     * hidePaymentPanel clears it.
     */
    private boolean paymentPanelVisible;
    private ImageButton cardButton, cashButton;
    private NotificationDialog statusDialog;
    private VerifyAccountDialog promoDialog;
    private Dialog tipDialog;
    private CountDownTimer waitTimer;
    /**
     * Keeps startWaitTimer from starting a second count-up. stopWaitTimer and the timer's finish
     * callback clear it.
     */
    private boolean waitTimerRunning;
    /**
     * soundPlaying blocks any further sound until resetBulletinSound runs. soundLoaded turns true
     * on the first load completion the pool reports.
     */
    private boolean soundPlaying, soundLoaded;
    private SoundPool soundPool;
    private int bulletinSoundId, arrivedSoundId, soundStreamId;
    /**
     * All three are set in handleProviderLocation, so they stay null until the first
     * driver-position reply. destinationLatLng is only set when both zone strings hold numbers.
     */
    private LatLng pickupLatLng, destinationLatLng, providerLatLng;
    /**
     * Sent as destination_address by submitDestination, so callers set it before submitting.
     */
    private String destinationAddress = "";
    private DirectionsHelper directionsHelper;
    /**
     * Points that fitRouteBounds frames: the driver position, then either the pickup or the
     * destination. It is rebuilt on every driver update.
     */
    private ArrayList<LatLng> routePoints;
    private Spinner paymentSpinner;
    private ArrayList<Rating> paymentOptions;
    private PaymentListAdapter paymentAdapter;
    private MyFontTextView paymentLabel;
    /**
     * While true, rotateCamera turns the camera and centres it on the driver. A finished rotation
     * sets it false, and later driver updates then pan through moveCameraTo. The target button and
     * a successful destination update set it true again.
     */
    private boolean cameraFollowing = true;
    /**
     * driverBearing comes from the provider location reply, and lastBearing is the last camera
     * bearing rotateCamera applied. The car marker is drawn at their difference.
     */
    private float driverBearing = 0f, lastBearing = 0f;
    private ConfirmDialog sosDialogView;

    // firebase
    private DatabaseReference tripReference;
    /**
     * Ids of matching notifications from the latest snapshot. Its size is the number shown on the
     * badge.
     */
    private ArrayList<String> notifications = new ArrayList<>();
    /**
     * A field, so the last radio choice survives between openings of the cancel dialog. The
     * confirm button refuses an empty value.
     */
    private String cancelReason = "";

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY. That is
     * the set an implicit start or a chooser can offer.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Called with each fresh driver position from handleProviderLocation. It does nothing while
     * the destination panel is open or the position is null. It creates the driver and pickup
     * markers on first use and animates the driver marker afterwards. routePoints is rebuilt as
     * the driver plus the current target. The camera is fitted only when the pickup marker was
     * just created, which is the first update after the map was cleared.
     */
    private void updateDriverMarker(LatLng driverLatLng, LatLng userLatLng, LatLng destinationLatLng, float bearing) {
        if (driverLatLng != null && confirmDestinationButton.getVisibility() == View.GONE) {
            boolean isUserMarkerNew = false;
            routePoints.clear();
            if (driverMarker == null) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.loadBitmap(activity, R.drawable.driver_car));
                driverMarker = mapController.addMarker(new MarkerOptions()
                        .position(driverLatLng)
                        .icon(descriptor)
                        .rotation(bearing));
                // A centre anchor makes the car icon rotate about its middle rather than about the
                // default bottom-centre point.
                driverMarker.setAnchor(0.5f, 0.5f);
            } else {
                animateMarker(driverMarker, driverLatLng, new LatLngInterpolator.LinearLatLngInterpolator(), bearing);
                // After a camera rotation has finished, following is off, so the camera only pans
                // to keep the driver in view.
                if (!cameraFollowing) {
                    moveCameraTo(driverLatLng);
                }
            }
            routePoints.add(driverLatLng);
            if (userMarker == null) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.loadBitmap(activity, R.drawable.user_pin));
                userMarker = mapController.addMarker(new MarkerOptions()
                        .position(userLatLng)
                        .icon(descriptor));
                isUserMarkerNew = true;
            }
            // A null destination leaves any existing destination marker where it is.
            if (destinationLatLng != null) {
                if (destinationMarker == null) {
                    placeDestinationMarker(destinationLatLng);
                } else {
                    destinationMarker.setPosition(destinationLatLng);
                }
            }
            // Before arrival the route goes to the pickup point, afterwards to the destination.
            if (activity.bookingState.getProviderStatus() == 4
                    || activity.bookingState.getProviderStatus() == 6) {
                // At status 4 or 6 with no destination known, routePoints holds only the driver
                // position.
                if (destinationLatLng != null) {
                    routePoints.add(destinationLatLng);
                }
            } else {
                routePoints.add(userLatLng);
            }
            // The bounds update can throw, for example before the map has been laid out. It is
            // logged so the marker update still completes.
            if (isUserMarkerNew) {
                try {
                    fitRouteBounds(false, routePoints);
                } catch (Exception e) {
                    AppLogger.logException("tripFragment", e);
                }
            }
        }
    }

    /**
     * Moves the marker from its current spot to finalPosition over 3000 ms, in frames 16 ms apart,
     * on a Handler bound to the calling thread's looper. Each frame sets t to elapsed divided by
     * 3000 and eases it. At 1500 ms t is 0.5, and the accelerate-decelerate curve also gives 0.5,
     * so the marker sits halfway. Frames stop being scheduled once t reaches 1.
     */
    private void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final float rotation) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / 3000.0f;
                v = interpolator.getInterpolation(t);
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                // The same rotation is reapplied on every frame rather than being eased.
                marker.setRotation(rotation);
                if (t < 1.0f) {
                    handler.postDelayed(this, 16L);
                }
            }
        });
    }

    /**
     * Turns the camera target picked in the destination panel into address text in the destination
     * input. onCameraIdle starts it.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {

        @Override
        protected Address doInBackground(LatLng... latLngs) {
            // Locale.US fixes the language of the returned address lines, whatever the device
            // locale.
            Geocoder geoCoder = new Geocoder(activity, Locale.US);
            LatLng latLng = latLngs[0];
            try {
                // Only the first match is used. An IOException, such as when no network or
                // geocoder backend is available, ends in null.
                List<Address> addresses = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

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
            StringBuilder addressResult = new StringBuilder();
            int i, len;
            String mAddressOutput = "";
            // A null result leaves the destination input untouched.
            if (address != null) {
                AppLogger.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    len = address.getMaxAddressLineIndex();
                    for (i = 0; i < len; i++) {
                        addressResult.append(address.getAddressLine(i));
                        addressResult.append(",");
                        addressResult.append("\n");
                    }
                    addressResult.append(address.getCountryName());
                } else {
                    addressResult.append(address.getAddressLine(0));
                }
                // Literal null pieces and the word Unnamed are removed. If nothing remains, the
                // input is cleared and turned white instead of showing an empty address.
                mAddressOutput = addressResult.toString()
                        .replace(",null", "")
                        .replace("null", "")
                        .replace("Unnamed", "");
                if (!TextUtils.isEmpty(mAddressOutput)) {
                    setDestinationAddress(mAddressOutput);
                } else {
                    destinationInput.setText("");
                    destinationInput.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Resolves country and city for the promo request from activity.lastLocation, not from its
     * parameter. It is only started when lastLocation is non-null, because doInBackground reads it
     * directly.
     */
    private class CountryLookupTask extends AsyncTask<String, Address, Address> {

        @Override
        protected Address doInBackground(String... locationPoints) {

            Address addressResult = null;
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            try {
                List<Address> listAddresses = geocoder.getFromLocation(activity.lastLocation.getLatitude(), activity.lastLocation.getLongitude(), 1);
                if (null != listAddresses && !listAddresses.isEmpty()) {
                    addressResult = listAddresses.get(0);
                    AppLogger.log("tripFragment", "Address=" + addressResult);
                }
            } catch (IOException e) {
                AppLogger.logException("MapFragment", e);
            }

            return addressResult;
        }

        @Override
        protected void onPostExecute(Address address) {
            // A null result keeps the previous country and city, which start as null.
            if (address != null) {
                countryName = address.getCountryName();
                // The city falls back from locality to admin area to sub-admin area, and the last
                // of these may itself be null.
                if (address.getLocality() != null)
                    cityName = address.getLocality();
                else if (address.getAdminArea() != null)
                    cityName = address.getAdminArea();
                else
                    cityName = address.getSubAdminArea();
                AppLogger.log("tripFragment", "countryName= " + countryName);
                AppLogger.log("tripFragment", "cityName= " + cityName);
            }
        }
    }

    /**
     * Resolves the text chosen from the autocomplete list to coordinates and submits them as the
     * new destination.
     */
    private class ForwardGeocodeTask extends AsyncTask<String, Integer, Address> {

        @Override
        protected Address doInBackground(String... addressStrings) {
            // Geocoder.isPresent is false on devices without a geocoding backend. The null result
            // then sends onPostExecute into its fallback branch.
            if (Geocoder.isPresent()) {
                Address address;
                String addressString = addressStrings[0];
                Geocoder geocoder = new Geocoder(activity, Locale.US);
                try {
                    List<Address> addressList = geocoder.getFromLocationName(addressString, 1);
                    if (addressList != null && !addressList.isEmpty()) {
                        address = addressList.get(0);
                        return address;
                    }
                } catch (IOException exception) {
                    AppLogger.logException("MapFragment", exception);
                }
                return null;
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

                // Sets destinationAddress first, because submitDestination reads it when building
                // the request body.
                setDestinationAddress(destinationInput.getText().toString());
                submitDestination(latLng);

                // Moves an existing pin rather than adding one, so the map keeps a single
                // destination marker.
                if (destinationMarker != null) {
                    destinationMarker.setPosition(latLng);
                } else {
                    placeDestinationMarker(latLng);
                }
                // Closes the picking panel if it is open, which brings the driver details back.
                if (confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    setDestinationPanelVisible(false);
                }
            } else {
                // On failure the typed text is kept as the address, and geocodeDestination tries
                // the device geocoder again, then the web Geocoding API.
                setDestinationAddress(destinationInput.getText().toString());
                geocodeDestination(AppUtils.formatAddress(destinationInput.getText().toString()));
            }
        }
    }

    /**
     * Called by setPaymentType with the promo flag of the chosen payment method.
     */
    void hidePromoButton(boolean hide) {
        promoButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Wires the screen once views exist. It shows a loading dialog that the trip status reply
     * removes, and points every button at this fragment's onClick. The toolbar button starts as
     * Cancel and becomes SOS in onTripStarted. routePoints, the broadcast manager and the
     * directions helper are created here, before onStart registers the receiver and before map
     * callbacks read them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs its lifecycle calls forwarded by hand, and onCreate has to come before
        // getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        activity.setupMainLayout();
        AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);

        destinationLayout.setVisibility(View.VISIBLE);
        paymentFrame.setVisibility(View.VISIBLE);
        paymentButton.setOnClickListener(this);
        // Registers for the activity's location callbacks; onLocationChanged here ignores them.
        activity.setLocationCallback(this);
        activity.setTitle(activity.getResources().getString(R.string.text_on_going_trip));
        activity.setToolbarButton(activity.getResources().getString(R.string.text_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelTripDialog();
            }
        });
        callDriverButton.setOnClickListener(this);
        etaShareButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        confirmDestinationButton.setOnClickListener(this);
        selectDestinationButton.setOnClickListener(this);
        promoButton.setOnClickListener(this);
        targetLocationButton.setOnClickListener(this);

        evpButton.setOnClickListener(this);
        setupDestinationSearch();
        clearDestinationButton.setOnClickListener(this);
        routePoints = new ArrayList<>();
        statusReceiver = new TripStatusReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        // The lookup reads lastLocation in the background, so it only runs when a location is
        // already known.
        if (activity.lastLocation != null) {
            new CountryLookupTask().execute();
        }
        directionsHelper = new DirectionsHelper(activity, this);

        setupMapTouch();
        initFirebase();
        initSounds();
        setupPaymentSpinner();
    }

    /**
     * Builds a full-width, non-cancelable dialog that collects a reason and passes it to
     * activity.requestCancelTrip. Picking one of the three fixed reasons copies its label into
     * cancelReason. Other shows a text box whose contents are read only when the confirm button is
     * pressed. For example, Other with an empty box sets cancelReason to an empty string, so a
     * toast asks for a valid reason and the dialog stays open.
     */
    private void showCancelTripDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancle_trip_reason);
        final LinearLayout cancelChargeLayout = dialog.findViewById(R.id.llCancelCharge);
        final MyFontEdittextView otherReasonInput = dialog.findViewById(R.id.etOtherReason);
        RadioButton reasonOne = dialog.findViewById(R.id.rbReasonOne);
        RadioButton reasonTwo = dialog.findViewById(R.id.rbReasonTwo);
        RadioButton reasonThree = dialog.findViewById(R.id.rbReasonThree);
        final RadioButton reasonOther = dialog.findViewById(R.id.rbReasonOther);
        RadioGroup reasonGroup = dialog.findViewById(R.id.dialogRadioGroup);
        MyFontTextViewMedium cancelChargeText = dialog.findViewById(R.id.tvCancelCharge);
        // The charge row appears only at provider status 4. Its text joins bookingState's tip
        // amount and route summary with a space.
        if (activity.bookingState.getProviderStatus() == 4) {
            cancelChargeText.setText(activity.bookingState.getTipAmount() + " " + activity.bookingState.getRouteSummary());
            cancelChargeLayout.setVisibility(View.VISIBLE);
        }
        dialog.findViewById(R.id.btnIamSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonOther.isChecked()) {
                    cancelReason = otherReasonInput.getText().toString();
                }
                if (!cancelReason.isEmpty()) {
                    activity.requestCancelTrip(TripFragment.this, cancelReason);
                    dialog.dismiss();
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.msg_plz_give_valid_reason), activity);
                }
            }
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbReasonOne:
                        cancelReason = reasonOne.getText().toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonTwo:
                        cancelReason = reasonTwo.getText().toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonThree:
                        cancelReason = reasonThree.getText().toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonOther:
                        otherReasonInput.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Stretches the dialog window to the full screen width before it is shown.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Shows a non-cancelable tip dialog with a 30-second countdown. It returns early if one is
     * already showing, since both the tip broadcast and provider status 9 call it. Running out of
     * time or pressing Cancel sends a tip of 0, and Apply sends the parsed amount, so the text 2.5
     * sends 2.5. The dialog stays open until handleTipResponse dismisses it on success.
     */
    private void showTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        // A local timer, separate from the wait-time field of the same name. Each tick writes the
        // whole seconds left, so 12400 ms remaining shows 12s.
        CountDownTimer waitTimer = new CountDownTimer(30 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String timeLeft = millisUntilFinished / 1000 + "s";
                if (tipDialog != null) {
                    tipTimerText.setText(timeLeft);
                }
            }

            public void onFinish() {
                requestTipPayment(0.0);
            }
        };
        tipDialog = new Dialog(activity);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.setContentView(R.layout.dialog_give_a_tip);
        TextView totalTipAmountText = tipDialog.findViewById(R.id.tvDialogTipTotal);
        TextView promoText = tipDialog.findViewById(R.id.tvDialogTipPromoBonusValue);
        TextView referralText = tipDialog.findViewById(R.id.tvDialogTipReferralBonusValue);
        TextView paymentText = tipDialog.findViewById(R.id.tvDialogTipPayments);
        // Kept in a field so the countdown's ticks can reach the timer view of the current dialog.
        tipTimerText = tipDialog.findViewById(R.id.tvTipTimer);
        final MyFontEdittextView tipAmountText = tipDialog.findViewById(R.id.etTipAmount);
        // The four summary rows show bookingState values converted to plain text.
        paymentText.setText(String.valueOf(activity.bookingState.getEstimatedDistance()));
        promoText.setText(String.valueOf(activity.bookingState.getEstimatedTime()));
        referralText.setText(String.valueOf(activity.bookingState.getWalkingDistance()));
        totalTipAmountText.setText(String.valueOf(activity.bookingState.getBaseFare()));
        tipDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitTimer.cancel();
                requestTipPayment(0.0);
            }
        });
        tipDialog.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitTimer.cancel();
                String amountValue = tipAmountText.getText().toString();
                if (!TextUtils.isEmpty(amountValue)) {
                    try {
                        double tipValue = Double.valueOf(amountValue);
                        requestTipPayment(tipValue);
                    } catch (NumberFormatException ignored) {
                        AppUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                    }
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                }
            }
        });
        WindowManager.LayoutParams layoutParams = tipDialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        tipDialog.getWindow().setAttributes(layoutParams);
        tipDialog.setCancelable(false);
        tipDialog.show();

        // Started after show, so the countdown and the visible dialog begin together.
        waitTimer.start();
    }

    /**
     * Reuses the password-style dialog to collect a promo code, with input set to capital letters.
     * A non-empty code goes to applyPromoCode. The dialog closes through handlePromoResponse on
     * success or through its hide callback.
     */
    private void showPromoDialog() {
        promoDialog = new VerifyAccountDialog(activity,
                activity.getResources().getString(R.string.text_promo_apply),
                activity.getResources().getString(R.string.text_apply),
                activity.getResources().getString(R.string.text_cancel),
                activity.getResources().getString(R.string.text_enter_promo_hint), false, "") {
            @Override
            public void onPasswordEntered(EditText editText) {
                String editTextValue = editText.getText().toString();
                if (!editTextValue.isEmpty()) {
                    applyPromoCode(editTextValue);
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.text_enter_promo_code), activity);
                }
            }

            @Override
            public void onHidePassword() {
                dismiss();
            }

            @Override
            public void onForgotPassword() {
            }
        };
        promoDialog.setPasswordInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoDialog.show();
    }

    /**
     * Inflates the trip layout and binds every view field. Only the chat button gets its listener
     * here; the rest are wired in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trip, container, false);
        destinationLayout = (LinearLayout) root.findViewById(R.id.llDestination);
        driverNameText = (MyFontTextViewMedium) root.findViewById(R.id.tvDriverName);
        ratingText = (MyFontTextViewMedium) root.findViewById(R.id.tvRating);
        evpButton = (MyFontTextViewMedium) root.findViewById(R.id.tvEVP);
        carNumberText = (MyFontTextView) root.findViewById(R.id.tvCarNumber);
        carModelText = (MyFontTextView) root.findViewById(R.id.tvCarModal);
        callDriverButton = (ImageView) root.findViewById(R.id.btnCallDriver);
        driverPhoto = (ImageView) root.findViewById(R.id.ivDriverPhoto);
        mapView = (CustomEventMapView) root.findViewById(R.id.tripMapView);
        cardLayout = (LinearLayout) root.findViewById(R.id.llMapCard);
        cashLayout = (LinearLayout) root.findViewById(R.id.llMapCash);
        destinationInput = (MyFontAutocompleteView) root.findViewById(R.id.acDestinationLocation);
        pickupAddressText = (MyFontTextView) root.findViewById(R.id.tvMapPickupAddress);
        clearDestinationButton = (ImageView) root.findViewById(R.id.ivClearTextDestMap);
        plateNoText = (MyFontTextViewMedium) root.findViewById(R.id.tvLabelPlateNo);
        carIdText = (MyFontTextViewMedium) root.findViewById(R.id.tvLabelCarId);
        destinationPinButton = (ImageView) root.findViewById(R.id.ivTripDestinationLocation);
        confirmDestinationButton = (MyFontButton) root.findViewById(R.id.btnTripDestinationConfirm);
        selectDestinationButton = (ImageView) root.findViewById(R.id.ivSelectDestination);
        driverDetailLayout = (LinearLayout) root.findViewById(R.id.llDriverDetail);
        cardButton = (ImageButton) root.findViewById(R.id.ivBtnCard);
        cashButton = (ImageButton) root.findViewById(R.id.ivBtnCash);
        paymentButton = (ImageView) root.findViewById(R.id.ivSelectPayment);
        paymentLabel = (MyFontTextView) root.findViewById(R.id.tvSelectPayment);
        paymentFrame = (FrameLayout) root.findViewById(R.id.llSelectPayment);
        promoButton = (ImageView) root.findViewById(R.id.ivBtnPromo);
        targetLocationButton = (ImageView) root.findViewById(R.id.ivTripTargetLocation);
        tripNumberText = (MyFontTextView) root.findViewById(R.id.tvTripNumber);
        waitTimeLayout = (LinearLayout) root.findViewById(R.id.llWaitTime);
        carDetailLayout = (LinearLayout) root.findViewById(R.id.llCarAndTimeDetail);
        waitTimeLabel = (MyFontTextViewMedium) root.findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = (MyFontTextView) root.findViewById(R.id.tvWaitTimeValue);
        etaShareButton = (ImageView) root.findViewById(R.id.ivEtaShare);
        paymentSpinner = (Spinner) root.findViewById(R.id.tripPaymentSpinner);
        mapFrame = (FrameLayout) root.findViewById(R.id.mapTripFrameLayout);
        chatButton = (ImageView) root.findViewById(R.id.ivChat);
        notificationCounter = (MyFontTextView) root.findViewById(R.id.tvNotiCounter);
        chatButton.setOnClickListener(this);
        // Starts each new view with an empty badge list.
        notifications = new ArrayList<>();
        return root;
    }

    /**
     * Single dispatcher for every click listener set to this fragment, keyed by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnToolBar:
                // The toolbar gets this fragment as its listener once the trip has started. The
                // SOS countdown then runs 10 seconds before alerting on its own.
                startSosCountdown(10);
                break;
            case R.id.ivBtnPromo:
                showPromoDialog();
                break;
            case R.id.btnCallDriver:
                // The dialled number is the reference code followed by the provider phone, joined
                // as text.
                activity.dialPhone(activity.bookingState.getReferenceCode() + activity.bookingState.getProviderPhone());
                break;
            case R.id.ivBtnCash:
                // Acts only on a real switch from card (mode 0): the UI flips to cash first, then
                // the server is told with type 1. Any other state just closes the panel. If the
                // server refuses, handlePaymentTypeResponse flips the UI back.
                if (activity.bookingState.getPaymentMode() == 0) {
                    setPaymentType(false);
                    hidePaymentPanel();
                    changePaymentType(1);
                } else {
                    hidePaymentPanel();
                }
                break;
            case R.id.ivBtnCard:
                // Mirror of the cash case: a switch from cash (mode 1) to card, sent to the server
                // as type 0.
                if (activity.bookingState.getPaymentMode() == 1) {
                    setPaymentType(true);
                    hidePaymentPanel();
                    changePaymentType(0);
                } else {
                    hidePaymentPanel();
                }
                break;
            case R.id.ivSelectDestination:
                toggleDestinationPanel();
                break;
            case R.id.btnTripDestinationConfirm:
                // Does nothing until a camera idle has set pendingDestination. Confirming then
                // pins it, sends it and closes the panel.
                if (pendingDestination != null) {
                    placeDestinationMarker(pendingDestination);
                    submitDestination(pendingDestination);
                    setDestinationPanelVisible(false);
                }
                break;
            case R.id.ivSelectPayment:
                togglePaymentPanel();
                break;
            case R.id.ivTripTargetLocation:
                // An empty list is skipped because building empty bounds throws. Following is
                // turned back on either way.
                if (!routePoints.isEmpty()) {
                    fitRouteBounds(true, routePoints);
                }
                cameraFollowing = true;
                break;
            case R.id.ivEtaShare:
                shareEta();
                break;
            case R.id.ivChat:
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("trip_id", activity.prefs.getTripId());
                startActivity(intent);
                break;
            case R.id.ivClearTextDestMap:
                destinationInput.getText().clear();
                destinationInput.setEnabled(true);
                break;
            case R.id.tvEVP:
                // With a coupon code, opens the matching document as a PDF through a chooser, but
                // only if an installed app can show PDFs. Otherwise a toast explains why.
                if (!TextUtils.isEmpty(activity.bookingState.getCouponCode())) {
                    Intent target = new Intent("android.intent.action.VIEW");
                    Uri uri = Uri.parse("https://backend.example/" + activity.bookingState.getCouponCode());
                    target.setDataAndType(uri, "application/pdf");
                    Intent intent1 = Intent.createChooser(target, getString(R.string.text_Document));
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The check uses the bare view intent, because the chooser wrapper always
                    // resolves to the system chooser.
                    if (isIntentResolvable(activity, target)) {
                        startActivity(intent1);
                    } else {
                        AppUtils.showToast(getResources().getString(R.string.text_not_available_pdf_viewer), activity);
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.evp_not_uploaded_by_provider), activity);
                }
                break;
        }
    }

    /**
     * Connects the destination box to the activity's places adapter. Picking a suggestion hides
     * the keyboard and starts a new autocomplete session token for the next search. The chosen
     * text is then geocoded in the background.
     */
    private void setupDestinationSearch() {
        destinationInput.setAdapter(activity.placesSearch);
        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                activity.hideKeyboard();
                BookingState.getInstance().setAutocompleteToken(AutocompleteSessionToken.newInstance());
                new ForwardGeocodeTask().execute(destinationInput.getText().toString());
            }
        });
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button shows only while there is text. INVISIBLE keeps its layout
                // space so the field does not shift.
                if (charSequence.length() != 0) {
                    clearDestinationButton.setVisibility(View.VISIBLE);
                } else {
                    clearDestinationButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * The adapter wraps the same list object that parsePaymentGateways later fills. Calling
     * notifyDataSetChanged after that fill is enough to refresh the spinner.
     */
    private void setupPaymentSpinner() {
        paymentOptions = new ArrayList<>();
        paymentAdapter = new PaymentListAdapter(activity, paymentOptions);
        paymentSpinner.setAdapter(paymentAdapter);
    }

    /**
     * Applies the UI settings and caps zoom at 19. It then installs the camera idle listener that
     * drives destination picking.
     */
    private void setupMap() {
        mapController.getUiSettings().setMyLocationButtonEnabled(false);
        mapController.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapController.getUiSettings().setMapToolbarEnabled(false);
        mapController.setMaxZoomPreference(19.0f);
        mapController.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Only a camera move that the user did not drag picks a new destination.
                if (!mapTouched && confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    // The idle target is both kept for the confirm button and reverse-geocoded
                    // into the input text.
                    pendingDestination = mapController.getCameraPosition().target;
                    // Lookups share the AsyncTask thread pool.
                    new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            mapController.getCameraPosition().target);
                }
                // Each idle clears the touch flag, so a later idle only counts as a drag if a new
                // move event set it again.
                setMapTouched(false);
            }
        });
    }

    /**
     * Writes the shared static flag, so the change is seen by every instance and by both
     * listeners.
     */
    private static void setMapTouched(boolean b) {
        mapTouched = b;
    }

    /**
     * Returns the initial bearing from start to end in degrees east of true north, from -180 to
     * 180, as Location.bearingTo gives it. A point due east gives about 90. If either point is
     * null it returns 0, which happens while destinationLatLng is still unknown.
     */
    public float computeBearing(LatLng startPoint, LatLng endPoint) {
        float bearing = 0;
        if (startPoint != null && endPoint != null) {
            Location startLocation = new Location("start");
            startLocation.setLatitude(startPoint.latitude);
            startLocation.setLongitude(startPoint.longitude);
            Location endLocation = new Location("end");
            endLocation.setLatitude(endPoint.latitude);
            endLocation.setLongitude(endPoint.longitude);
            bearing = startLocation.bearingTo(endLocation);
            AppLogger.log("BEARING", String.valueOf(bearing));
        }
        return bearing;
    }

    /**
     * Marks the map as touched while a finger moves over mapFrame and clears the flag on lift.
     * Other actions leave it unchanged. The listener returns true for every event.
     */
    public void setupMapTouch() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        setMapTouched(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        setMapTouched(true);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Stores the map, applies the raw style and configures it; a missing style resource is
     * ignored. Only then does status polling start, because the status reply treats a null map
     * like a failed parse and leaves the screen.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLogger.log("tripFragment", "GoogleMapReady");
        mapController = googleMap;
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style));
        } catch (Resources.NotFoundException ignored) {
        }
        setupMap();
        activity.startStatusPolling();
    }

    /**
     * Read failures are ignored, so the badge keeps its last state.
     */
    @Override
    public void onCancelled(DatabaseError error) {
    }

    /**
     * Location updates from the activity arrive here but are not used.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Turns four trip lifecycle broadcasts into a fresh status request and the tip broadcast into
     * the tip dialog. Other actions are ignored. It is registered in onStart and unregistered in
     * onStop.
     */
    public class TripStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "oohaa.client.TRIP_START":
                case "oohaa.client.TRIP_END":
                case "oohaa.client.PROVIDER_STARTED":
                case "oohaa.client.PROVIDER_ARRIVED":
                    requestTripStatus();
                    break;
                case "oohaa.client.WAITING_FOR_TIP":
                    showTipDialog();
                    break;
            }
        }

    }

    private void handleCancelResponse(String responseBody) {
        // The cancel response needs no handling on this screen.
    }

    /**
     * Shows a Send/Cancel dialog whose message counts down the seconds left, for example 7 when
     * 7200 ms remain. Send stops the timer and alerts at once; Cancel stops it without alerting.
     * If neither is pressed, the finish callback dismisses the dialog and alerts. The timer is
     * built first so the dialog's buttons can cancel it.
     */
    private void startSosCountdown(int durationSeconds) {
        CountDownTimer timer = new CountDownTimer(1000L * durationSeconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sosDialogView.setMessage(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sosDialogView.dismiss();
                sendSosAlert();
            }
        };

        sosDialogView = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.text_sos),
                "",
                activity.getResources().getString(R.string.text_send),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositive() {
                timer.cancel();
                dismiss();
                sendSosAlert();
            }

            @Override
            public void onNegative() {
                timer.cancel();
                dismiss();
            }
        };
        MyFontTextView desc = sosDialogView.findViewById(R.id.tvDialogMessage);
        desc.setTextSize(activity.getResources().getDimension(R.dimen.size_general));
        sosDialogView.show();
        timer.start();
    }

    /**
     * Posts the new payment type for the current trip with the session token as request 34. The
     * loading dialog it shows is removed by handlePaymentTypeResponse.
     */
    private void changePaymentType(int type) {
        JSONObject paymentObject = new JSONObject();
        try {
            paymentObject.accumulate("trip_id", activity.prefs.getTripId());
            paymentObject.accumulate("user_id", activity.prefs.getUserId());
            paymentObject.accumulate("token", activity.prefs.getSessionToken());
            paymentObject.accumulate("payment_type", type);

            new HttpRequest(activity, "https://backend.example/userchangepaymenttype", paymentObject, 34, this, "POST");
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * In bookingState, 0 is card and 1 is cash. The promo button is hidden when the promo flag
     * for the chosen method is 0.
     */
    private void setPaymentType(boolean isCard) {
        boolean hidePromo = false;
        if (isCard) {
            paymentButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.card_icon, null));
            paymentLabel.setText(activity.getResources().getString(R.string.text_card));
            activity.bookingState.setPaymentMode(0);
            if (activity.prefs.getIsPromoApplyForCard() == 0) {
                hidePromo = true;
            }
        } else {
            paymentButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.cash_icon, null));
            paymentLabel.setText(activity.getResources().getString(R.string.text_cash));
            activity.bookingState.setPaymentMode(1);
            if (activity.prefs.getIsPromoApplyForCash() == 0) {
                hidePromo = true;
            }
        }
        // Runs on every call, including the one made on each trip status reply, so the promo
        // button always matches the chosen method.
        hidePromoButton(hidePromo);
    }

    /**
     * Sharing works only at provider status 4 or later with a known destination; other cases get a
     * toast explaining why. The Distance Matrix lookup goes from pickupLatLng to
     * destinationLatLng, and its reply, request 23, builds the share text.
     */
    private void shareEta() {
        if (activity.bookingState.getProviderStatus() == 6) {
            if (destinationLatLng != null) {
                getDistanceMatrix(pickupLatLng, destinationLatLng);
            } else {
                AppUtils.showToast(activity.getResources().getString(R.string.msg_with_out_destination_eta_not_share), activity);
            }
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.msg_share_et_after_trip_start), activity);
        }
    }

    /**
     * Joins the coordinates as the origins and destinations query values and appends the API key
     * from prefs. It shows a blank progress dialog that handleDistanceResponse removes.
     */
    private void getDistanceMatrix(LatLng origin, LatLng destination) {
        String origins = "origins=" + origin.latitude + "," + origin.longitude;
        String destinations = "&destinations=" + destination.latitude + "," + destination.longitude + "&key=";
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?" + origins + destinations + activity.prefs.getGoogleApiKey();
        new HttpRequest(activity, url, null, 23, this, "GET");
        AppUtils.showProgressDialog(activity, "", false, null);
    }

    /**
     * Wraps a plain-text send intent in a chooser whose title comes from resources.
     */
    private void shareText(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.text_wait_share_eta)));
    }

    /**
     * Moves or animates the camera so every point fits inside a 180-pixel padding. For a driver
     * and a pickup point, the camera frames both. An empty list throws when the bounds are built,
     * so callers check for it or catch.
     */
    private void fitRouteBounds(boolean animate, ArrayList<LatLng> routePoints) {
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        int size = routePoints.size();
        for (int i = 0; i < size; i++) {
            latLngBuilder.include(routePoints.get(i));
        }
        int padding = 180;
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), padding);
        if (animate) {
            mapController.animateCamera(update);
        } else {
            mapController.moveCamera(update);
        }
    }

    /**
     * Only while following, turns the camera to the bearing and centres it on the driver over 3000
     * ms, keeping zoom and tilt. lastBearing is stored before the animation, so the marker
     * rotation computed right after uses it. When the animation finishes, following stops and
     * later updates pan through moveCameraTo.
     */
    private void rotateCamera(float bearing, LatLng latLng) {
        if (latLng != null && cameraFollowing) {
            lastBearing = bearing;
            AppLogger.log("CAMERA_BEARING", String.valueOf(bearing));
            CameraPosition position = CameraPosition.builder(mapController.getCameraPosition()).bearing(bearing).target(latLng).build();
            mapController.animateCamera(CameraUpdateFactory.newCameraPosition(position), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    AppLogger.log("CAMERA", "cancelling camera");
                }

                @Override
                public void onFinish() {
                    AppLogger.log("CAMERA", "FINISH");
                    cameraFollowing = false;
                }
            });
        }
    }

    /**
     * Pans to the point over 3000 ms, keeping bearing and zoom. Whether the animation finishes or
     * a newer one cancels it, the latest providerLatLng is appended to the drawn route 3 seconds
     * later.
     */
    private void moveCameraTo(LatLng latLng) {
        if (latLng != null) {
            CameraPosition position = CameraPosition.builder(mapController.getCameraPosition()).target(latLng).build();
            mapController.animateCamera(CameraUpdateFactory.newCameraPosition(position), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    AppLogger.log("CAMERA", "cancelling camera");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendRoutePoint(providerLatLng);
                        }
                    }, 3000L);
                }

                @Override
                public void onFinish() {
                    AppLogger.log("CAMERA", "FINISH");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appendRoutePoint(providerLatLng);
                        }
                    }, 3000L);
                }
            });
        }
    }

    /**
     * Removes every marker and polyline from the map. It nulls the marker fields so the next
     * updateDriverMarker recreates them and refits the camera. routeLoaded stays false until a new
     * path reply arrives. Before the map is ready it does nothing.
     */
    private void clearRouteMarkers() {
        if (mapController != null) {
            mapController.clear();
            routeLoaded = false;
            driverMarker = null;
            destinationMarker = null;
            userMarker = null;
        }
    }

    /**
     * Asks for the driver's current position on this trip as request 25. It is sent after every
     * successful status reply.
     */
    private void requestProviderLocation() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.accumulate("provider_id", activity.bookingState.getProviderId());
            requestJson.accumulate("trip_id", activity.prefs.getTripId());
            new HttpRequest(activity, "https://backend.example/getproviderlatlong", requestJson, 25, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Posts the code with the user, country, city, token and trip as request 27. Country and city
     * come from CountryLookupTask and stay null if it never ran or found nothing.
     */
    private void applyPromoCode(String promoCode) {
        JSONObject promoObject = new JSONObject();
        try {
            promoObject.accumulate("promocode", promoCode);
            promoObject.accumulate("user_id", activity.prefs.getUserId());
            promoObject.accumulate("country", countryName);
            promoObject.accumulate("city", cityName);
            promoObject.accumulate("token", activity.prefs.getSessionToken());
            promoObject.accumulate("trip_id", activity.prefs.getTripId());
            new HttpRequest(activity, "https://backend.example/apply_promo_code", promoObject, 27, this, "POST");
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_apply_promo), false, null);
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * The map link is built from activity.lastLocation; it stays empty while no location is known.
     */
    private void sendSosAlert() {
        String mapLink = "";
        if (activity.lastLocation != null) {
            mapLink = "https://www.google.co.in/maps/place/" + activity.lastLocation.getLatitude() + "," + activity.lastLocation.getLongitude();
        }
        JSONObject smsObject = new JSONObject();
        try {
            smsObject.accumulate("user_id", activity.prefs.getUserId());
            smsObject.accumulate("token", activity.prefs.getSessionToken());
            smsObject.accumulate("map", mapLink);
            // The reply is request 46, and handleSmsResponse reports it to the user only when it
            // fails.
            new HttpRequest(activity, "https://backend.example/send_sms_to_emergency_contact", smsObject, 46, this, "POST");
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    /**
     * Central refresh, called on start, by the status receiver, and after destination and
     * payment-type changes. Its reply, request 17, re-reads bookingState and drives every stage
     * change.
     */
    public void requestTripStatus() {
        JSONObject tripObject = new JSONObject();
        try {
            tripObject.accumulate("user_id", activity.prefs.getUserId());
            tripObject.accumulate("token", activity.prefs.getSessionToken());
            new HttpRequest(activity, "https://backend.example/usergettripstatus", tripObject, 17, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    /**
     * Sends the tip for the current trip as request 50; skipping the tip sends 0.
     */
    private void requestTipPayment(double tipAmount) {
        JSONObject tipObject = new JSONObject();
        try {
            tipObject.accumulate("user_id", activity.prefs.getUserId());
            tipObject.accumulate("token", activity.prefs.getSessionToken());
            tipObject.accumulate("trip_id", activity.prefs.getTripId());
            tipObject.accumulate("tip_amount", tipAmount);
            new HttpRequest(activity, "https://backend.example/pay_payment", tipObject, 50, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    /**
     * Requests the stored pickup-to-destination path and the points recorded since the trip
     * started, as request 47. It does this only when the route preference is on, so otherwise
     * routeLoaded stays false.
     */
    private void fetchRoutePath() {
        if (activity.prefs.isRouteEnabled()) {
            JSONObject pathObject = new JSONObject();
            try {
                pathObject.accumulate("token", activity.prefs.getSessionToken());
                pathObject.accumulate("user_id", activity.prefs.getUserId());
                pathObject.accumulate("trip_id", activity.prefs.getTripId());
                new HttpRequest(activity, "https://backend.example/getgooglemappath", pathObject, 47, this, "POST");
            } catch (JSONException e) {
                AppLogger.logException("MainDrawerActivity", e);
            }
        }
    }

    /**
     * Stores the address for submitDestination and shows its formatted form in white. On API 17
     * and later, setText with filter false keeps the autocomplete dropdown from opening for text
     * set in code.
     */
    private void setDestinationAddress(String addressText) {
        destinationInput.setFocusable(false);
        destinationInput.setFocusableInTouchMode(false);
        destinationAddress = addressText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationInput.setText(AppUtils.formatAddress(destinationAddress), false);
        } else {
            destinationInput.setText(AppUtils.formatAddress(destinationAddress));
        }
        AppLogger.log("TRIM", AppUtils.formatAddress(destinationAddress));
        destinationInput.setTextColor(Color.WHITE);
        destinationInput.setFocusable(true);
        destinationInput.setFocusableInTouchMode(true);
    }

    /**
     * Plays the slide animation on whichever option is showing and hides both options 300 ms
     * later, so the animation runs first. The flag clears at once, so a toggle within those 300 ms
     * opens the panel again.
     */
    private void hidePaymentPanel() {
        Animation pulse;
        if (cashLayout.getVisibility() == View.VISIBLE) {
            pulse = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cashLayout.startAnimation(pulse);
        } else {
            pulse = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cardLayout.startAnimation(pulse);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cardLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.GONE);
            }
        }, 300);
        paymentPanelVisible = false;
    }

    /**
     * Closes the status dialog, then leaves the trip screen. Surge level 1 returns to the map
     * screen if this fragment is still attached; any other value stops polling and opens the
     * invoice.
     */
    private void handleTripStatus() {
        int rideStatus = activity.bookingState.getSurgeLevel();
        dismissWaitDialog();
        if (rideStatus == 1) {
            if (isAdded()) {
                activity.showMapFragment();
            }
        } else {
            activity.stopStatusPolling();
            activity.showInvoiceFragment();
        }
    }

    /**
     * Trip status 1 closes any cancel dialog, 2 shows the activity's cancel dialog, and other
     * values change nothing.
     */
    private void handleTripState(int tripStatus) {
        if (tripStatus != 1) {
            if (tripStatus == 2) {
                activity.showCancelTripDialog(this);
            }
        } else {
            activity.dismissCancelDialog();
        }
    }

    /**
     * Reacts to provider statuses 2, 4, 6 and 9. A stage's one-time dialog runs only when
     * tripState equals the status, and the stage then advances tripState. Status 2 with tripState
     * 2 shows the on-the-way dialog and sets tripState to 4, so further polls at 2 add nothing
     * until status 4 arrives. Stages 2, 4 and 6 also show the chat button.
     */
    private void handleProviderState(int providerState) {
        switch (providerState) {
            case 2:
                if (tripState == providerState) {
                    showDriverStartedDialog();
                }
                chatButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (tripState == providerState) {
                    onDriverArrived();
                }
                chatButton.setVisibility(View.VISIBLE);
                // On each poll at status 4, a positive fare estimate starts the wait count-up if
                // it is not running. The count is seeded from bookingState's search radius value.
                if (activity.bookingState.getFareEstimate() > 0.0 && !waitTimerRunning) {
                    startWaitTimer(activity.bookingState.getSearchRadius());
                }
                break;
            case 6:
                if (tripState == providerState) {
                    onTripStarted();
                }
                chatButton.setVisibility(View.VISIBLE);
                break;
            case 9:
                // Status 9 shows the tip dialog when searching is set and surge level is 0. It
                // leaves the trip screen when surge level is 1.
                if (activity.bookingState.getSearching() && activity.bookingState.getSurgeLevel() == 0) {
                    showTipDialog();
                } else if (activity.bookingState.getSurgeLevel() == 1) {
                    handleTripStatus();
                }
                break;
        }
    }

    /**
     * Fallback for typed text. The device geocoder is asked synchronously for up to five matches;
     * the first one is submitted and pinned, and the panel is closed. With no match, the web
     * Geocoding API is queried as request 54, and handleGeocodeResponse does the same steps. Any
     * exception is swallowed and the destination stays as it was.
     */
    private void geocodeDestination(String addressQuery) {
        Geocoder geocoder = new Geocoder(activity);
        try {
            List<Address> addressList = geocoder.getFromLocationName(addressQuery, 5);
            if (addressList != null && addressList.size() > 0) {
                Address address = addressList.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                AppLogger.log("AUTO_DESTINATION", "" + latLng);
                submitDestination(latLng);
                if (destinationMarker != null) {
                    destinationMarker.setPosition(latLng);
                } else {
                    placeDestinationMarker(latLng);
                }
                if (confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    setDestinationPanelVisible(false);
                }
            } else {
                // Uri.encode escapes spaces, commas and other reserved characters in the query.
                String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(addressQuery) + "&key=" + activity.prefs.getGoogleApiKey();
                new HttpRequest(activity, url, null, 54, this, "GET");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a new pin and overwrites the field. Callers that already hold a marker move it instead
     * of calling this.
     */
    private void placeDestinationMarker(LatLng latLng) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.loadBitmap(activity, R.drawable.destination_pin));
        destinationMarker = mapController.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(descriptor));
    }

    /**
     * Fits the payment choices to what prefs allow. With cards off, the card option is hidden, the
     * selector disabled and the list replaced by one cash entry. With cash off, the cash option is
     * hidden and the selector disabled, but the list stays as parsed. Otherwise a cash entry is
     * appended to the parsed gateways. The icon, label and promo button then follow the booking's
     * mode.
     */
    private void updatePaymentOptions(ArrayList<Rating> paymentList) {
        if (activity.prefs.getIsPaymentModeCard() == 0) {
            cardLayout.setVisibility(View.GONE);
            paymentButton.setClickable(false);
            paymentList.clear();
            Rating option = new Rating();
            option.setRating(1);
            option.setComment(activity.getResources().getString(R.string.text_cash));
            paymentList.add(option);
        } else if (activity.prefs.getIsPaymentModeCash() == 0) {
            cashLayout.setVisibility(View.GONE);
            paymentButton.setClickable(false);
        } else {
            Rating option = new Rating();
            option.setRating(1);
            option.setComment(activity.getResources().getString(R.string.text_cash));
            paymentList.add(option);
        }
        setPaymentType(activity.bookingState.getPaymentMode() == 0);
    }

    /**
     * Slides in the option that is not selected, decided by the label text. A Card label shows the
     * cash option and anything else shows the card option. A second press hides it.
     */
    private void togglePaymentPanel() {
        if (!paymentPanelVisible) {
            Animation pulse;
            if (paymentLabel.getText().toString().equals(activity.getResources().getString(R.string.text_card))) {
                cashLayout.setVisibility(View.VISIBLE);
                pulse = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cashLayout.startAnimation(pulse);
            } else {
                cardLayout.setVisibility(View.VISIBLE);
                pulse = AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cardLayout.startAnimation(pulse);
            }
            paymentPanelVisible = true;
        } else {
            hidePaymentPanel();
        }
    }

    /**
     * Last stage handler. It stops the wait count-up and sets tripState to 9 so no stage repeats.
     * The toolbar button becomes SOS, and the car labels turn into total time and distance at zero
     * until handleProviderLocation writes the status 6 totals. The path is fetched so the recorded
     * trip can be drawn.
     */
    private void onTripStarted() {
        stopWaitTimer();
        tripState = 9;
        activity.setToolbarButton(activity.getResources().getString(R.string.text_sos), this);
        showDriverDialog(activity.getResources().getString(R.string.text_trip_started));
        playBulletinSound();
        carIdText.setText(activity.getResources().getString(R.string.text_total_time));
        plateNoText.setText(activity.getResources().getString(R.string.text_total_distance));
        carModelText.setText("0 " + activity.getResources().getString(R.string.text_unit_mins));
        carNumberText.setText("0 " + currencySymbol);
        fetchRoutePath();
    }

    /**
     * New options, so each path reply starts from an empty point list, drawn in the red path
     * colour at a width of 10.
     */
    private void initRouteOptions() {
        routeOptions = new PolylineOptions();
        routeOptions.color(ResourcesCompat.getColor(activity.getResources(), R.color.color_app_red_path, null));
        routeOptions.width(10.0f);
    }

    /**
     * Reuses an open status dialog by swapping its message, so only one is on screen. Closing it
     * also stops the sound through dismissWaitDialog.
     */
    private void showDriverDialog(String message) {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.setMessage(message);
        } else {
            statusDialog = new NotificationDialog(activity, message, activity.getResources().getString(R.string.text_close)) {
                @Override
                public void onClose() {
                    dismissWaitDialog();
                }
            };
            statusDialog.show();
        }
    }

    /**
     * Dismisses and forgets the status dialog and stops the playing sound. It does nothing when no
     * dialog is showing.
     */
    private void dismissWaitDialog() {
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
            resetBulletinSound();
        }
    }

    /**
     * Shows the wait-time row and counts up once per second, starting from the server's value, for
     * up to a day. With seconds at 30, each tick adds one, so the text reads 31s, 32s and so on.
     * On the first positive count the label switches from the start-after text to the wait-time
     * text.
     */
    private void startWaitTimer(final int seconds) {
        if (!waitTimerRunning) {
            AppLogger.log("SECONDS", String.valueOf(seconds));
            AppLogger.log("WaitTimeCountDownTimerStart", "Start");
            setWaitTimerLayout(true);
            waitTimerRunning = true;
            waitTimer = null;

            // Counts the waited seconds up, starting from the value sent by the server.
            waitTimer = new CountDownTimer(86400000L, 1000L) {
                long mTotalSeconds = seconds;

                @Override
                public void onTick(long millis) {
                    mTotalSeconds++;
                    if (mTotalSeconds > 0 && TextUtils.equals(waitTimeLabel.getText().toString(), getResources().getString(R.string.text_wait_time_start_after))) {
                        waitTimeLabel.setText(getResources().getString(R.string.text_wait_time));
                    }
                    waitTimeValue.setText(mTotalSeconds + "s");
                }

                @Override
                public void onFinish() {
                    waitTimerRunning = false;
                }

            }.start();
        }
    }

    /**
     * Hides the row, cancels the timer and clears the flag; when nothing is running it only logs.
     * It runs on trip start and in onStop, so a returning screen restarts the count from the
     * server value.
     */
    private void stopWaitTimer() {
        AppLogger.log("WaitTimeCountDownTimerStart", "Stop");
        if (waitTimerRunning) {
            setWaitTimerLayout(false);
            waitTimerRunning = false;
            waitTimer.cancel();
        }
    }

    /**
     * Stage for status 4: sets tripState to 6, shows the arrival message with its own sound, and
     * fetches the route path.
     */
    private void onDriverArrived() {
        tripState = 6;
        showDriverDialog(activity.getResources().getString(R.string.text_driver_arrvied));
        playDriverArrivedSound();
        fetchRoutePath();
    }

    /**
     * Stage for status 2: sets tripState to 4 and shows a non-cancelable dialog with the driver's
     * first name. Only its close icon dismisses it.
     */
    private void showDriverStartedDialog() {
        tripState = 4;
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_driver_started_window, null);
        ((ImageView) view.findViewById(R.id.ivClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.tvNotifyMessage))
                .setText(String.format(getString(R.string.text_driver_coming_on_way), activity.bookingState.getProviderFirstName()));
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
        playBulletinSound();
    }

    /**
     * Swaps the car detail row for the wait-time row and back, so exactly one of them is visible.
     */
    private void setWaitTimerLayout(boolean isShowWaitTimer) {
        if (isShowWaitTimer) {
            carDetailLayout.setVisibility(View.GONE);
            waitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            carDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the name, photo, car model and number from bookingState after a provider info reply.
     * The photo is cropped to 200 by 200, with a placeholder shown while loading or on error.
     */
    private void updateDriverInfo() {
        driverNameText.setText(activity.bookingState.getProviderFirstName() + " " + activity.bookingState.getProviderLastName());
        ImageLoader.with(activity)
                .load(activity.bookingState.getProviderPicture())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ellipse)
                        .error(R.drawable.ellipse)
                        .override(200, 200)
                        .centerCrop())
                .into(driverPhoto);
        carModelText.setText(activity.bookingState.getCarModel());
        carNumberText.setText(activity.bookingState.getCarNumber());
    }

    /**
     * Shows the promo as used with a check icon and blocks further taps. It runs when a status
     * reply reports promo percent 1 or when a code is accepted.
     */
    private void markPromoApplied() {
        promoButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.check_promo, null));
        promoButton.setClickable(false);
    }

    /**
     * Appends the point to routeOptions and draws a polyline of every collected point, but only
     * with the route preference on, a loaded path and status 6.
     */
    private void appendRoutePoint(LatLng latLng) {
        if (activity.prefs.isRouteEnabled() && routeLoaded) {
            if (activity.bookingState.getProviderStatus() == 6) {
                routeOptions.add(latLng);
                mapController.addPolyline(routeOptions);
            }
        }
    }

    /**
     * Rebuilds the badge from each snapshot: every child is read as a NotificationItem, and a
     * child that fails to convert is skipped. The final setVisibility decides, so with no matches
     * the badge is hidden. Three matching items show 3.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        AppLogger.log(TripFragment.class.getCanonicalName(), "message = " + dataSnapshot.getValue());
        int visibility = View.GONE;
        notifications.clear();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            NotificationItem item;
            try {
                item = snapshot.getValue(NotificationItem.class);
                // Only unread items of type 11 are counted.
                if (item != null && !item.isRead())
                    if (item.getType() == 11) {
                        visibility = View.VISIBLE;
                        notifications.add(item.getId());
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notifications.size() > 0) {
            notificationCounter.setText("" + notifications.size());
            notificationCounter.setVisibility(View.VISIBLE);
        }
        notificationCounter.setVisibility(visibility);
    }

    /**
     * Replaces the previous directions polyline with the new one, so only one remains. A null
     * polyline keeps the old one.
     */
    @Override
    public void onRouteReady(PolylineOptions polyline, ArrayList<LatLng> points) {
        if (polyline != null) {
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePolyline = mapController.addPolyline(polyline);
        }
    }

    /**
     * Points at the child named by the stored trip id, directly under the database root.
     */
    private void initFirebase() {
        if (!TextUtils.isEmpty(activity.prefs.getTripId())) {
            tripReference = FirebaseDatabase.getInstance().getReference().child(activity.prefs.getTripId());
        }
    }

    /**
     * Forwards destroy to the MapView, cancels the driver photo load, and frees the sound pool if
     * it was created.
     */
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        ImageLoader.with(this).clear(driverPhoto);
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Resumes the MapView and listens for Back. While the destination panel is open, Back closes
     * the panel instead of leaving the screen. The root view is made focusable and focused so that
     * it receives key events.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.setToolbarBackground(false);
        mapView.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                        && confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    toggleDestinationPanel();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The MapView needs this bundle to restore its own state later.
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requests status at once, marks the trip active, and attaches the Firebase and broadcast
     * listeners that onStop removes. If the map already exists, polling restarts here, since on
     * first show it is onMapReady that starts it. At status 6 the map is wiped and the path
     * refetched, so markers and route are rebuilt.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestTripStatus();
        activity.isTripActive = true;
        activity.prefs.setTripScreenVisible(false);
        activity.dismissCancelDialog();
        if (tripReference != null) {
            tripReference.addValueEventListener(this);
        }
        registerTripReceiver();
        if (mapController != null) {
            if (activity.bookingState.getProviderStatus() == 6) {
                clearRouteMarkers();
                fetchRoutePath();
            }
            activity.startStatusPolling();
        }
    }

    /**
     * Stops the count-up and detaches the receiver and the Firebase listener attached in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopWaitTimer();
        broadcastManager.unregisterReceiver(statusReceiver);
        if (tripReference != null) {
            tripReference.removeEventListener(this);
        }
    }

    /**
     * Listens for the five actions TripStatusReceiver handles, through the app-local broadcast
     * manager.
     */
    private void registerTripReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oohaa.client.TRIP_START");
        filter.addAction("oohaa.client.TRIP_END");
        filter.addAction("oohaa.client.PROVIDER_STARTED");
        filter.addAction("oohaa.client.PROVIDER_ARRIVED");
        filter.addAction("oohaa.client.WAITING_FOR_TIP");
        broadcastManager.registerReceiver(statusReceiver, filter);
    }

    /**
     * Creates a sound pool limited to one stream: the builder with ringtone-style attributes on
     * API 21 and later, the older constructor before that. It loads the bulletin and arrival
     * sounds. soundLoaded turns true on any load completion, and play calls before that are
     * skipped.
     */
    private void initSounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attributes)
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        }
        bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
        arrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
    }

    /**
     * Plays the bulletin sound if it is loaded, nothing else is playing, and the trip status sound
     * preference is on. soundPlaying then blocks further plays until resetBulletinSound.
     */
    public void playBulletinSound() {
        if (soundLoaded && !soundPlaying && activity.prefs.isTripStatusSound()) {
            soundStreamId = soundPool.play(bulletinSoundId, 1f, 1f, 1, 0, 1f);
            soundPlaying = true;
        }
    }

    /**
     * Same rules as the bulletin sound, but controlled by the driver-arrived sound preference.
     */
    public void playDriverArrivedSound() {
        if (soundLoaded && !soundPlaying && activity.prefs.isDriverArrivedSound()) {
            soundStreamId = soundPool.play(arrivedSoundId, 1f, 1f, 1, 0, 1f);
            soundPlaying = true;
        }
    }

    /**
     * Stops whichever stream played last, then unloads and reloads the bulletin sample and clears
     * soundPlaying. It runs on each status reply and when the status dialog closes.
     */
    public void resetBulletinSound() {
        if (soundPlaying) {
            soundPool.stop(soundStreamId);
            soundPool.unload(bulletinSoundId);
            bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
            soundPlaying = false;
        }
    }

    // sent to the destination update for a trip
    private void submitDestination(LatLng latLng) {
        JSONObject updateObject = new JSONObject();
        try {
            updateObject.accumulate("trip_id", activity.prefs.getTripId());
            updateObject.accumulate("user_id", activity.prefs.getUserId());
            updateObject.accumulate("d_latitude", latLng.latitude);
            updateObject.accumulate("d_longitude", latLng.longitude);
            updateObject.accumulate("token", activity.prefs.getSessionToken());
            updateObject.accumulate("destination_address", destinationAddress);
            // Sent as request 33. handleDestinationResponse removes the progress dialog shown
            // next.
            new HttpRequest(activity, "https://backend.example/usersetdestination", updateObject, 33, this, "POST");
            AppUtils.showProgressDialog(activity, activity.getString(R.string.msg_waiting_for_update_destination), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    /**
     * The confirm button's visibility is the panel state read elsewhere. While it is visible,
     * driver updates pause, camera idles pick targets, and Back closes the panel. Showing the
     * panel hides the driver details; hiding it brings them back.
     */
    private void setDestinationPanelVisible(boolean isVisible) {
        if (isVisible) {
            destinationPinButton.setVisibility(View.VISIBLE);
            confirmDestinationButton.setVisibility(View.VISIBLE);
            driverDetailLayout.setVisibility(View.GONE);
        } else {
            destinationPinButton.setVisibility(View.GONE);
            confirmDestinationButton.setVisibility(View.GONE);
            driverDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening removes the current pin and zooms to the known destination at level 15, so picking
     * starts from there. Closing without confirming puts the pin back at destinationLatLng if one
     * is known.
     */
    private void toggleDestinationPanel() {
        if (confirmDestinationButton.getVisibility() == View.GONE) {
            if (destinationMarker != null) {
                destinationMarker.remove();
                mapController.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(destinationLatLng)
                        .zoom(15f)
                        .build()));
            }
            setDestinationPanelVisible(true);
        } else {
            setDestinationPanelVisible(false);
            if (destinationLatLng != null) {
                placeDestinationMarker(destinationLatLng);
            }
        }
    }

    /**
     * Removes the progress dialog and shares one sentence, built in order from the reach text, the
     * destination address, the with text, the driver's full name, the in text and the duration. A
     * null parse shares nothing.
     */
    private void handleDistanceResponse(String responseBody) {
        AppUtils.removeProgressDialog();
        HashMap map = activity.responseParser.parseDistanceMatrix(responseBody);
        if (map != null) {
            String reach = activity.getResources().getString(R.string.text_i_will_reach) + " ";
            String destination = (String) map.get("destination_addresses") + " ";
            String with = activity.getResources().getString(R.string.text_with) + " ";
            String driverName = activity.bookingState.getProviderFirstName() + " " + activity.bookingState.getProviderLastName() + " ";
            String in = activity.getResources().getString(R.string.text_in) + " ";
            shareText(reach + destination + with + driverName + in + (String) map.get("text"));
        }
    }

    /**
     * Parses lat and lng from the Geocoding reply as doubles. It then submits, pins and closes the
     * panel, the same steps as the device geocoder path.
     */
    private void handleGeocodeResponse(String responseBody) {
        HashMap map = activity.responseParser.parseGeocodeAddress(responseBody);
        if (map != null) {
            LatLng latLng = new LatLng(Double.parseDouble(map.get("lat").toString()),
                    Double.parseDouble(map.get("lng").toString()));
            AppLogger.log("AUTO_DESTINATION", "" + latLng);
            submitDestination(latLng);
            if (destinationMarker != null) {
                destinationMarker.setPosition(latLng);
            } else {
                placeDestinationMarker(latLng);
            }
            if (confirmDestinationButton.getVisibility() == View.VISIBLE) {
                setDestinationPanelVisible(false);
            }
        }
    }

    /**
     * On success, shows the server message and, at status 4 or 6, requests directions from the
     * pickup to the destination the server returned. It then turns following back on and refreshes
     * status. The directions result arrives in onRouteReady. On failure it shows the error code.
     */
    private void handleDestinationResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                AppUtils.showToast(response.getString("message"), activity);
                JSONArray destination = response.optJSONArray("destinationLocation");
                if (activity.bookingState.getProviderStatus() == 6 || activity.bookingState.getProviderStatus() == 4) {
                    directionsHelper.getDirections(pickupLatLng, new LatLng(destination.optDouble(0), destination.getDouble(1)), activity.prefs.isRouteEnabled());
                }
                cameraFollowing = true;
                AppUtils.removeProgressDialog();
                requestTripStatus();
            } else {
                AppUtils.showErrorToast(response.getString("error_code"), activity);
                AppUtils.removeProgressDialog();
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Handles request 17, the main poll reply. After a successful parse it stops any playing sound
     * and asks for the driver position. It refreshes the labels, then runs handleTripState and
     * handleProviderState.
     */
    private void handleTripStatusResponse(String responseBody) {
        resetBulletinSound();
        // parseTripStatus fills bookingState, so every read below depends on it running first. A
        // failed parse and a null mapController take the same path back to the map screen.
        if (activity.responseParser.parseTripStatus(responseBody) && mapController != null) {
            requestProviderLocation();
            // Provider info is requested only when the shown name is blank or differs from the
            // booking's, so not on every poll.
            if (TextUtils.isEmpty(driverNameText.getText().toString())
                    || !TextUtils.equals(driverNameText.getText().toString(), activity.bookingState.getProviderFirstName() + " " + activity.bookingState.getProviderLastName())) {
                activity.requestProviderInfo(this);
            }
            ratingText.setText(String.format("%s\u2605", activity.bookingState.getCurrencyCode()));
            currencySymbol = AppUtils.getCurrencySymbol(activity, activity.bookingState.getRouteSummary());
            tripNumberText.setText(activity.bookingState.getSessionId());
            pickupAddressText.setText(AppUtils.formatAddress(activity.bookingState.getTripSourceAddress()));
            if (activity.bookingState.getPromoPercent() == 1) {
                markPromoApplied();
            }
            // The server's destination fills the box only when the box is empty, so text already
            // shown or being typed stays.
            if (!TextUtils.isEmpty(activity.bookingState.getTripDestinationAddress()) && TextUtils.isEmpty(destinationInput.getText().toString())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    destinationInput.setText(AppUtils.formatAddress(activity.bookingState.getTripDestinationAddress()), false);
                } else {
                    destinationInput.setText(AppUtils.formatAddress(activity.bookingState.getTripDestinationAddress()));
                }
            }
            handleTripState(activity.bookingState.getTripStatus());
            // The first reply with provider status 2 or higher seeds tripState, so the current
            // stage fires once, and loads the payment gateways. Later replies skip this block.
            if (!tripStatusLoaded && activity.bookingState.getProviderStatus() >= 2) {
                tripState = activity.bookingState.getProviderStatus();
                activity.responseParser.parsePaymentGateways(responseBody, paymentOptions);
                updatePaymentOptions(paymentOptions);
                paymentAdapter.notifyDataSetChanged();
                tripStatusLoaded = true;
            }
            // The payment UI is resynced on every reply, so a mode change made elsewhere shows up.
            setPaymentType(activity.bookingState.getPaymentMode() == 0);
            handleProviderState(activity.bookingState.getProviderStatus());
            AppUtils.removeProgressDialog();
        } else {
            AppUtils.removeProgressDialog();
            if (isAdded()) {
                activity.showMapFragment();
            }
        }
    }

    private void handleProviderInfo(String responseBody) {
        if (activity.responseParser.parseProviderInfo(responseBody)) {
            updateDriverInfo();
        }
    }

    /**
     * Rebuilds routeOptions from the path reply. With a known destination, an empty encoded path
     * falls back to a directions request, and a non-empty one is decoded by the helper's
     * ParserTask; both end in onRouteReady. Each recorded lat/lng pair goes into routeOptions,
     * which appendRoutePoint draws later.
     */
    private void handleRoutePath(String responseBody) {
        initRouteOptions();
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                JSONObject tripLocation = response.getJSONObject("triplocation");
                String encodedPath = tripLocation.getString("googlePickUpLocationToDestinationLocation");
                if (destinationLatLng != null) {
                    if (TextUtils.isEmpty(encodedPath)) {
                        directionsHelper.getDirections(pickupLatLng, destinationLatLng, activity.prefs.isRouteEnabled());
                    } else {
                        directionsHelper.new ParserTask().execute(encodedPath);
                    }
                } else {
                    AppLogger.log("tripFragment", "destLatLng = " + destinationLatLng);
                }
                JSONArray locations = tripLocation.getJSONArray("startTripToEndTripLocations");
                int length = locations.length();
                for (int i = 0; i < length; i++) {
                    JSONArray point = locations.getJSONArray(i);
                    LatLng latLng = new LatLng(point.getDouble(0), point.getDouble(1));
                    routeOptions.add(latLng);
                }
            }
            routeLoaded = true;
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Handles request 25, which follows every status reply. It sets providerLatLng and
     * pickupLatLng, and sets destinationLatLng when neither zone string is the text null. It then
     * rotates the camera and moves the markers.
     */
    private void handleProviderLocation(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                driverBearing = (float) response.optDouble("bearing");
                JSONArray providerLocation = response.getJSONArray("providerLocation");
                double latitude = providerLocation.getDouble(0);
                double longitude = providerLocation.getDouble(1);
                providerLatLng = new LatLng(latitude, longitude);
                pickupLatLng = new LatLng(activity.bookingState.getLatitude(), activity.bookingState.getLongitude());
                // At status 6, the reply's total distance and time replace the car labels,
                // formatted with priceFormat. Values of 0 or less show as 0.
                if (activity.bookingState.getProviderStatus() == 6) {
                    String totalDistance = response.getString("total_distance");
                    String totalTime = response.getString("total_time");
                    if (totalDistance != null && totalTime != null) {
                        double distance = Double.valueOf(totalDistance);
                        double time = Double.valueOf(totalTime);
                        if (distance > 0.0) {
                            carNumberText.setText(activity.responseParser.priceFormat.format(distance) + " " + currencySymbol);
                        } else {
                            carNumberText.setText("0 " + currencySymbol);
                        }
                        if (time > 0.0) {
                            carModelText.setText(activity.responseParser.priceFormat.format(time) + " "
                                    + activity.getResources().getString(R.string.text_unit_mins));
                        } else {
                            carModelText.setText("0 " + activity.getResources().getString(R.string.text_unit_mins));
                        }
                    }
                }
                if (!TextUtils.equals(activity.bookingState.getPickupZone(), "null")
                        && !TextUtils.equals(activity.bookingState.getDropZone(), "null")) {
                    destinationLatLng = new LatLng(Double.valueOf(activity.bookingState.getPickupZone()),
                            Double.valueOf(activity.bookingState.getDropZone()));
                }
                float bearing;
                // From status 4 the bearing points at the destination, before that at the pickup.
                // With no destination known, computeBearing returns 0.
                if (activity.bookingState.getProviderStatus() >= 4) {
                    bearing = computeBearing(providerLatLng, destinationLatLng);
                } else {
                    bearing = computeBearing(providerLatLng, pickupLatLng);
                }
                rotateCamera(bearing, providerLatLng);
                // rotateCamera has just stored lastBearing while following, so the marker rotation
                // is the driver bearing minus the camera bearing. A driver bearing of 90 and a
                // camera bearing of 30 give 60.
                updateDriverMarker(providerLatLng, pickupLatLng, destinationLatLng, driverBearing - lastBearing);
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Success closes the tip dialog and leaves the trip screen through handleTripStatus. Failure
     * shows the error code and keeps the dialog open.
     */
    private void handleTipResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
                handleTripStatus();
            } else {
                AppUtils.showErrorToast(response.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Only a refused alert is reported. The progress dialog from sendSosAlert is removed either
     * way.
     */
    private void handleSmsResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (!response.getBoolean("success")) {
                AppUtils.showErrorToast(response.getString("error_code"), activity);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Success shows the message and refreshes status. On failure the UI, which onClick already
     * switched, is flipped back: mode 1 means cash was just chosen, so setPaymentType(true)
     * returns to card, and mode 0 returns to cash.
     */
    private void handlePaymentTypeResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                AppUtils.showToast(response.getString("message"), activity);
                requestTripStatus();
            } else {
                setPaymentType(activity.bookingState.getPaymentMode() == 1);
                AppUtils.showErrorToast(response.getString("error_code"), activity);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Success closes the promo dialog, shows the server message and marks the promo as applied.
     * Failure shows the error code and leaves the dialog open.
     */
    private void handlePromoResponse(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            if (response.getBoolean("success")) {
                if (promoDialog != null && promoDialog.isShowing()) {
                    promoDialog.dismiss();
                }
                AppUtils.showToast(response.getString("message"), activity);
                markPromoApplied();
            } else {
                AppUtils.showErrorToast(response.getString("error_code"), activity);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    /**
     * Routes each HttpRequest reply by the code it was sent with. Null or empty bodies are dropped
     * before any handler runs, and codes not listed here are ignored.
     */
    @Override
    public void onResponse(String responseString, int requestCode) {
        if (TextUtils.isEmpty(responseString)) {
            return;
        }
        switch (requestCode) {
            case 33:
                AppLogger.log("USER_SET_DESTINATION", responseString);
                handleDestinationResponse(responseString);
                break;
            case 54:
                AppLogger.log("GEO_CODER", responseString);
                handleGeocodeResponse(responseString);
                break;
            case 23:
                AppLogger.log("DISTANCE_MATRIX", responseString);
                handleDistanceResponse(responseString);
                break;
            case 17:
                AppLogger.log("USER_GET_TRIP_STATUS", responseString);
                handleTripStatusResponse(responseString);
                break;
            case 21:
                AppLogger.log("GET_PROVIDER_INFO", responseString);
                handleProviderInfo(responseString);
                break;
            case 15:
                AppLogger.log("CANCEL_TRIP", responseString);
                handleCancelResponse(responseString);
                break;
            case 34:
                AppLogger.log("USER_CHANGE_PAYMENT_TYPE", responseString);
                handlePaymentTypeResponse(responseString);
                break;
            case 50:
                AppLogger.log(" PAY_PAYMENT", responseString);
                handleTipResponse(responseString);
                break;
            case 46:
                AppLogger.log("SEND_SMS_TO_EMERGENCY_CONTACT", responseString);
                handleSmsResponse(responseString);
                break;
            case 27:
                AppLogger.log("APPLY_PROMO_CODE", responseString);
                handlePromoResponse(responseString);
                break;
            case 25:
                AppLogger.log("GET_PROVIDER_LAT_LONG", responseString);
                handleProviderLocation(responseString);
                break;
            case 47:
                AppLogger.log("GET_GOOGLE_MAP_PATH", responseString);
                handleRoutePath(responseString);
                break;
        }
    }
}
