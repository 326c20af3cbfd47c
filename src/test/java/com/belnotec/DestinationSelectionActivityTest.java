/*
 * Tests the pickup and destination search screen for a signed-in rider whose location and pickup
 * are set in the shared TripData singleton before each test. open starts the activity and waits
 * until its progress dialog, shown while the saved home and work addresses load, has closed. The
 * tests pick a destination from autocomplete suggestions and set one by moving the map camera.
 * They also check that a home confirm made before its address is known keeps the dialog open.
 * Finally they save, reload, use and delete home and work favourites, checking each both on screen
 * and at the server.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AutocompleteAdapter;
import app.model.TripData;
import app.util.UserSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;


import org.json.JSONArray;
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
 * The pickup/destination search screen and its saved home and work addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationSelectionActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static final String RIVERFRONT_PARK = "Riverfront Walk, Ahmedabad, Gujarat 380009, India";
    private static final String SCIENCE_MUSEUM = "Museum Lane, Ahmedabad, Gujarat 380015, India";
    private static final String LAKEVIEW_MALL = "Lakeview Mall, Lake Road, Ahmedabad, Gujarat 380008, India";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithPickup() throws Exception {
        ProfileScreensTest.signedIn(server, app, "dest@example.com");
        SignInActivityTest.deviceInIndia(app);
        TripData trip = TripData.getInstance();
        // TripData is a process-wide singleton, so it is cleared first to drop any drop-off an
        // earlier test left in it.
        trip.clearAll();
        trip.setCurrentLatLng(new LatLng(23.0225, 72.5714));
        trip.setPickupAddress("Relief Road, Ahmedabad");
        trip.setPickupTitle("Relief Road");
        trip.setPickupLatLng(new LatLng(23.0225, 72.5714));
    }

    private DestinationSelectionActivity open() {
        DestinationSelectionActivity activity = Robolectric.buildActivity(DestinationSelectionActivity.class).setup().get();
        // The saved addresses arrive before the screen is used: their progress dialog closes.
        ServerRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * Lays a view out at 1080×1920 so a RecyclerView creates holders for its visible rows.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void destinationPickedFromSuggestionsIsGeocodedAndReturned() {
        DestinationSelectionActivity activity = open();
        EditText destination = activity.findViewById(R.id.acDestinationLocation);
        // Typing searches once the device's location is known.
        View clear = activity.findViewById(R.id.ivClearTextDestMap);
        // The text is set again on each round of the wait, because text typed before the location
        // is known starts no search; the clear icon shows once the field holds text the screen
        // accepted.
        ServerRule.idleUntil(() -> {
            destination.setText("Lakeview");
            return clear.getVisibility() == View.VISIBLE;
        });
        RecyclerView suggestions = activity.findViewById(R.id.rcvAddressPrediction);
        ServerRule.idleUntil(() -> suggestions.getAdapter().getItemCount() > 0);
        layout(suggestions);
        TextView first = suggestions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPlaceName);
        assertEquals("Lakeview Mall", first.getText().toString());

        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a suggestion looks up its position through the server before the screen
        // finishes, hence the wait.
        ServerRule.idleUntil(activity::isFinishing);
        // The screen returns result code 1 rather than RESULT_OK, which is -1.
        assertEquals(1, shadowOf(activity).getResultCode());
        TripData trip = TripData.getInstance();
        assertTrue(trip.getDropAddress(), trip.getDropAddress().startsWith("Lakeview Mall"));
        // A 1e-4 tolerance, since this position comes from the place lookup and not from the test.
        assertEquals(23.0070, trip.getDropLatLng().latitude, 1e-4);
        assertEquals(72.6010, trip.getDropLatLng().longitude, 1e-4);
    }

    @Test
    public void destinationSetByDraggingTheMap() {
        DestinationSelectionActivity activity = open();
        // With the destination field focused, the set-on-map row works on the destination rather
        // than on the pickup.
        activity.findViewById(R.id.acDestinationLocation).requestFocus();
        activity.findViewById(R.id.llSetLocation).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameDragLocation).getVisibility());

        MapView map = activity.findViewById(R.id.destinationMapView);
        // Moving the stub map's camera stands in for a drag; the screen looks up the address at
        // the new centre, and the test waits until it shows.
        map.stubGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(23.0330, 72.5750)).zoom(17f).build()));
        TextView shown = activity.findViewById(R.id.tvDestinationAddress);
        ServerRule.idleUntil(() -> shown.getText().toString().equals(RIVERFRONT_PARK));

        activity.findViewById(R.id.btnConfirmAddress).performClick();
        // Confirming finishes the screen at once, with no server call left to wait on.
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(RIVERFRONT_PARK, TripData.getInstance().getDropAddress());
        // Tolerance 1e-6 here, since the drop-off is the camera target itself.
        assertEquals(23.0330, TripData.getInstance().getDropLatLng().latitude, 1e-6);
    }

    /** Opens the home or work dialog once it shows the address under its map centre. */
    private static Dialog favDialog(DestinationSelectionActivity activity, int row) {
        // Clicking the home or work row opens the dialog; waiting for its field to fill means the
        // address under the map centre has been looked up.
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.acFavAddress);
        ServerRule.idleUntil(() -> field.getText().length() > 0);
        return dialog;
    }

    @Test
    public void favouriteConfirmedBeforeItsPlaceIsKnownWaitsForIt() throws Exception {
        DestinationSelectionActivity activity = open();
        activity.findViewById(R.id.llHome).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirm is tapped before the field has any address; the dialog must stay open once the
        // address arrives instead of saving an empty place.
        dialog.findViewById(R.id.btnConfirmFavAddress).performClick();
        EditText field = dialog.findViewById(R.id.acFavAddress);
        ServerRule.idleUntil(() -> field.getText().length() > 0);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void homeByDraggingAndWorkByASuggestionAreSavedShownUsedAndDeleted() throws Exception {
        DestinationSelectionActivity activity = open();
        TextView home = activity.findViewById(R.id.tvHomeAddress);
        TextView work = activity.findViewById(R.id.tvWorkAddress);
        // Before any save, the home row shows the add-home label instead of an address.
        assertEquals(activity.getString(R.string.text_add_home), home.getText().toString());

        // home: the map is dragged to the museum and the address there confirmed
        Dialog homeDialog = favDialog(activity, R.id.llHome);
        EditText homeField = homeDialog.findViewById(R.id.acFavAddress);
        ((MapView) homeDialog.findViewById(R.id.favAddressMapView)).stubGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(23.0450, 72.5500)).zoom(17f).build()));
        ServerRule.idleUntil(() -> homeField.getText().toString().equals(SCIENCE_MUSEUM));
        homeDialog.findViewById(R.id.btnConfirmFavAddress).performClick();
        // Closing the dialog means the save finished; the home row then shows the saved address.
        ServerRule.idleUntil(() -> !homeDialog.isShowing());
        assertEquals(SCIENCE_MUSEUM, home.getText().toString());

        // work: a picked suggestion is saved at once, at that place's own position
        Dialog workDialog = favDialog(activity, R.id.llWork);
        AutoCompleteTextView workField = workDialog.findViewById(R.id.acFavAddress);
        AutocompleteAdapter suggestions = (AutocompleteAdapter) workField.getAdapter();
        // Filters the adapter directly instead of typing, so the test does not depend on the
        // field's own filtering threshold.
        suggestions.getFilter().filter("Lakeview");
        ServerRule.idleUntil(() -> suggestions.getCount() > 0);
        workField.setText(suggestions.getItem(0).getFullText(null));
        // Sets the field to the first suggestion's text, then calls the click listener with
        // position 0 and null views, as a tap on that row would.
        workField.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ServerRule.idleUntil(() -> !workDialog.isShowing());
        assertEquals(LAKEVIEW_MALL, work.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRemoveWorkAdd).getVisibility());
        UserSession session = UserSession.getInstance(app);
        JSONObject auth = new JSONObject().put("user_id", session.getUserId()).put("token", session.getSessionToken());
        JSONArray saved = TestAccounts.post(server, "get_fav_address", auth).getJSONArray("user_address");
        // Each saved entry is checked by category: home at the camera target, work at the
        // suggestion's own position.
        for (int i = 0; i < saved.length(); i++) {
            JSONObject entry = saved.getJSONObject(i);
            boolean isHome = entry.getString("category_type").equals("Home");
            assertEquals(isHome ? 23.0450 : 23.0070, entry.getJSONArray("lat_lng").getDouble(0), 1e-6);
            assertEquals(isHome ? 72.5500 : 72.6010, entry.getJSONArray("lat_lng").getDouble(1), 1e-6);
        }

        // A new visit shows both from the server, and choosing home fills the destination.
        session.setHomeAddress("");
        session.setWorkAddress("");
        DestinationSelectionActivity again = open();
        assertEquals(SCIENCE_MUSEUM, ((TextView) again.findViewById(R.id.tvHomeAddress)).getText().toString());
        assertEquals(LAKEVIEW_MALL, ((TextView) again.findViewById(R.id.tvWorkAddress)).getText().toString());
        again.findViewById(R.id.acDestinationLocation).requestFocus();
        again.findViewById(R.id.llHome).performClick();
        // With the destination focused, tapping home sets it as the drop-off and finishes at once.
        assertTrue(again.isFinishing());
        assertEquals(SCIENCE_MUSEUM, TripData.getInstance().getDropAddress());
        assertEquals(23.0450, TripData.getInstance().getDropLatLng().latitude, 1e-6);

        // Removal is done on the first screen, still alive; its work row goes back to the add-work
        // label and only the home entry stays at the server.
        activity.findViewById(R.id.tvRemoveWorkAdd).performClick();
        ServerRule.idleUntil(() -> work.getText().toString().equals(activity.getString(R.string.text_add_work)));
        JSONArray left = TestAccounts.post(server, "get_fav_address", auth).getJSONArray("user_address");
        assertEquals(1, left.length());
        assertEquals("Home", left.getJSONObject(0).getString("category_type"));
    }
}
