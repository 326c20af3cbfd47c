package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TripData;
import app.util.UserSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pickup/destination search screen and its saved home and work addresses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IndiaGeocoder.class)
public class DestinationSelectionActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithPickup() throws Exception {
        ProfileScreensTest.signedIn(server, app, "dest@example.com");
        SignInActivityTest.deviceInIndia(app);
        TripData trip = TripData.getInstance();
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
        ServerRule.idleUntil(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        TripData trip = TripData.getInstance();
        assertTrue(trip.getDropAddress(), trip.getDropAddress().startsWith("Lakeview Mall"));
        assertEquals(23.0070, trip.getDropLatLng().latitude, 1e-4);
        assertEquals(72.6010, trip.getDropLatLng().longitude, 1e-4);
    }

    @Test
    public void destinationSetByDraggingTheMap() {
        DestinationSelectionActivity activity = open();
        activity.findViewById(R.id.acDestinationLocation).requestFocus();
        activity.findViewById(R.id.llSetLocation).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameDragLocation).getVisibility());

        MapView map = activity.findViewById(R.id.destinationMapView);
        map.stubGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(23.0330, 72.5750)).zoom(17f).build()));
        TextView shown = activity.findViewById(R.id.tvDestinationAddress);
        ServerRule.idleUntil(() -> shown.getText().toString().equals("Relief Road, Ahmedabad"));

        activity.findViewById(R.id.btnConfirmAddress).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("Relief Road, Ahmedabad", TripData.getInstance().getDropAddress());
        assertEquals(23.0330, TripData.getInstance().getDropLatLng().latitude, 1e-6);
    }

    @Test
    public void homeAddressIsSavedShownUsedAndDeleted() throws Exception {
        DestinationSelectionActivity activity = open();
        TextView home = activity.findViewById(R.id.tvHomeAddress);
        assertEquals(activity.getString(R.string.text_add_home), home.getText().toString());

        activity.findViewById(R.id.llHome).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.acFavAddress);
        ServerRule.idleUntil(() -> field.getText().length() > 0);
        dialog.findViewById(R.id.btnConfirmFavAddress).performClick();
        ServerRule.idleUntil(() -> !dialog.isShowing());
        assertEquals("Relief Road, Ahmedabad", home.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRemoveHomeAdd).getVisibility());

        // A new visit shows it from the server, and choosing it fills the destination.
        UserSession.getInstance(app).setHomeAddress("");
        DestinationSelectionActivity again = open();
        assertEquals("Relief Road, Ahmedabad", ((TextView) again.findViewById(R.id.tvHomeAddress)).getText().toString());
        again.findViewById(R.id.acDestinationLocation).requestFocus();
        again.findViewById(R.id.llHome).performClick();
        assertTrue(again.isFinishing());
        assertEquals("Relief Road, Ahmedabad", TripData.getInstance().getDropAddress());

        activity.findViewById(R.id.tvRemoveHomeAdd).performClick();
        ServerRule.idleUntil(() -> home.getText().toString().equals(activity.getString(R.string.text_add_home)));
        UserSession session = UserSession.getInstance(app);
        JSONObject left = TestAccounts.post(server, "get_fav_address",
                new JSONObject().put("user_id", session.getUserId()).put("token", session.getSessionToken()));
        assertEquals(0, left.getJSONArray("user_address").length());
    }
}
