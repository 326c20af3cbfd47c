/*
 * Tests the dispatcher's screens against the test server, with a dispatcher signed in and a pickup
 * set before each test. The tests follow the map's dispatcher button through pickup and drop-off
 * selection to the fare screen, booking now or for tomorrow with a named driver or any driver.
 * They also cover the history list and its date filter, a logout triggered by a push message, and
 * the status screen tracking a dispatched trip through its stages. Trips come either from the fare
 * screen or straight from dispatchedTrip. Driver actions are simulated by posting driver requests
 * to the server. TripData and TripHolder carry locations between screens, so tests set them first.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TripData;
import app.model.TripHolder;
import app.util.UserSession;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dispatcher's screens: booking for a customer, its fare, the dispatcher's history and
 * tracking a dispatched trip.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject dispatcher;

    @Before
    public void signedInAsDispatcher() throws Exception {
        // The reply is kept for its user id and token, which auth builds each request from.
        dispatcher = ProfileScreensTest.signedIn(server, app, "dispatcher@ride.example");
        SignInActivityTest.deviceInIndia(app);
        TripData trip = TripData.getInstance();
        trip.clearAll();
        trip.setCurrentLatLng(new LatLng(23.0225, 72.5714));
        trip.setPickupAddress("Relief Road, Ahmedabad");
        trip.setPickupTitle("Relief Road");
        trip.setPickupLatLng(new LatLng(23.0225, 72.5714));
        trip.setCityName("Ahmedabad");
        trip.setCountryName("India");
        // The drawer screen the dispatcher comes from sets up Places.
        com.google.android.libraries.places.api.Places.initialize(app, UserSession.getInstance(app).getGoogleApiKey());
    }

    /**
     * The list must be laid out first, or the view holder at that position is null.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** A finger tap on a row (the list reads taps through its touch listener). */
    private static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Dialog tipDialog() {
        // Searches every shown dialog rather than only the latest, since other dialogs may open
        // after the tip dialog; it is known by its tip amount field. Returns null while none is
        // showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.etTipAmount) != null) {
                return dialog;
            }
        }
        return null;
    }

    private JSONObject auth() throws Exception {
        // Builds a new object on each call, so callers can add fields to it without affecting
        // later requests.
        return new JSONObject().put("user_id", dispatcher.getString("user_id")).put("token", dispatcher.getString("token"));
    }

    /** A booking the dispatcher made for a customer (fixed fare), as the fare screen sends it. */
    private String dispatchedTrip() throws Exception {
        // Posts the fields the fare screen would send; the fixed price of 150 is what the history
        // later shows as INR 150.00.
        JSONObject reply = TestAccounts.post(server, "createtrip", auth().put("trip_type", 20).put("service_type_id", "ct-mini")
                .put("latitude", 23.0225).put("longitude", 72.5714).put("source_address", "Relief Road, Ahmedabad")
                .put("d_latitude", 23.0070).put("d_longitude", 72.6010).put("destination_address", "Lakeview Mall")
                .put("payment_mode", 1).put("driver_type", 0).put("fare_type", 0).put("fixed_price", 150));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getString("trip_id");
    }

    @Test
    public void dispatcherButtonOnTheMapLeadsToPickupAndDropOffAndTheFareScreen() throws Exception {
        // A favourite is saved at the server first so the dispatcher's pickup screen has one to
        // list.
        TestAccounts.post(server, "add_fav_address", auth().put("latitude", 23.0330).put("longitude", 72.5750)
                .put("address", "City Office, Ahmedabad"));
        UserSession prefs = UserSession.getInstance(app);
        // The document upload and approval flags are set to 1 before the drawer starts; with them
        // the map shows the dispatcher button, as the check below expects.
        prefs.setDocumentUploadStatus(1);
        prefs.setApproved(1);
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // A one-element array lets the wait's lambda hand out the view it found.
        View[] map = new View[1];
        ServerRule.idleUntil(() -> {
            androidx.fragment.app.Fragment fragment = drawer.getSupportFragmentManager().findFragmentByTag("MapFragment");
            map[0] = fragment == null ? null : fragment.getView();
            // The drawer has looked up the device's place once its pickup field shows it.
            return map[0] != null && ((TextView) map[0].findViewById(R.id.acPickupLocation)).length() > 0;
        });
        View button = map[0].findViewById(R.id.ivDisPatcher);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Taking the started intent also removes it from the queue; it is used to build the next
        // screen as the drawer would have started it.
        Intent open = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals(DispatcherUserActivity.class.getName(), open.getComponent().getClassName());

        DispatcherUserActivity activity = Robolectric.buildActivity(DispatcherUserActivity.class, open).setup().get();
        RecyclerView favourites = activity.findViewById(R.id.rcvFavAddress);
        // The favourites list fills from the server's reply with the one entry saved above.
        ServerRule.idleUntil(() -> favourites.getAdapter().getItemCount() == 1);
        assertEquals("City Office, Ahmedabad", text(ServerRule.laidOut(activity.findViewById(R.id.rcvFavAddress)),
                0, R.id.tvFavAddress));
        assertEquals(TripData.getInstance().getPickupTitle(),
                ((TextView) activity.findViewById(R.id.acPickupLocation)).getText().toString());

        EditText destination = activity.findViewById(R.id.acDestinationLocation);
        View clear = activity.findViewById(R.id.ivClearTextDestMap);
        // The text is set on each round of the wait, since typing before the location is known
        // starts no search.
        ServerRule.idleUntil(() -> {
            destination.setText("Lakeview");
            return clear.getVisibility() == View.VISIBLE;
        });
        RecyclerView suggestions = activity.findViewById(R.id.rcvAddressPrediction);
        ServerRule.idleUntil(() -> suggestions.getAdapter().getItemCount() > 0);
        ServerRule.laidOut(suggestions);
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();

        // Picking a suggestion looks up its position before the fare screen is started, so the
        // test waits for that start.
        ServerRule.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent fare = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DispatcherFareCalculateActivity.class.getName(), fare.getComponent().getClassName());
        // TripHolder carries the pickup and drop-off to the fare screen; 1e-4 allows for the
        // position coming from the place lookup.
        TripHolder holder = TripHolder.getInstance();
        assertTrue(holder.getDropoffAddress(), holder.getDropoffAddress().startsWith("Lakeview Mall"));
        assertEquals(23.0070, holder.getDropoffLatLng().latitude, 1e-4);
        assertEquals(23.0225, holder.getPickupLatLng().latitude, 1e-4);
    }

    /** The fare screen for a customer going from Relief Road to Lakeview Mall, with its types loaded. */
    private DispatcherFareCalculateActivity fareScreen() {
        // The default drop-off matches the position the place lookup gives for the mall.
        return fareScreen(new LatLng(23.0070, 72.6010));
    }

    private DispatcherFareCalculateActivity fareScreen(LatLng dropoff) {
        TripHolder holder = TripHolder.getInstance();
        holder.setPickupAddress("Relief Road, Ahmedabad");
        holder.setPickupLatLng(new LatLng(23.0225, 72.5714));
        holder.setDropoffAddress("Lakeview Mall");
        holder.setDropoffLatLng(dropoff);
        // The holder's vehicle type and stop name are given the country and city names.
        holder.setVehicleType("India");
        holder.setStopName("Ahmedabad");
        DispatcherFareCalculateActivity activity = Robolectric.buildActivity(DispatcherFareCalculateActivity.class).setup().get();
        // The loading dialog is captured right after setup; once it closes, the fare screen's
        // types have loaded from the server.
        Dialog loading = ShadowDialog.getLatestDialog();
        ServerRule.idleUntil(() -> !loading.isShowing());
        return activity;
    }

    /** The fare screen with the first row of each field (the group's fleet as driver type) and a fare of 150 + 20. */
    private DispatcherFareCalculateActivity fareScreenForAnyDriver() {
        // Each field keeps its preselected first row; the amount of 150 and fees of 20 are typed
        // in afterwards.
        DispatcherFareCalculateActivity activity = fareScreen();
        chooseFirst(activity, R.id.llDriverType);
        chooseFirst(activity, R.id.llVehicleType);
        chooseFirst(activity, R.id.llFareType);
        ((EditText) activity.findViewById(R.id.etAmont)).setText("150");
        ((EditText) activity.findViewById(R.id.etFees)).setText("20");
        return activity;
    }

    /** Confirms the preselected (first) row of the selection dialog a field opens. */
    private static void chooseFirst(DispatcherFareCalculateActivity activity, int fieldId) {
        activity.findViewById(fieldId).performClick();
        // Relies on the selection dialog preselecting its first row, so confirming alone chooses
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void fareForTheCustomerIsBookedNowWithAnAssignedDriver() throws Exception {
        bookNowWithAnAssignedDriverWhoAccepts();
    }

    /** Books now with a named driver, who accepts; returns the trip's id once the fare screen has closed. */
    private String bookNowWithAnAssignedDriverWhoAccepts() throws Exception {
        DispatcherFareCalculateActivity activity = fareScreen();

        activity.findViewById(R.id.llDriverType).performClick();
        Dialog drivers = ShadowDialog.getLatestDialog();
        RecyclerView driverTypes = ServerRule.laidOut(drivers.findViewById(R.id.rcvDispatcherItem));
        // Row 0 of the driver types is the group's fleet, as the test data sets it.
        assertEquals("City Fleet", text(driverTypes, 0, R.id.category));
        // Row 2 opens a second dialog listing named drivers; tapping the first and confirming the
        // driver-type dialog puts that driver's name, as the server lists it, in the field.
        driverTypes.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        RecyclerView providers = ServerRule.laidOut(pick.findViewById(R.id.rcvDriver));
        assertTrue(providers.getAdapter().getItemCount() > 0);
        tap(providers, 0);
        drivers.findViewById(R.id.btnConfirm).performClick();
        assertEquals("RaviPatel", ((TextView) activity.findViewById(R.id.tvDriverType)).getText().toString());

        chooseFirst(activity, R.id.llVehicleType);
        chooseFirst(activity, R.id.llFareType);
        // The first fare type is FIXED, so an amount is typed; the meter test picks row 1 and
        // types none.
        assertEquals("FIXED", ((TextView) activity.findViewById(R.id.tvFareType)).getText().toString());
        ((EditText) activity.findViewById(R.id.etAmont)).setText("150");
        ((EditText) activity.findViewById(R.id.etFees)).setText("20");

        activity.findViewById(R.id.btnRideNow).performClick();
        // The booking reply stores the new trip's id in the session; an empty or null id means it
        // has not arrived yet.
        ServerRule.idleUntil(() -> UserSession.getInstance(app).getTripId() != null
                && !UserSession.getInstance(app).getTripId().isEmpty());
        String tripId = UserSession.getInstance(app).getTripId();
        JSONObject trip = TestAccounts.post(server, "usergetdispatcherstatus", auth().put("trip_id", tripId)).getJSONObject("trip");
        // The server shows the trip offered to the picked driver, drv-1, at the fixed price typed.
        assertEquals("drv-1", trip.getString("current_provider"));
        assertEquals(150, trip.getDouble("fixed_price"), 1e-9);

        // The driver's acceptance is posted to the server; the fare screen picks it up and
        // finishes with result code 1.
        TestAccounts.post(server, "driver/accept", new JSONObject().put("trip_id", tripId));
        ServerRule.idleUntil(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        return tripId;
    }

    @Test
    public void meterFareWithoutADropOffIsBookedAtOnce() throws Exception {
        // No drop-off, meter fare and only fees typed: the booking goes out at once and a
        // driver-search dialog shows until it is cancelled.
        DispatcherFareCalculateActivity activity = fareScreen(null);
        chooseFirst(activity, R.id.llDriverType);
        chooseFirst(activity, R.id.llVehicleType);
        activity.findViewById(R.id.llFareType).performClick();
        Dialog fareTypes = ShadowDialog.getLatestDialog();
        ServerRule.laidOut(fareTypes.findViewById(R.id.rcvDispatcherItem)).findViewHolderForAdapterPosition(1).itemView.performClick();
        fareTypes.findViewById(R.id.btnConfirm).performClick();
        assertEquals("METER", ((TextView) activity.findViewById(R.id.tvFareType)).getText().toString());
        ((EditText) activity.findViewById(R.id.etFees)).setText("20");

        activity.findViewById(R.id.btnRideNow).performClick();
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof app.dialogs.DriverDetailDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog searching = ShadowDialog.getLatestDialog();
        searching.findViewById(R.id.ivTripCancel).performClick();
        ServerRule.idleUntil(() -> !searching.isShowing());
        // The request list still holds the one booking after the cancel.
        assertEquals(1, TestAccounts.post(server, "get_dispatcher_request_list", auth()).getJSONArray("request_list").length());
    }

    @Test
    public void withdrawingABookingWhileItSearchesLeavesAnEarlierAcceptedOneAlone() throws Exception {
        // One booking is made and accepted first; a second one, for any driver, is then withdrawn
        // while it searches.
        String accepted = bookNowWithAnAssignedDriverWhoAccepts();
        DispatcherFareCalculateActivity activity = fareScreenForAnyDriver();
        activity.findViewById(R.id.btnRideNow).performClick();
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof app.dialogs.DriverDetailDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog searching = ShadowDialog.getLatestDialog();
        // The rider waits while the screen polls, and taps at once should the earlier trip's id be the stored one.
        long polled = System.currentTimeMillis() + 1000;
        // Waits about a second of wall-clock time, or less should the session's trip id turn back
        // to the accepted one, so the cancel must act on the searching booking and not on whatever
        // id the session holds.
        ServerRule.idleUntil(() -> System.currentTimeMillis() > polled || accepted.equals(UserSession.getInstance(app).getTripId()));
        searching.findViewById(R.id.ivTripCancel).performClick();
        ServerRule.idleUntil(() -> !searching.isShowing());

        org.json.JSONArray bookings = TestAccounts.post(server, "get_dispatcher_request_list", auth()).getJSONArray("request_list");
        // The newer booking is listed first and is cancelled; the earlier one keeps its id, is not
        // cancelled and stays accepted.
        assertEquals(2, bookings.length());
        assertEquals(1, bookings.getJSONObject(0).getInt("is_trip_cancelled"));
        assertEquals(accepted, bookings.getJSONObject(1).getString("_id"));
        assertEquals(0, bookings.getJSONObject(1).getInt("is_trip_cancelled"));
        assertEquals(1, bookings.getJSONObject(1).getInt("is_provider_accepted"));
    }

    /** Picks a day in the date dialog a date field opens. */
    private static void pickDate(DispatcherHistoryActivity activity, int fieldId, java.util.Calendar day) {
        // Calendar months and the date picker's months both count from 0, so the values pass
        // straight through; the idle runs the work the positive button posts.
        activity.findViewById(fieldId).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void historyIsGroupedByDateAndFilteredByTheChosenDays() throws Exception {
        dispatchedTrip();
        // Two trips today give three rows: a today separator and the two trips.
        dispatchedTrip();
        DispatcherHistoryActivity activity = Robolectric.buildActivity(DispatcherHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.history_recycler_view);
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        ServerRule.laidOut(activity.findViewById(R.id.history_recycler_view));
        assertEquals(activity.getString(R.string.text_today), text(list, 0, R.id.tvDateSeparator));
        assertEquals("INR 150.00", text(list, 1, R.id.tvHistoryTripCost));

        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DATE, -1);
        pickDate(activity, R.id.rlFromDate, yesterday);
        pickDate(activity, R.id.rlToDate, yesterday);
        // Searching applies at once, with no server wait: yesterday alone shows nothing, and
        // yesterday through today shows all three rows again.
        activity.findViewById(R.id.ivSearchHistory).performClick();
        assertEquals(0, list.getAdapter().getItemCount());

        pickDate(activity, R.id.rlToDate, java.util.Calendar.getInstance());
        activity.findViewById(R.id.ivSearchHistory).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void declinedDispatcherLogsOutFromTheHistoryScreen() throws Exception {
        DispatcherHistoryActivity history = Robolectric.buildActivity(DispatcherHistoryActivity.class).setup().get();
        // A push message is delivered straight to the messaging service; its dialog, answered with
        // the no button, leads the history screen to finish, start MainActivity and clear the
        // session token.
        Robolectric.setupService(FcmMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("dispatcher@fcm").addData("message", "216").build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivNo).performClick();
        ServerRule.idleUntil(history::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserSession.getInstance(app).getSessionToken() == null);
    }

    @Test
    public void dispatchedTripIsTrackedFromItsHistoryRowAndCancelledWithAReason() throws Exception {
        String tripId = dispatchedTrip();
        TestAccounts.post(server, "driver/accept", new JSONObject().put("trip_id", tripId));
        TestAccounts.post(server, "driver/coming", new JSONObject().put("trip_id", tripId));
        // The session's own trip is another one: the screen must follow the row's trip.
        UserSession.getInstance(app).setTripId("some-other-trip");
        // Card and cash both on, as Ahmedabad's types reply sets them.
        UserSession.getInstance(app).setIsPaymentModeCard(1);
        UserSession.getInstance(app).setIsPaymentModeCash(1);

        DispatcherHistoryActivity history = Robolectric.buildActivity(DispatcherHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ServerRule.laidOut(history.findViewById(R.id.history_recycler_view));
        // Row 0 is the date separator, so the trip itself is row 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(DispatcherStatusActivity.class.getName(), open.getComponent().getClassName());

        DispatcherStatusActivity status = Robolectric.buildActivity(DispatcherStatusActivity.class, open).setup().get();
        TextView driver = status.findViewById(R.id.tvDriverName);
        // The driver's name appears once the trip's details have loaded from the server.
        ServerRule.idleUntil(() -> driver.getText().toString().equals("Ravi Patel"));
        // Each trip-detail poll rebuilds the payment list, so cash is offered once.
        assertEquals(1, ((android.widget.Spinner) status.findViewById(R.id.tripPaymentSpinner)).getAdapter().getCount());
        assertEquals("Hatchback Blue", ((TextView) status.findViewById(R.id.tvCarModal)).getText().toString());
        assertNotNull(((com.google.android.gms.maps.MapView) status.findViewById(R.id.tripMapView)).stubGoogleMap());

        status.findViewById(R.id.btnToolBar).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.rbReasonOne).performClick();
        // Confirms with the first reason; the server keeps that radio button's label as the cancel
        // reason and marks the trip cancelled by the user.
        reasons.findViewById(R.id.btnIamSure).performClick();
        ServerRule.idleUntil(status::isFinishing);
        // This screen finishes with RESULT_OK, unlike the fare screen's result code 1.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(status).getResultCode());
        JSONObject after = TestAccounts.post(server, "usertripdetail", auth().put("trip_id", tripId)).getJSONObject("trip");
        assertEquals(1, after.getInt("is_trip_cancelled_by_user"));
        assertEquals(((TextView) reasons.findViewById(R.id.rbReasonOne)).getText().toString(), after.getString("cancel_reason"));
    }

    @Test
    public void dispatchedTripIsTrackedBeforeADriverTakesIt() throws Exception {
        // the two Mini drivers are offered the first two bookings, so the third has no driver yet
        dispatchedTrip();
        dispatchedTrip();
        String tripId = dispatchedTrip();
        UserSession.getInstance(app).setTripId(tripId);
        org.robolectric.android.controller.ActivityController<DispatcherStatusActivity> screen = Robolectric.buildActivity(
                DispatcherStatusActivity.class, new Intent(app, DispatcherStatusActivity.class).putExtra("trip_id", tripId)).setup();
        DispatcherStatusActivity status = screen.get();
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.MapView) status.findViewById(R.id.tripMapView)).stubGoogleMap();
        // At least two markers on the map show the screen has drawn the trip while no driver has
        // taken it, and it stays open.
        ServerRule.idleUntil(() -> map.stubMarkers().size() >= 2);
        assertFalse(status.isFinishing());

        // closing the screen ends its location updates
        org.robolectric.shadows.ShadowLocationManager location = shadowOf(app.getSystemService(android.location.LocationManager.class));
        // Counts the location listeners first; destroying the screen through its full lifecycle
        // must remove exactly one.
        int listening = location.getLocationUpdateListeners().size();
        screen.pause().stop().destroy();
        assertEquals(listening - 1, location.getLocationUpdateListeners().size());
    }

    @Test
    public void trackedTripTakesANewDestinationAPromoAndATipAtTheEnd() throws Exception {
        String tripId = dispatchedTrip();
        TestAccounts.post(server, "driver/accept", new JSONObject().put("trip_id", tripId));
        TestAccounts.post(server, "driver/started", new JSONObject().put("trip_id", tripId));
        UserSession.getInstance(app).setTripId("some-other-trip");
        // Started trip with the user path flag set: the car fields show time and distance and a
        // route line is drawn.
        UserSession.getInstance(app).setUserPath(true);
        DispatcherStatusActivity status = Robolectric.buildActivity(DispatcherStatusActivity.class,
                new Intent(app, DispatcherStatusActivity.class).putExtra("trip_id", tripId)).setup().get();
        TextView driver = status.findViewById(R.id.tvDriverName);
        ServerRule.idleUntil(() -> driver.getText().toString().equals("Ravi Patel"));
        // Started: the car fields show the trip's time and distance, and the route is drawn.
        assertEquals(status.getString(R.string.text_total_time),
                ((TextView) status.findViewById(R.id.tvLabelCarId)).getText().toString());
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.MapView) status.findViewById(R.id.tripMapView)).stubGoogleMap();
        ServerRule.idleUntil(() -> !map.stubPolylines().isEmpty());

        // A typed destination is geocoded and sent to the server.
        android.widget.AutoCompleteTextView destination = status.findViewById(R.id.acDestinationLocation);
        destination.setText("Lakeview Mall");
        // Sets the text, then calls the click listener with position 0 and null views; the server
        // is then polled until its destination matches.
        destination.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ServerRule.idleUntil(() -> {
            try {
                return TestAccounts.post(server, "usertripdetail", auth().put("trip_id", tripId)).getJSONObject("trip")
                        .getString("destination_address").startsWith("Lakeview Mall");
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed request becomes an
                // AssertionError and ends the wait with a test failure.
                throw new AssertionError(e);
            }
        });
        assertTrue(!status.isFinishing());

        // The ETA to the destination is shared through the chooser.
        status.findViewById(R.id.ivEtaShare).performClick();
        ServerRule.idleUntil(() -> shadowOf(status).peekNextStartedActivity() != null);
        // The chooser intent carries the share intent in EXTRA_INTENT; its text names the driver
        // and the time to the destination.
        Intent share = shadowOf(status).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(" with Ravi Patel in "));

        status.findViewById(R.id.ivBtnPromo).performClick();
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.etCurrentPassword)).setText("WELCOME10");
        promo.findViewById(R.id.ivEnablePassword).performClick();
        ServerRule.idleUntil(() -> !promo.isShowing());
        assertEquals("WELCOME10", TestAccounts.post(server, "usertripdetail", auth().put("trip_id", tripId))
                .getJSONObject("trip").getString("promo_code"));

        TestAccounts.post(server, "driver/ended", new JSONObject().put("trip_id", tripId));
        // Ending the trip at the server makes the screen show its tip dialog; a tip of 20 is
        // recorded and the screen finishes.
        ServerRule.idleUntil(() -> tipDialog() != null);
        Dialog tip = tipDialog();
        ((EditText) tip.findViewById(R.id.etTipAmount)).setText("20");
        tip.findViewById(R.id.btnApply).performClick();
        ServerRule.idleUntil(status::isFinishing);
        assertEquals(20, TestAccounts.post(server, "usertripdetail", auth().put("trip_id", tripId))
                .getJSONObject("trip").getDouble("tip_amount"), 1e-9);
    }

    @Test
    public void fareForTheCustomerIsScheduledForTomorrow() throws Exception {
        DispatcherFareCalculateActivity activity = fareScreenForAnyDriver();

        activity.findViewById(R.id.ivRideLater).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DATE, 1);
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the time dialog open after the date is confirmed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:00 tomorrow in the device's zone; the server keeps the start as an instant, read back
        // through a default-zone Calendar so the day and hour can be compared.
        time.updateTime(10, 0);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        ServerRule.idleUntil(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        JSONObject list = TestAccounts.post(server, "get_dispatcher_request_list", auth());
        // This test books only one trip, so the request list's first entry is the one just
        // scheduled.
        JSONObject booked = list.getJSONArray("request_list").getJSONObject(0);
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.setTime(java.util.Date.from(java.time.Instant.parse(booked.getString("server_start_time_for_schedule"))));
        assertEquals(tomorrow.get(java.util.Calendar.DAY_OF_MONTH), start.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(10, start.get(java.util.Calendar.HOUR_OF_DAY));
    }
}
