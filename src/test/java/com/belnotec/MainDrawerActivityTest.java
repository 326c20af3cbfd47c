/*
 * Robolectric tests of the drawer activity and its map screen, run against a local stub server
 * that ServerRule holds. Before each test a newly registered, approved rider is written into
 * UserSession, location permission is granted, one device fix is simulated and the trip singletons
 * are cleared. Most tests call startMapScreen, which fills the activity, screen and map fields
 * that every other helper reads, so it must run first. Tests then drive the UI with clicks,
 * synthetic touches and camera moves on the map. They check views, started intents, dialogs and
 * toasts, and they read the server's own view of the trip through tripAction.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.InviteDialog;
import app.network.HttpRequest;
import app.dialogs.OfferDialog;
import app.dialogs.VerifyAccountDialog;
import app.map.MapFragment;
import app.model.BookingState;
import app.model.TripData;
import app.util.UserSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {
    /**
     * The rule owns the stub server; rideNowWithNoDriverFreeSaysSo stops it and puts a server
     * started on other data into its server field.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * activity, screen and map stay null until startMapScreen sets them; helpers that read them
     * fail if called before it.
     */
    private MainDrawerActivity activity;
    private View screen;
    private GoogleMap map;

    /** A rider registered on the server replacement, standing in Ahmedabad. */
    @Before
    public void signInNearAhmedabad() throws Exception {
        // Sign-in comes first so the session holds an id and token before any screen starts and
        // asks the server for anything.
        signIn();
        // Both location permissions are granted and a single fix is fed in before the activity
        // exists, so the map screen finds a device position on start;
        // mapCentresOnDeviceWithAddressCityTypesAndPayments expects the camera on exactly this
        // point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.0225);
        here.setLongitude(72.5714);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // the trip singletons outlive a test, as they outlive nothing in a fresh app process
        TripData.getInstance().clearAll();
        // Several waits below poll until the waypoints become non-empty, so a list left from an
        // earlier test would end them at once.
        BookingState.getInstance().setWaypoints(new ArrayList<>());
    }

    /**
     * Registers a fresh account on the stub, copies its id and token into UserSession, and marks
     * documents uploaded and the account approved. rideNowWithNoDriverFreeSaysSo calls it again
     * after replacing the server, since the first account was registered on the old one.
     */
    private void signIn() throws Exception {
        JSONObject reply = TestAccounts.register(server, "asha@riders.example");
        UserSession prefs = UserSession.getInstance(app);
        prefs.setUserId(reply.getString("user_id"));
        prefs.setSessionToken(reply.getString("token"));
        prefs.setDocumentUploadStatus(1);
        prefs.setApproved(1);
        prefs.setGoogleKey("local-google-key");
    }

    /**
     * All direct server calls go through TestAccounts with this test's rule, so they reach
     * whichever server the rule currently holds.
     */
    private JSONObject post(String action, JSONObject body) throws Exception {
        return TestAccounts.post(server, action, body);
    }

    /** Starts the drawer and waits until the map screen has its vehicle types. */
    private void startMapScreen() {
        // setup() takes the activity through create, start and resume, but the map fragment and
        // its data can still arrive later on the looper.
        activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // The fragment is looked up by tag on every pass because it may be added after setup
        // returns; the wait ends only when its view exists and the type list has at least one row.
        ServerRule.idleUntil(() -> {
            MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
            screen = fragment == null ? null : fragment.getView();
            return screen != null && types().getAdapter().getItemCount() > 0;
        });
        // The GoogleMap behind the view; its camera target, stubMarkers and stubPolylines are what
        // later assertions read.
        map = ((MapView) screen.findViewById(R.id.mapView)).stubGoogleMap();
    }

    private RecyclerView types() {
        return screen.findViewById(R.id.rcvMapVehicleType);
    }

    /**
     * Reads a TextView in the map screen as a plain string; an id that is not a TextView throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given time, running every task that falls due within
     * it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on a list row: a tap, or held long enough for a long press. */
    private static void touch(RecyclerView list, int position, boolean hold) {
        // The row may sit off screen, and findViewByPosition returns a view only for laid-out
        // rows, so it scrolls first and idles 500 ms for the layout.
        list.scrollToPosition(position);
        idleFor(500);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The centre is taken in the list's own coordinates: a row at x 0 with width 400 is
        // touched at x 200.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share the same downTime so the list treats them as one gesture. The 1000 ms
        // hold is well past the platform's long-press timeout, while 50 ms counts as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(hold ? 1000 : 50);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idleFor(50);
    }

    /** What the search screen leaves behind when the rider picks a destination there. */
    private void chooseDestinationOnSearchScreen(double lat, double lng, String address) {
        // The intent for the search screen is kept so its result can later be delivered against
        // that same request.
        screen.findViewById(R.id.llDrop).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        // the rider spends a moment there, while the map re-centres and reloads the city's types
        long back = System.currentTimeMillis() + 1500;
        ServerRule.idleUntil(() -> System.currentTimeMillis() > back);
        assertEquals(DestinationSelectionActivity.class.getName(), search.getComponent().getClassName());
        // TripData carries the chosen point and address. receiveResult with request code 1 and no
        // data intent then runs the map screen's result handling, which reads them from there.
        TripData.getInstance().setDropLatLng(new LatLng(lat, lng));
        TripData.getInstance().setDropAddress(address);
        shadowOf(activity).receiveResult(search, 1, null);
        // The route is ready only when a polyline is drawn and the fare waypoints are filled;
        // waiting on just one of them could let assertions run on half a request.
        ServerRule.idleUntil(() -> !map.stubPolylines().isEmpty() && !BookingState.getInstance().getWaypoints().isEmpty());
    }

    private void startMapScreenToTheStation() {
        // Common start for tests that need a destination: the map screen, then the station point
        // chosen through the search screen.
        startMapScreen();
        chooseDestinationOnSearchScreen(23.0265, 72.6008, "Central Railway Station, Station Road");
    }

    /** Opens the offer dialog and raises the offer by the given whole units. */
    private Dialog raiseOffer(int units) {
        // Each ivAdd click raises the offer by one unit; rideOptionsOfferPaymentAndNote expects 88
        // to become 90 after two.
        screen.findViewById(R.id.llFareEstimate).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        for (int i = 0; i < units; i++) {
            offer.findViewById(R.id.ivAdd).performClick();
        }
        // Confirming should close the dialog; it is returned so callers can check that.
        offer.findViewById(R.id.llConfirm).performClick();
        return offer;
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        startMapScreen();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        RecyclerView rows = activity.findViewById(R.id.listViewDrawer);
        String[] screens = {"ProfileActivity", "PaymentActivity", "BookingActivity", "TripHistoryActivity",
                "DocumentActivity", "ReferralDisplayActivtiy", "NotificaticationActivity", "SettingActivity",
                "DispatcherHistoryActivity", "EmergencyContactsActivity", "ContactUsActivity"};
        // Rows 1 to 11 map to screens[row - 1], so row 1 is ProfileActivity and row 11 is
        // ContactUsActivity; row 0 is not tapped.
        for (int row = 1; row <= screens.length; row++) {
            // Opening without animation makes the rows touchable at once.
            drawer.openDrawer(Gravity.LEFT, false);
            touch(rows, row, false);
            // the closing slide runs while the window draws, which Robolectric does not do
            drawer.closeDrawer(Gravity.LEFT, false);
            // Reading the next started activity also consumes it, so each pass checks only the
            // intent its own tap produced, and a row that starts nothing fails on the null check.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull("row " + row, next);
            assertEquals("com.belnotec." + screens[row - 1], next.getComponent().getClassName());
        }
    }

    @Test
    public void logoutEndsTheSessionSoTheLauncherOpensTheWelcomeScreen() {
        startMapScreen();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        RecyclerView rows = activity.findViewById(R.id.listViewDrawer);
        // A device token is stored first so the test can see logout clear it.
        UserSession.getInstance(app).putDeviceToken("push-token-1");
        drawer.openDrawer(Gravity.LEFT, false);
        // Row 12 follows the eleven screen rows and asks for confirmation before logging out.
        touch(rows, 12, false);
        drawer.closeDrawer(Gravity.LEFT, false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialogs.ConfirmDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ivYes).performClick();
        Intent[] home = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because captured locals
        // must be effectively final.
        ServerRule.idleUntil(() -> (home[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
        assertEquals(null, UserSession.getInstance(app).getDeviceToken());

        // Toasts shown so far are dropped, so the zero-toast check counts only what the splash
        // screen shows.
        ShadowToast.reset();
        // A fresh splash screen started on the cleared session must route to the welcome screen,
        // without any error toast.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void mapCentresOnDeviceWithAddressCityTypesAndPayments() {
        startMapScreen();
        assertEquals(new LatLng(23.0225, 72.5714), map.getCameraPosition().target);
        ServerRule.idleUntil(() -> !text(R.id.acPickupLocation).isEmpty()); // the place lookup may end after the types
        assertEquals("Relief Road, Ahmedabad, Gujarat 380001, India", text(R.id.acPickupLocation));
        // The stub city offers three vehicle types.
        assertEquals(3, types().getAdapter().getItemCount());
        // the one gateway the city allows, and cash
        assertEquals(2, ((android.widget.Spinner) screen.findViewById(R.id.paymentSpinner)).getAdapter().getCount());
        // laidOut makes the list lay out its rows, so that row 0 has a view to read.
        assertEquals("Mini", ((TextView) ServerRule.laidOut(types()).getLayoutManager().findViewByPosition(0).findViewById(R.id.tvVehicleTypeFancy)).getText().toString());
    }

    @Test
    public void myLocationFollowsTheDevice() {
        startMapScreen();
        // A second fix, different from the one set before the test, lets the test tell the two
        // apart.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(23.0300);
        moved.setLongitude(72.5800);
        moved.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // 100 ms lets the location update reach the map screen before the target button is tapped;
        // the 2000 ms that follows covers the camera move.
        idleFor(100);
        screen.findViewById(R.id.ivTargetLocation).performClick();
        idleFor(2000);
        assertEquals(new LatLng(23.0300, 72.5800), map.getCameraPosition().target);
        // Both the camera and the pickup stored in TripData must follow the new fix.
        assertEquals(new LatLng(23.0300, 72.5800), TripData.getInstance().getPickupLatLng());
    }

    @Test
    public void eachTappedTypeEndsItsEtaSpinnerWithContinueBack() {
        startMapScreen();
        View spinner = screen.findViewById(R.id.cpvEtaDriver);
        View continueText = screen.findViewById(R.id.tvMinDriver);
        // Only the first two types are tapped. Each tap starts the ETA spinner, and the wait
        // passes only once the spinner is gone and the continue text is back.
        for (int type = 0; type < 2; type++) {
            touch(types(), type, false);
            ServerRule.idleUntil(() -> spinner.getVisibility() == View.GONE && continueText.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void tappedTypeIsSelectedWithItsDriversAndLongPressShowsItsDetails() {
        startMapScreen();
        touch(types(), 0, false);
        // A tap on row 0 selects the Mini type, whose name appears in the ride button.
        assertEquals("Ride Mini Now", text(R.id.btnRideNow));
        // The wait needs exactly two markers, with the one at index 0 on the first point; index 1
        // is then checked on its own.
        ServerRule.idleUntil(() -> map.stubMarkers().size() == 2
                && map.stubMarkers().get(0).getPosition().equals(new LatLng(23.0300, 72.5800)));
        assertEquals(new LatLng(23.0100, 72.5600), map.stubMarkers().get(1).getPosition());

        // A long press on row 1 opens the details dialog for the Sedan type rather than selecting
        // it.
        touch(types(), 1, true);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Sedan", ((TextView) details.findViewById(R.id.tvTypeNameDialog)).getText().toString());
        assertEquals("Comfortable sedan for up to 4 riders",
                ((TextView) details.findViewById(R.id.tvTypeDescriptionDialog)).getText().toString());
    }

    @Test
    public void walletBalanceInviteAndSos() {
        startMapScreen();
        // The balance arrives from the server after the screen starts, so the test waits for any
        // text before comparing.
        ServerRule.idleUntil(() -> !text(R.id.tvWalletAmount).isEmpty());
        assertEquals("\u20b9 0.00", text(R.id.tvWalletAmount));
        screen.findViewById(R.id.btnEarnMoney).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InviteDialog);
        // The SOS button opens the dialer on 112; it does not place the call.
        screen.findViewById(R.id.imgSos).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void destinationFromSearchScreenOpensTheRequestWithTheRoute() {
        startMapScreenToTheStation();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llRequestView).getVisibility());
        assertEquals("Central Railway Station, Station Road", text(R.id.acDestinationLocation));
        java.util.List<LatLng> route = map.stubPolylines().get(0).getPoints();
        // The route must start at the device latitude and end at the station longitude, within
        // 1e-5 degrees.
        assertEquals(23.0225, route.get(0).latitude, 1e-5);
        assertEquals(72.6008, route.get(route.size() - 1).longitude, 1e-5);

        // stepping back out of the request forgets the destination and keeps the pickup
        String pickup = activity.settingsHelper.getPickupTitle();
        // The target button here is the way back out of the request view.
        screen.findViewById(R.id.ivTargetLocation).performClick();
        assertEquals("", activity.settingsHelper.getDropTitle());
        assertEquals(pickup, activity.settingsHelper.getPickupTitle());
        assertFalse(pickup.isEmpty());
    }

    /** Where the view lies in the window. */
    private static android.graphics.Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // With the view at (10, 20) in the window and 100 by 40 in size, the rectangle is (10, 20,
        // 110, 60).
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text as tall as on a phone
    public void onMapButtonIsClearOfTheButtonColumnAndATapOnItsWordStartsThePin() {
        startMapScreen();
        android.graphics.Rect onMap = bounds(screen.findViewById(R.id.ivSelectDestination));
        // The on-map button's rectangle must not overlap the SOS button's.
        assertFalse(android.graphics.Rect.intersects(onMap, bounds(screen.findViewById(R.id.imgSos))));
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // The touch goes to the window's decor view at the button's centre, so it reaches whatever
        // view is drawn there, as a finger would. A visible destination confirm button then shows
        // that pin mode started.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, onMap.exactCenterX(), onMap.exactCenterY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, onMap.exactCenterX(), onMap.exactCenterY(), 0));
        idleFor(50);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDestinationConfirm).getVisibility());
    }

    @Test
    public void destinationByDraggingTheMap() {
        startMapScreenToTheStation();
        // Entering pin mode first makes the following camera move choose the destination.
        screen.findViewById(R.id.ivSelectDestination).performClick();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new com.google.android.gms.maps.model.CameraPosition.Builder().target(new LatLng(23.0450, 72.5500)).zoom(15f).build()));
        // the point gets the address of the place there
        ServerRule.idleUntil(() -> text(R.id.acDestinationLocation).equals("Museum Lane, Ahmedabad, Gujarat 380015, India"));
        // The waypoints are emptied before confirming, so the next wait can only end on fares
        // worked out for the dragged point.
        BookingState.getInstance().setWaypoints(new ArrayList<>());
        screen.findViewById(R.id.btnDestinationConfirm).performClick();
        // Confirming hides the confirm button and leaves a marker on the dragged point.
        assertEquals(View.GONE, screen.findViewById(R.id.btnDestinationConfirm).getVisibility());
        assertTrue(map.stubMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(23.0450, 72.5500))));
        // the fares follow the new destination (3.3 km away instead of 3.0)
        ServerRule.idleUntil(() -> !BookingState.getInstance().getWaypoints().isEmpty());
        // The first waypoint's distance must be 3.33 within 0.01, against about 3.0 for the
        // station.
        assertEquals(3.33, BookingState.getInstance().getWaypoints().get(0).getDistance(), 0.01);
    }

    @Test
    public void fareEstimateForPickupDestinationAndType() {
        startMapScreenToTheStation();
        screen.findViewById(R.id.llFareEstimate).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof OfferDialog);
        // The offer dialog starts from the estimate for the selected type, 88 here.
        assertEquals("88", ((TextView) offer.findViewById(R.id.tvFare)).getText().toString());
    }

    @Test
    public void rideOptionsOfferPaymentAndNote() {
        startMapScreenToTheStation();
        // raiseOffer(2) confirms and closes the dialog, and the map screen then shows 88 + 2 = 90.
        assertFalse(raiseOffer(2).isShowing());
        assertEquals("90", text(R.id.tvMapEta1));

        // The card and cash buttons each switch the shown payment type; the test checks both
        // directions.
        screen.findViewById(R.id.ivBtnCard).performClick();
        assertEquals(app.getString(R.string.text_card), text(R.id.tvPaymentType));
        screen.findViewById(R.id.ivBtnCash).performClick();
        assertEquals(app.getString(R.string.text_cash), text(R.id.tvPaymentType));

        screen.findViewById(R.id.llBtnNote).performClick();
        VerifyAccountDialog note = (VerifyAccountDialog) ShadowDialog.getLatestDialog();
        // Confirming an empty note shows a toast and keeps the dialog open.
        note.findViewById(R.id.ivEnablePassword).performClick();
        assertEquals(app.getString(R.string.msg_plz_enter_note_for_Driver), ShadowToast.getTextOfLatestToast());
        assertTrue(note.isShowing());
        // passwordField is the note dialog's text input; once it holds text, confirming closes the
        // dialog.
        note.passwordField.setText("Gate 2, blue door");
        note.findViewById(R.id.ivEnablePassword).performClick();
        assertFalse(note.isShowing());
    }

    private JSONObject tripAction(String action) throws Exception {
        // Sends the trip id the app stored when booking, along with the rider's id and token, so
        // the stub can act on that trip as a driver or report its status.
        return post(action, new JSONObject().put("trip_id", UserSession.getInstance(app).getTripId())
                .put("user_id", UserSession.getInstance(app).getUserId()).put("token", UserSession.getInstance(app).getSessionToken()));
    }

    private void waitingForDriver() {
        // Waiting for a driver shows as the activity's cancel dialog being up.
        ServerRule.idleUntil(() -> activity.cancelDialog != null && activity.cancelDialog.isShowing());
    }

    @Test
    public void rideNowWaitsForADriverAndOpensTheTripWhenOneAccepts() throws Exception {
        startMapScreenToTheStation();
        // Booking starts the search for a driver; the cancel dialog shows while it runs.
        screen.findViewById(R.id.btnRideNow).performClick();
        waitingForDriver();
        // The estimate of the selected type, as shown in fareEstimateForPickupDestinationAndType.
        assertEquals(88, (int) tripAction("usergettripstatus").getJSONObject("trip").getDouble("est_fare"));
        // The driver's accept is posted straight to the stub. The app must then add the trip
        // fragment and close the cancel dialog.
        tripAction("driver/accept");
        ServerRule.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        assertFalse(activity.cancelDialog != null && activity.cancelDialog.isShowing());
    }

    @Test
    public void rideNowWithNoDriverFreeSaysSo() throws Exception {
        // Copies every stub data file into a new temporary folder, so the changes below leave the
        // shared data untouched.
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("stubdata");
        for (java.io.File f : new java.io.File("stubs/server/data").listFiles()) {
            java.nio.file.Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        // No drivers at all.
        java.nio.file.Files.write(data.resolve("drivers.json"), "[]".getBytes());
        JSONObject settings = new JSONObject(new String(java.nio.file.Files.readAllBytes(data.resolve("settings.json")), StandardCharsets.UTF_8));
        // A search timeout of zero ends the driver search at once.
        java.nio.file.Files.write(data.resolve("settings.json"), settings.put("provider_search_timeout_seconds", 0).toString().getBytes());
        // The property points the new server at the copied data while it starts. Port 0 lets the
        // system pick any free port, and the property is cleared right after.
        System.setProperty("stubserver.data", data.toString());
        server.server.stop();
        server.server = StubServer.start(0);
        System.clearProperty("stubserver.data");
        // The app reads the server address from this setting, so it now talks to the replacement.
        System.setProperty(HttpRequest.SERVER_SETTING, server.server.baseUrl());
        signIn();
        startMapScreenToTheStation();
        screen.findViewById(R.id.btnRideNow).performClick();
        // With no driver free, the app shows the error_code_725 text as a toast and must not leave
        // the cancel dialog up.
        ServerRule.idleUntil(() -> app.getString(R.string.error_code_725).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.cancelDialog != null && activity.cancelDialog.isShowing());
    }

    @Test
    public void rideNowWithoutDestinationAsksForOneThatIsDraggedOnTheMapAndBooked() throws Exception {
        startMapScreen();
        // Booking with no destination opens a notice dialog instead of a request.
        screen.findViewById(R.id.btnRideNow).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.dialogs.NotificationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        // Once the notice is closed, moving the camera sets the destination under the pin.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new com.google.android.gms.maps.model.CameraPosition.Builder().target(new LatLng(23.0450, 72.5500)).zoom(15f).build()));
        ServerRule.idleUntil(() -> !text(R.id.acDestinationLocation).isEmpty());
        String dragged = text(R.id.acDestinationLocation);
        screen.findViewById(R.id.btnDestinationConfirm).performClick();
        // After confirming, the route and fares must both load before booking can go ahead.
        ServerRule.idleUntil(() -> !map.stubPolylines().isEmpty() && !BookingState.getInstance().getWaypoints().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llRequestView).getVisibility());
        screen.findViewById(R.id.btnRideNow).performClick();
        // A non-empty trip id in the session shows that the server created the trip.
        ServerRule.idleUntil(() -> !android.text.TextUtils.isEmpty(UserSession.getInstance(app).getTripId()));
        JSONObject trip = tripAction("usergettripstatus").getJSONObject("trip");
        assertEquals(dragged, trip.getString("destination_address"));
        // The server keeps the destination as [latitude, longitude], and both must match the
        // dragged point within 1e-6.
        assertEquals(23.0450, trip.getJSONArray("destinationLocation").getDouble(0), 1e-6);
        assertEquals(72.5500, trip.getJSONArray("destinationLocation").getDouble(1), 1e-6);
    }

    @Test
    public void scheduledRideWithinThePickersLimitsIsBooked() {
        startMapScreenToTheStation();
        screen.findViewById(R.id.btnRideLater).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker spans 13 days: (max − min) in milliseconds over 86,400,000, rounded.
        assertEquals(13, Math.round((date.getDatePicker().getMaxDate() - date.getDatePicker().getMinDate()) / 86400000.0));
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // Picking tomorrow keeps the date within the picker's limits whatever the current day.
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // scheduleRunning turns true once the scheduled booking is under way; the bookings screen
        // must then list exactly one entry.
        ServerRule.idleUntil(() -> activity.scheduleRunning);

        BookingActivity bookings = Robolectric.buildActivity(BookingActivity.class).setup().get();
        RecyclerView list = bookings.findViewById(R.id.rcvBooking);
        ServerRule.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void pickedOfferIsAssigned() throws Exception {
        startMapScreenToTheStation();
        // Picks the second type and raises its offer by one unit; the shown value is saved to
        // compare with the server.
        touch(types(), 1, false);
        raiseOffer(1);
        String offered = text(R.id.tvMapEta1);
        screen.findViewById(R.id.btnRideNow).performClick();
        ServerRule.idleUntil(() -> !android.text.TextUtils.isEmpty(UserSession.getInstance(app).getTripId()));
        // the driver takes the rider's price
        post("driver/offer", new JSONObject().put("trip_id", UserSession.getInstance(app).getTripId())
                .put("provider_id", "drv-4"));
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof app.dialogs.DriverListDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        ServerRule.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        JSONObject trip = tripAction("usergettripstatus").getJSONObject("trip");
        assertEquals("drv-4", trip.getString("current_provider"));
        // The fixed price is the estimate plus the one unit added, and its whole part matches what
        // the screen showed.
        assertEquals(trip.getDouble("est_fare") + 1, trip.getDouble("fixed_price"), 0.01);
        assertEquals(offered, String.valueOf((int) trip.getDouble("fixed_price")));
    }

    @Test
    public void cancelWhileWaitingCancelsTheTrip() throws Exception {
        startMapScreenToTheStation();
        screen.findViewById(R.id.btnRideNow).performClick();
        waitingForDriver();
        // Cancelling from the waiting dialog must clear the dialog field and cancel the trip on
        // the server.
        activity.cancelDialog.findViewById(R.id.ivTripCancel).performClick();
        ServerRule.idleUntil(() -> activity.cancelDialog == null);
        // After the cancel, the status request answers with error code 410 instead of a trip.
        assertEquals("410", tripAction("usergettripstatus").getString("error_code"));
    }

    @Test
    public void paymentStillDueShowsThePaymentPendingDialog() throws Exception {
        UserSession prefs = UserSession.getInstance(app);
        // A full trip is run on the server alone: created with payment mode 0, taken through
        // accept, arrived, started and ended by the stub's driver, and then rated.
        JSONObject trip = post("createtrip", new JSONObject().put("user_id", prefs.getUserId()).put("token", prefs.getSessionToken())
                .put("latitude", 23.0225).put("longitude", 72.5714).put("service_type_id", "ct-mini").put("payment_mode", 0)
                .put("d_latitude", 23.0265).put("d_longitude", 72.6008));
        prefs.setTripId(trip.getString("trip_id"));
        for (String step : new String[] {"driver/accept", "driver/arrived", "driver/started", "driver/ended"}) {
            tripAction(step);
        }
        post("rate_provider", new JSONObject().put("user_id", prefs.getUserId()).put("token", prefs.getSessionToken())
                .put("trip_id", prefs.getTripId()).put("rating", 5).put("review", ""));
        // The trip id is cleared so the app starts a new booking instead of picking up the old
        // trip.
        prefs.setTripId("");
        startMapScreenToTheStation();
        screen.findViewById(R.id.btnRideNow).performClick();
        // Booking a new ride then opens a confirm dialog with the error_code_464 message.
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof app.dialogs.ConfirmDialog);
        assertEquals(app.getString(R.string.error_code_464),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
    }
}
