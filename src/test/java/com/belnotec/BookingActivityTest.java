package com.belnotec;

import static org.junit.Assert.assertEquals;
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

/**
 * The drawer's bookings: the rider's scheduled trips.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scheduledTripIsListedAndCancelled() throws Exception {
        JSONObject user = ProfileScreensTest.signedIn(server, app, "bookings@example.com");
        JSONObject auth = new JSONObject().put("user_id", user.getString("user_id")).put("token", user.getString("token"));
        JSONObject trip = TestAccounts.post(server, "createtrip", new JSONObject(auth.toString())
                .put("service_type_id", "ct-mini").put("latitude", 23.0225).put("longitude", 72.5714)
                .put("source_address", "Relief Road, Ahmedabad").put("is_schedule_trip", true).put("start_time", 3600000));
        assertTrue(trip.toString(), trip.getBoolean("success"));

        BookingActivity activity = Robolectric.buildActivity(BookingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcvBooking);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Relief Road, Ahmedabad", ((TextView) row.findViewById(R.id.tvBookingAddress)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvBookingDate)).getText().length() > 0);

        row.findViewById(R.id.ivTripCancel).performClick();
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, TestAccounts.post(server, "get_scheduled_trips", auth).getJSONArray("scheduledtrip").length());
    }
}
