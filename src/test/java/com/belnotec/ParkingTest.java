/*
 * Robolectric tests of the parking screens against the stub server held by ServerRule: plate
 * checks, choosing a parking address by search or on the map, and a parking session from start to
 * invoice. Accounts come from ProfileScreensTest.signedIn or are posted through TestAccounts, and
 * deviceInAhmedabad supplies location where a screen needs one. parkingButtonOpens starts the
 * drawer activity and waits until its map screen exists and UserSession.isParking matches the
 * expected state. It then taps the parking button and returns the class of the screen started.
 * Results that come back from the server are read by polling views, dialogs, toasts or started
 * intents with ServerRule.idleUntil.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaceAutocompleteBaseAdapter;
import app.util.UserSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Parking: checking a taxi's plate, choosing where to park, and a parking session from start to
 * invoice.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
    /**
     * The rule owns the stub server for each test, so every test starts on its own server.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads any TextView in the given activity as a plain string.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Grants both location permissions and simulates one fix, so screens started afterwards find a
     * device position.
     */
    private void deviceInAhmedabad() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.0225);
        here.setLongitude(72.5714);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The map screen's parking button, once the map screen is up and knows whether a session runs. */
    private String parkingButtonOpens(boolean parking) {
        // A new drawer activity on each call, so it reads the parking state afresh from start-up.
        MainDrawerActivity drawer = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        View[] screen = new View[1];
        // The wait holds until the map fragment's view exists and the session's parking flag
        // equals the expected value. Clicking earlier could route by a flag the screen has not
        // loaded yet.
        ServerRule.idleUntil(() -> {
            Fragment map = drawer.getSupportFragmentManager().findFragmentByTag("MapFragment");
            return (screen[0] = map == null ? null : map.getView()) != null
                    && UserSession.getInstance(app).isParking() == parking;
        });
        screen[0].findViewById(R.id.flParking).performClick();
        Intent[] started = new Intent[1];
        // The screen may be started only after a server reply, so the started intent is polled
        // rather than read once.
        ServerRule.idleUntil(() -> (started[0] = shadowOf(drawer).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    @Test
    public void mapParkingButtonChecksAPlateOrOpensTheRunningSession() throws Exception {
        JSONObject user = ProfileScreensTest.signedIn(server, app, "map-park@example.com");
        UserSession prefs = UserSession.getInstance(app);
        prefs.setDocumentUploadStatus(1);
        prefs.setApproved(1);
        prefs.setGoogleKey("local-google-key");
        deviceInAhmedabad();
        // With no session running, the button leads to the plate check.
        assertEquals(CheckVehicleActivity.class.getName(), parkingButtonOpens(false));

        // A parking session is created straight on the server with payment mode 2. A new drawer
        // start must then learn of it and open the session screen instead.
        TestAccounts.post(server, "create_parking", new JSONObject().put("user_id", user.getString("user_id"))
                .put("token", user.getString("token")).put("vehicle_plate_no", "GJ01AB1234").put("payment_mode", 2)
                .put("address", "Relief Road").put("latitude", 23.0225).put("longitude", 72.5714));
        assertEquals(ParkingModActivity.class.getName(), parkingButtonOpens(true));
        assertTrue(prefs.isParking());
    }

    private static CheckVehicleActivity checkPlate(String plate) {
        // btnCheck switches the action button into its "Verify" state, which the assertion
        // confirms before the plate is typed.
        CheckVehicleActivity activity = Robolectric.setupActivity(CheckVehicleActivity.class);
        activity.findViewById(R.id.btnCheck).performClick();
        assertEquals("Verify", text(activity, R.id.btnAction));
        ((EditText) activity.findViewById(R.id.etPlatNo)).setText(plate);
        // The server's verdict arrives later, so callers wait on the button text or a dialog.
        activity.findViewById(R.id.btnAction).performClick();
        return activity;
    }

    @Test
    public void plateCheckAcceptsALicensedTaxiAndRefusesOthers() {
        CheckVehicleActivity empty = checkPlate("");
        // An empty plate is refused on the spot with a toast; the button stays on "Verify".
        assertEquals("Please enter plat number.", ShadowToast.getTextOfLatestToast());
        assertEquals("Verify", text(empty, R.id.btnAction));

        // A known plate, even with a space in it, turns the button to "ok" without an alert
        // dialog.
        CheckVehicleActivity known = checkPlate("GJ01 AB1234");
        ServerRule.idleUntil(() -> text(known, R.id.btnAction).equals("ok"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        CheckVehicleActivity unknown = checkPlate("XX99ZZ0000");
        // An unknown plate shows the error_code_711 text in an alert dialog and also turns the
        // button to "ok".
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_code_711), message.getText().toString());
        assertEquals("ok", text(unknown, R.id.btnAction));
        // "ok" on the known plate's screen closes it.
        known.findViewById(R.id.btnAction).performClick();
        assertTrue(known.isFinishing());
    }

    @Test
    public void anUnlicensedPlateIsReportedByMailToTheAdmin() {
        CheckVehicleActivity activity = checkPlate("GJ05XY4321");
        // This plate makes the check end in a "Report" button.
        ServerRule.idleUntil(() -> text(activity, R.id.btnAction).equals("Report"));
        activity.findViewById(R.id.btnAction).performClick();
        // The started intent is a chooser wrapping the mail intent in EXTRA_INTENT, so the mail
        // itself is read from there.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String[] to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
        assertFalse(to[0].isEmpty());
        // The mail body carries the plate in lower case: "GJ05XY4321" becomes "gj05xy4321".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Plat no=gj05xy4321"));
    }

    @Test
    public void parkingAddressIsChosenBySearchOrOnTheMap() throws Exception {
        ProfileScreensTest.signedIn(server, app, "park-address@example.com");
        deviceInAhmedabad();

        // by search: a prediction is geocoded and handed to the parking screen
        SelectpakingAddressActivity search = Robolectric.setupActivity(SelectpakingAddressActivity.class);
        // the field first shows where the device is
        ServerRule.idleUntil(() -> text(search, R.id.acPickupLocation).equals("Relief Road, Ahmedabad, Gujarat 380001, India"));
        ((EditText) search.findViewById(R.id.acPickupLocation)).setText("Railway");
        RecyclerView predictions = search.findViewById(R.id.rcvAddressPrediction);
        PlaceAutocompleteBaseAdapter adapter = (PlaceAutocompleteBaseAdapter) predictions.getAdapter();
        // Typing must give exactly one prediction, for the station.
        ServerRule.idleUntil(() -> adapter.getItemCount() == 1
                && adapter.getPredictions().get(0).getFullText(null).toString().startsWith("Central Railway Station"));
        // Without a measure and layout pass the list creates no child views, so row 0 would have
        // nothing to click.
        predictions.measure(0, 0);
        predictions.layout(0, 0, 1000, 2000);
        // Clicking the prediction geocodes it, starts the parking screen with the Address in the
        // "address" extra, and finishes the search screen.
        predictions.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        ServerRule.idleUntil(() -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(ParkingModActivity.class.getName(), next.getComponent().getClassName());
        Address chosen = next.getParcelableExtra("address");
        // The place name travels in the locality field, and the latitude matches the station.
        assertTrue(chosen.getLocality(), chosen.getLocality().contains("Central Railway Station"));
        assertEquals(23.0265, chosen.getLatitude(), 0.0001);
        assertTrue(search.isFinishing());

        // on the map: the spot under the pin, dragged to the old market, is reverse-geocoded, then confirmed
        SelectpakingAddressActivity map = Robolectric.setupActivity(SelectpakingAddressActivity.class);
        // llSetLocation switches the screen to choosing on the map; moving the camera then puts
        // the pin on the new spot.
        map.findViewById(R.id.llSetLocation).performClick();
        ((MapView) map.findViewById(R.id.destinationMapView)).stubGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(23.0240, 72.5860)).zoom(17f).build()));
        String market = "Market Street, Ahmedabad, Gujarat 380001, India";
        // The reverse-geocoded address of the pin appears in tvPickupAddress, and the test waits
        // for it.
        ServerRule.idleUntil(() -> text(map, R.id.tvPickupAddress).equals(market));
        map.findViewById(R.id.btnConfirmAddress).performClick();
        Intent fromMap = shadowOf(map).getNextStartedActivity();
        // The confirmed Address carries the full address as locality, the city as sub-locality,
        // and the pin's latitude.
        Address pinned = fromMap.getParcelableExtra("address");
        assertEquals(market, pinned.getLocality());
        assertEquals(23.0240, pinned.getLatitude(), 0.0001);
        assertEquals("Ahmedabad", pinned.getSubLocality());
    }

    @Test
    public void parkingSessionRunsAcrossVisitsAndEndsWithAnInvoice() throws Exception {
        ProfileScreensTest.signedIn(server, app, "park@example.com");
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Relief Road, Ahmedabad");
        address.setSubLocality("Ahmedabad");
        address.setCountryName("India");
        address.setLatitude(23.0225);
        address.setLongitude(72.5714);

        // Starting with an "address" extra opens the screen ready to begin a session at that
        // place.
        ParkingModActivity start = Robolectric.buildActivity(ParkingModActivity.class,
                new Intent(app, ParkingModActivity.class).putExtra("address", address)).setup().get();
        ((EditText) start.findViewById(R.id.etPlateNo)).setText("GJ01AB1234");
        start.findViewById(R.id.btnStart).performClick();
        // The button reads "End" once the server has started the session, and the session then
        // holds the parking flag and an id.
        ServerRule.idleUntil(() -> text(start, R.id.btnStart).equals("End"));
        UserSession prefs = UserSession.getInstance(app);
        assertTrue(prefs.isParking());
        assertFalse(prefs.getParkingId().isEmpty());
        start.finish();

        // A second screen, started with no extra, must restore the running session from the
        // server: place, plate in lower case, Wallet payment and the same start time as the first
        // screen.
        ParkingModActivity again = Robolectric.setupActivity(ParkingModActivity.class);
        ServerRule.idleUntil(() -> text(again, R.id.btnStart).equals("End"));
        assertEquals("Relief Road, Ahmedabad", text(again, R.id.tvParkingLocation));
        assertEquals("gj01ab1234", text(again, R.id.etPlateNo));
        assertEquals("Wallet", text(again, R.id.tvPaymentMode));
        assertEquals(text(start, R.id.tvStartTimer), text(again, R.id.tvStartTimer));

        // Ending turns the button to "Send" and fills the invoice: "00 min", rate 20, a total
        // ending in " 0.33", and WALLET as the payment type.
        again.findViewById(R.id.btnStart).performClick();
        ServerRule.idleUntil(() -> text(again, R.id.btnStart).equals("Send"));
        assertEquals("00 min", text(again, R.id.tvTotalTime));
        assertEquals("20", text(again, R.id.tvRate));
        assertTrue(text(again, R.id.tvTotalCost).endsWith(" 0.33"));
        assertEquals("WALLET", text(again, R.id.tvPaymentType));
        // Ending also clears the session's parking flag.
        assertFalse(prefs.isParking());
    }

    @Test
    public void cardChosenInThePaymentDialogNeedsACard() throws Exception {
        ProfileScreensTest.signedIn(server, app, "park-card@example.com");
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Relief Road, Ahmedabad");
        address.setLatitude(23.0225);
        address.setLongitude(72.5714);
        ParkingModActivity activity = Robolectric.buildActivity(ParkingModActivity.class,
                new Intent(app, ParkingModActivity.class).putExtra("address", address)).setup().get();
        // The payment mode field opens a list dialog; item 1 switches the mode to Card.
        activity.findViewById(R.id.tvPaymentMode).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(modes.isShowing());
        shadowOf(modes.getListView()).performItemClick(1);
        assertEquals("Card", text(activity, R.id.tvPaymentMode));

        ((EditText) activity.findViewById(R.id.etPlateNo)).setText("GJ01AB1234");
        // Starting with Card and no card on file shows the error_code_415 text as a toast, leaves
        // the button on its start text, and sets no parking flag.
        activity.findViewById(R.id.btnStart).performClick();
        String noCard = app.getString(R.string.error_code_415);
        ServerRule.idleUntil(() -> noCard.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.text_start), text(activity, R.id.btnStart));
        assertFalse(UserSession.getInstance(app).isParking());
    }
}
