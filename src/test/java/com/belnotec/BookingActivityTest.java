/*
 * Tests the bookings screen against the test server. book signs a rider in, creates a scheduled
 * trip through the server API and keeps the rider's user id and token in auth, which tripAtServer
 * and the server checks reuse, so book must run first. openBookings starts BookingActivity, waits
 * until its list holds exactly one row and lays the list out so that row has a view holder. One
 * test cancels the booking from its row. The other reassigns a booking that is due soon and checks
 * at the server that it moved to another driver.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer's bookings: the rider's scheduled trips.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject auth;
    private RecyclerView list;

    /** A signed-in rider's trip booked to start after the given time, and its id. */
    private String book(String email, long startsIn) throws Exception {
        JSONObject user = ProfileScreensTest.signedIn(server, app, email);
        // auth keeps only user_id and token; requests copy it through new
        // JSONObject(auth.toString()) before adding fields, so later requests still start from
        // those two.
        auth = new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"));
        JSONObject trip = TestAccounts.post(server, "createtrip", new JSONObject(auth.toString())
                .put("service_type_id", "ct-mini").put("latitude", 23.0225).put("longitude", 72.5714)
                .put("source_address", "Relief Road, Ahmedabad").put("is_schedule_trip", true).put("start_time", startsIn));
        assertTrue(trip.toString(), trip.getBoolean("success"));
        return trip.getString("trip_id");
    }

    /** The bookings screen's only row, once listed. */
    private View openBookings() {
        BookingActivity activity = Robolectric.buildActivity(BookingActivity.class).setup().get();
        list = activity.findViewById(R.id.rcvBooking);
        // Waits for the server's reply to fill the list; a count of 1 presumes this rider has no
        // other scheduled trip.
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates view holders only once measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private JSONObject tripAtServer(String tripId) throws Exception {
        return TestAccounts.post(server, "usertripdetail", new JSONObject(auth.toString()).put("trip_id", tripId)).getJSONObject("trip");
    }

    @Test
    public void scheduledTripIsListedAndCancelled() throws Exception {
        // 3600000 ms puts the start an hour ahead; with that start the row hides its reassign
        // button.
        book("bookings@example.com", 3600000);
        View row = openBookings();
        assertEquals("Relief Road, Ahmedabad", ((TextView) row.findViewById(R.id.tvBookingAddress)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvBookingDate)).getText().length() > 0);
        assertEquals(View.GONE, row.findViewById(R.id.btnReAssign).getVisibility());

        row.findViewById(R.id.ivTripCancel).performClick();
        // Waits for the row to leave the list, then asks the server, so the test proves the cancel
        // reached the server and not only the adapter.
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, TestAccounts.post(server, "get_scheduled_trips", auth).getJSONArray("scheduledtrip").length());
    }

    @Test
    public void reassignGivesTheBookingToAnotherDriver() throws Exception {
        // Due within the pre-start time, so the server offers it to a driver at once.
        String tripId = book("reassign@example.com", 600000);
        // The driver offered the trip before any reassign, kept to compare with the one offered
        // afterwards.
        String offered = tripAtServer(tripId).getString("current_provider");
        View row = openBookings();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnReAssign).getVisibility());

        row.findViewById(R.id.btnReAssign).performClick();
        ServerRule.idleUntil(() -> "Your trip is offered to another driver".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject trip = tripAtServer(tripId);
        // After the reassign the server holds is_provider_accepted as 2 and a current provider
        // other than the first.
        assertEquals(2, trip.getInt("is_provider_accepted"));
        assertNotEquals(offered, trip.getString("current_provider"));
    }
}
