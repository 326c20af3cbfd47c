/*
 * Exercises the trip screen inside MainDrawerActivity through a whole ride. openTrip registers a
 * rider, creates and accepts a trip on the server through TestAccounts, writes the session to
 * UserSession and opens the activity on that trip. Each driver step is a driver/<action> request,
 * usually followed by push(), which hands the matching code to FcmMessagingService as an arriving
 * message; the test then waits through ServerRule.idleUntil for the screen to react. The fields
 * filled by openTrip are shared by all the helpers, so every test calls it first, and closeScreen
 * tears the activity down after each test.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.TripFragment;
import app.model.NotificationItem;
import app.util.UserSession;

import com.belnotec.components.CustomEventMapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The trip screen as the rider sees it, with the server replacement playing the driver's side.
 */
@RunWith(RobolectricTestRunner.class)
public class TripFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registration reply holding user_id and token; auth() builds each request's credentials from
     * it.
     */
    private JSONObject user;
    /**
     * The accepted driver's profile from the accept reply; its names, phone and providerLocation
     * are compared with what the screen shows.
     */
    private JSONObject driver;
    private String tripId;
    private MainDrawerActivity activity;
    /**
     * Kept so closeScreen can pause, stop and destroy the activity; it stays null when a test
     * fails before openTrip builds the activity.
     */
    private ActivityController<MainDrawerActivity> controller;

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A signed-in rider whose cash trip from the city centre a driver has accepted, on the trip screen. */
    private TripFragment openTrip() throws Exception {
        // Order matters: the trip must exist before the driver can accept it, and session,
        // permissions and a GPS fix must be in place before the activity is built, because the
        // screen reads them while starting.
        user = TestAccounts.register(server, "rider@example.com");
        // payment_mode 1 is this trip's cash mode; the payment test later expects 0 once card is
        // picked.
        tripId = TestAccounts.post(server, "createtrip", auth().put("service_type_id", "ct-mini")
                .put("latitude", 23.0225).put("longitude", 72.5714).put("source_address", "Lal Darwaja, Ahmedabad")
                .put("d_latitude", 23.0300).put("d_longitude", 72.5300).put("destination_address", "Vastrapur Lake, Ahmedabad")
                .put("payment_mode", 1)).getString("trip_id");
        driver = driver("accept").getJSONObject("provider");
        UserSession prefs = UserSession.getInstance(app);
        prefs.setUserId(user.getString("user_id"));
        prefs.setSessionToken(user.getString("token"));
        prefs.setTripId(tripId);
        prefs.setDocumentUploadStatus(1);
        prefs.setGoogleKey("test-key");
        prefs.setUserPath(true);
        // Grants location access and feeds a GPS fix at the pickup point, 23.0225/72.5714, so the
        // map has a current position from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.0225);
        here.setLongitude(72.5714);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        activity = controller.get();
        // The screen counts as ready only once tripFragment exists, has a view and shows the
        // driver's full name, which needs the trip details to have loaded.
        ServerRule.idleUntil(() -> trip() != null && trip().getView() != null
                && text(R.id.tvDriverName).equals(driver.optString("first_name") + " " + driver.optString("last_name")));
        return trip();
    }

    private TripFragment trip() {
        return (TripFragment) activity.getSupportFragmentManager().findFragmentByTag("tripFragment");
    }

    /**
     * Returns null for a fragment that is missing or no longer added, so polling on a tag sees a
     * screen only while it is attached.
     */
    private Fragment shown(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private JSONObject auth() throws Exception {
        return new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"));
    }

    /**
     * Runs one driver step, such as accept, coming, arrived, started or ended, on the current trip
     * and returns the server's reply.
     */
    private JSONObject driver(String action) throws Exception {
        return TestAccounts.post(server, "driver/" + action, new JSONObject().put("trip_id", tripId));
    }

    /** The push the driver's step sends, handed to the messaging service as the host would. */
    private void push(String code) {
        // A fresh service is set up for each push; the tests send each code right after its driver
        // step, 200 after coming, 204 after arrived, 206 after started and 209 after ended.
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("rider@fcm").addData("message", code).build());
    }

    /** Whether the view shows a picture Glide fetched: it fades from the placeholder to a bitmap of no resource. */
    static boolean showsLoadedPicture(ImageView view) {
        // Layer 1 is the fade's target; a created-from-resource id of -1 tells a fetched bitmap
        // apart from a drawable built from a resource.
        return view.getDrawable() instanceof TransitionDrawable
                && shadowOf(((TransitionDrawable) view.getDrawable()).getDrawable(1)).getCreatedFromResId() == -1;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs the posted work, such as showing a dialog or
     * switching fragments, before the caller checks the screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the trip back from the server, so assertions check what the app sent, not only what it
     * shows.
     */
    private JSONObject serverTrip() throws Exception {
        return TestAccounts.post(server, "usertripdetail", auth().put("trip_id", tripId)).getJSONObject("trip");
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Whether the dialog shown last holds the view with this text. */
    private static boolean dialogShows(int id, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each check guards the next: no dialog, a hidden one, or one without that view gives
        // false instead of an exception, so the condition can be polled.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null && dialogText(id).equals(text);
    }

    @Test
    public void tripScreenFollowsTheDriver() throws Exception {
        openTrip();
        ImageView photo = activity.findViewById(R.id.ivDriverPhoto);
        ServerRule.idleUntil(() -> showsLoadedPicture(photo));
        GoogleMap map = ((CustomEventMapView) activity.findViewById(R.id.tripMapView)).stubGoogleMap();
        JSONArray at = driver.getJSONArray("providerLocation");
        // The first marker is the driver, placed at the providerLocation pair from the accept
        // reply, latitude first.
        assertEquals(new LatLng(at.getDouble(0), at.getDouble(1)), map.stubMarkers().get(0).getPosition());

        driver("coming");
        push("200");
        String onTheWay = driver.getString("first_name") + " is on the way to you";
        // The message carries the driver's first name, built here the way the coming push should
        // show it.
        ServerRule.idleUntil(() -> dialogShows(R.id.tvNotifyMessage, onTheWay));

        driver("arrived");
        push("204");
        ServerRule.idleUntil(() -> dialogShows(R.id.tvNotifyMessage, app.getString(R.string.text_driver_arrvied)));

        driver("started");
        // Moving the driver after the start gives the screen a new position to bring the marker
        // to.
        TestAccounts.post(server, "driver/move", new JSONObject().put("trip_id", tripId).put("latitude", 23.0260).put("longitude", 72.5600));
        push("206");
        // The toolbar button turning into SOS marks the started state.
        ServerRule.idleUntil(() -> text(R.id.btnToolBar).equals(app.getString(R.string.text_sos)));
        // Each poll advances the main looper clock four seconds, so timed location updates get a
        // chance to run until the marker reaches 23.0260/72.5600.
        ServerRule.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return new LatLng(23.0260, 72.5600).equals(map.stubMarkers().get(0).getPosition());
        });
        // Once started, the plate-number row is reused as the running distance label.
        assertEquals(app.getString(R.string.text_total_distance), text(R.id.tvLabelPlateNo));
        // the running total is shown in the city's currency
        assertTrue(text(R.id.tvCarNumber), text(R.id.tvCarNumber).endsWith(" \u20b9"));
    }

    @Test
    public void cancelWithAReasonShowsTheChargeOnceTheDriverArrived() throws Exception {
        openTrip();
        driver("arrived");
        push("204");
        ServerRule.idleUntil(() -> dialogShows(R.id.tvNotifyMessage, app.getString(R.string.text_driver_arrvied)));
        // After arrival the toolbar button opens the cancel dialog, which shows the cancellation
        // charge row.
        click(R.id.btnToolBar);
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.llCancelCharge).getVisibility());
        // The charge reads as the amount followed by the currency code.
        assertEquals("30.0 INR", dialogText(R.id.tvCancelCharge));
        cancel.findViewById(R.id.rbReasonTwo).performClick();
        cancel.findViewById(R.id.btnIamSure).performClick();
        ServerRule.idleUntil(() -> shown("MapFragment") != null);
        assertFalse(cancel.isShowing());
        // The chosen reason is sent as its displayed string, and the server marks the trip
        // cancelled by the user.
        assertEquals(app.getString(R.string.text_reason_two), serverTrip().getString("cancel_reason"));
        assertEquals(1, serverTrip().getInt("is_trip_cancelled_by_user"));
    }

    @Test
    public void destinationPaymentAndPromoChangeDuringTheTrip() throws Exception {
        openTrip();
        // by moving the pin: the point gets the address of the place there
        click(R.id.ivSelectDestination);
        GoogleMap map = ((CustomEventMapView) activity.findViewById(R.id.tripMapView)).stubGoogleMap();
        // Moving the camera plays the pin drag; the destination field is then expected to fill
        // with the address at 23.0330/72.5750.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(23.0330, 72.5750)).zoom(15f).build()));
        EditText destination = activity.findViewById(R.id.acDestinationLocation);
        ServerRule.idleUntil(() -> destination.getText().toString().equals("Riverfront Walk, Ahmedabad, Gujarat 380009, India"));
        click(R.id.btnTripDestinationConfirm);
        ServerRule.idleUntil(() -> "Destination updated".equals(ShadowToast.getTextOfLatestToast()));
        // destinationLocation holds latitude first, so index 0 equals the camera target's 23.033.
        assertEquals(23.033, serverTrip().getJSONArray("destinationLocation").getDouble(0), 1e-9);
        assertEquals("Riverfront Walk, Ahmedabad, Gujarat 380009, India", serverTrip().getString("destination_address"));

        // by typing: the picked suggestion's place
        ShadowToast.reset();
        String mall = "Lakeview Mall, Lake Road, Ahmedabad, Gujarat 380008, India";
        destination.setText(mall);
        ((android.widget.AutoCompleteTextView) destination).getOnItemClickListener().onItemClick(null, null, 0, 0);
        ServerRule.idleUntil(() -> "Destination updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(23.0070, serverTrip().getJSONArray("destinationLocation").getDouble(0), 1e-9);
        assertEquals(72.6010, serverTrip().getJSONArray("destinationLocation").getDouble(1), 1e-9);
        assertEquals(mall, serverTrip().getString("destination_address"));

        click(R.id.ivBtnPromo);
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.etCurrentPassword)).setText("NOSUCHCODE");
        promo.findViewById(R.id.ivEnablePassword).performClick();
        // An unknown code brings error 412's message and leaves the dialog open; a valid one
        // closes it and makes the promo button unclickable.
        ServerRule.idleUntil(() -> app.getString(R.string.error_code_412).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) promo.findViewById(R.id.etCurrentPassword)).setText("WELCOME10");
        promo.findViewById(R.id.ivEnablePassword).performClick();
        ServerRule.idleUntil(() -> !promo.isShowing());
        assertEquals("Promo code applied: 10% off", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.ivBtnPromo).isClickable());

        // A card must exist on the server before the card option can be picked; the server then
        // records payment_mode 0.
        TestAccounts.post(server, "addcard", auth().put("payment_token", "tok_visa").put("last_four", "4242").put("card_type", "Visa"));
        click(R.id.ivSelectPayment);
        click(R.id.ivBtnCard);
        ServerRule.idleUntil(() -> "You will pay by card".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.text_card), text(R.id.tvSelectPayment));
        assertEquals(0, serverTrip().getInt("payment_mode"));
    }

    @Test
    public void sosAfterTheStartAlertsTheContactsAndCallDials() throws Exception {
        openTrip();
        // The emergency contact is added before SOS, since the alert goes to the rider's contacts.
        TestAccounts.post(server, "add_emergency_contact", auth().put("name", "Mom").put("phone", "9822200001"));
        click(R.id.btnCallDriver);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI joins the driver's country code and phone with no separator.
        assertEquals("tel:" + driver.getString("country_phone_code") + driver.getString("phone"), dial.getData().toString());

        driver("started");
        push("206");
        ServerRule.idleUntil(() -> text(R.id.btnToolBar).equals(app.getString(R.string.text_sos)));
        click(R.id.btnToolBar);
        // Confirms the SOS dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivYes).performClick();
        ServerRule.idleUntil(() -> {
            try {
                // debug/outbox lists the messages the server sent; exactly one is expected, to the
                // contact, with a maps link to the pickup point. A failed read is rethrown as
                // AssertionError so the poll condition throws no checked exception.
                JSONArray sent = TestAccounts.post(server, "debug/outbox", new JSONObject()).getJSONArray("messages");
                return sent.length() == 1 && sent.getJSONObject(0).getString("to").equals("9822200001")
                        && sent.getJSONObject(0).getString("text").contains("maps/place/23.0225,72.5714");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void shareEtaOnceStarted() throws Exception {
        openTrip();
        click(R.id.ivEtaShare);
        // Before the start, sharing is refused with a toast and nothing is started.
        assertEquals(app.getString(R.string.msg_share_et_after_trip_start), ShadowToast.getTextOfLatestToast());
        driver("started");
        push("206");
        ServerRule.idleUntil(() -> text(R.id.btnToolBar).equals(app.getString(R.string.text_sos)));
        click(R.id.ivEtaShare);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // read it below.
        ServerRule.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the shared text sits in the intent it wraps as
        // EXTRA_INTENT.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // "mins?" accepts both "min" and "mins".
        assertTrue(shared, shared.matches("I will reach .+ with " + driver.getString("first_name") + " "
                + driver.getString("last_name") + " in \\d+ mins?"));
    }

    @Test
    public void endOfTripTipInvoiceAndRating() throws Exception {
        openTrip();
        // A flat promo applied on the server before the ride; the invoice must show it as INR
        // 25.00.
        TestAccounts.post(server, "apply_promo_code", auth().put("trip_id", tripId).put("promocode", "FLAT25"));
        driver("started");
        // The driver is moved to the destination before the trip ends.
        TestAccounts.post(server, "driver/move", new JSONObject().put("trip_id", tripId).put("latitude", 23.0300).put("longitude", 72.5300));
        driver("ended");
        push("209");
        // The tip dialog must show the server's total as String.valueOf gives it for a double, for
        // example 123.0.
        String total = String.valueOf(serverTrip().getDouble("total"));
        ServerRule.idleUntil(() -> dialogShows(R.id.tvDialogTipTotal, total));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTipAmount)).setText("10");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApply).performClick();
        ServerRule.idleUntil(() -> shown("InvoiceFragment") != null && !text(R.id.tvTotalCost).isEmpty());
        JSONObject ended = serverTrip();
        assertEquals(10.0, ended.getDouble("tip_amount"), 0);
        // Locale.US fixes the decimal separator to a period.
        assertEquals(String.format(java.util.Locale.US, "INR %.2f", ended.getDouble("total")), text(R.id.tvTotalCost));
        assertEquals("INR 25.00", text(R.id.tvPromoBonusValue));
        assertEquals("INR 10.00", text(R.id.tvTipValue));
        assertEquals("INR 40.00", text(R.id.tvBasePriceValue));
        // Charges add up to the total, less the promo and referral bonuses; rows without an
        // amount are hidden.
        double sum = 0;
        for (int id : new int[] {R.id.tvBasePriceValue, R.id.tvDistanceCostValue, R.id.tvTimeCostValue, R.id.tvWaitingTimeFeeValue,
                R.id.tvSurgePriceValue, R.id.tvTexPriceValue, R.id.tvTipValue, R.id.tvPromoBonusValue, R.id.tvReferralBonusValue}) {
            // substring(4) drops the "INR " prefix, so "INR 25.00" becomes 25.00.
            double amount = Double.parseDouble(text(id).substring(4));
            // Promo and referral bonuses are subtracted and the rest added; with 40 base, 10 tip
            // and 25 promo, those rows alone give 25, and all rows together must equal the total
            // within 0.001.
            sum += id == R.id.tvPromoBonusValue || id == R.id.tvReferralBonusValue ? -amount : amount;
        }
        assertEquals(ended.getDouble("total"), sum, 0.001);
        // These rows carry no amount on this trip, so each must be hidden.
        for (int id : new int[] {R.id.llExtra, R.id.llToll, R.id.llUserMiscellaneousTax, R.id.llUserCityTax,
                R.id.llProviderMiscellaneousTax, R.id.llProviderCityTax}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }

        // Submitting the invoice leads to feedback, and submitting feedback returns to the map
        // with the driver marked rated on the server.
        click(R.id.btnInvoiceSubmit);
        ServerRule.idleUntil(() -> shown("FeedbackFragment") != null);
        click(R.id.btnFeedbackSubmit);
        ServerRule.idleUntil(() -> shown("MapFragment") != null);
        assertEquals(1, serverTrip().getInt("is_provider_rated"));
    }

    @Test
    public void chatOpensForTheTripAndTheBadgeCountsUnreadDriverMessages() throws Exception {
        openTrip();
        driver("coming");
        push("200");
        // The chat button must be visible once the driver is coming.
        ServerRule.idleUntil(() -> activity.findViewById(R.id.ivChat).getVisibility() == View.VISIBLE);
        // Writes one message straight into the trip's node in the Firebase database; the badge
        // must then count it as a single unread driver message.
        FirebaseDatabase.getInstance().getReference().child(tripId).child("m1")
                .setValue(new NotificationItem("m1", "I am outside", "2026-01-01T10:00:00.000Z", 11, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNotiCounter).getVisibility());
        assertEquals("1", text(R.id.tvNotiCounter));
        click(R.id.ivChat);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // Tapping chat must start ChatActivity for this trip.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(tripId, chat.getStringExtra("trip_id"));
    }
}
