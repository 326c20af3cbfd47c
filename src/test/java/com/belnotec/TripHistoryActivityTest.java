/*
 * Tests the trip history list and the trip detail screen against the server run by ServerRule.
 * signIn registers a rider and stores its session; trips are created as completed through
 * PaymentActivityTest.completedTrip and shifted into the past with ServerData.moveTripBack, so the
 * list holds trips on different days. rows turns the laid-out list into strings, day headers as
 * their text and trips as "driver|cost", which the tests compare with rows built from the server's
 * own trip detail. pickDate drives a DatePickerDialog the way a user would.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.util.UserSession;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerData;

@RunWith(RobolectricTestRunner.class)
public class TripHistoryActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Must run before any screen is opened, since the screens read the session while starting.
     */
    private JSONObject signIn(String email) throws Exception {
        JSONObject rider = TestAccounts.register(server, email);
        UserSession prefs = UserSession.getInstance(app);
        prefs.setUserId(rider.getString("user_id"));
        prefs.setSessionToken(rider.getString("token"));
        return rider;
    }

    private TripHistoryActivity openHistory() {
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        // Waits until the list has an adapter, which the test takes as the sign that the history
        // has been shown.
        ServerRule.idleUntil(() -> list.getAdapter() != null);
        return history;
    }

    /** Each row's text: a day header, or "driver|cost" for a trip. */
    private static List<String> rows(Activity activity) {
        // Only the child views the laid-out list holds are read, so rows cover what the list has
        // created.
        RecyclerView list = ServerRule.laidOut(activity.findViewById(R.id.history_recycler_view));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.tvDateSeparator);
            // Header rows hold a tvDateSeparator; any other row is read as a trip.
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.tvHistoryDriverName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tvHistoryTripCost)).getText());
        }
        return rows;
    }

    private JSONObject detailAtServer(JSONObject rider, String tripId) throws Exception {
        return TestAccounts.post(server, "usertripdetail", new JSONObject().put("user_id", rider.getString("user_id"))
                .put("token", rider.getString("token")).put("trip_id", tripId));
    }

    /** "driver|INR total" as a history row shows the trip. */
    private String row(JSONObject rider, String tripId) throws Exception {
        JSONObject detail = detailAtServer(rider, tripId);
        JSONObject provider = detail.getJSONObject("provider");
        // The total is rounded to whole units, so 123.4 becomes "INR 123".
        return provider.getString("first_name") + " " + provider.getString("last_name") + "|INR "
                + Math.round(detail.getJSONObject("trip").getDouble("total"));
    }

    private static DatePickerDialog pickDate(Activity activity, int field, Calendar day) {
        activity.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, as updateDate expects, so the fields pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button delivers the date to the screen's listener; idling lets the screen
        // update before the caller goes on.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void historyIsGroupedByDayAndTheDateFilterNarrowsIt() throws Exception {
        JSONObject rider = signIn("history@mail.example");
        // All three trips start as today; two are moved back 10 days and 1 day, giving one trip
        // each for today, yesterday and an older day.
        String older = PaymentActivityTest.completedTrip(server, rider, 1);
        String yesterday = PaymentActivityTest.completedTrip(server, rider, 1);
        String today = PaymentActivityTest.completedTrip(server, rider, 1);
        ServerData.moveTripBack(server.server, older, 10);
        ServerData.moveTripBack(server.server, yesterday, 1);
        // Rebuilds the older trip's header: the day number through AppUtils.formatDay, a space,
        // then the month name and year.
        Date olderDay = new Date(System.currentTimeMillis() - 10 * 86400000L);
        String olderHeader = AppUtils.formatDay(Integer.parseInt(new SimpleDateFormat("d").format(olderDay))) + " "
                + new SimpleDateFormat("MMMM yyyy").format(olderDay);

        TripHistoryActivity history = openHistory();
        // Newest first, each header followed by its day's trip.
        assertEquals(Arrays.asList("Today", row(rider, today), "Yesterday", row(rider, yesterday),
                olderHeader, row(rider, older)), rows(history));

        history.findViewById(R.id.ivSearchHistory).performClick();
        // Searching before any date is picked is refused with a toast.
        assertEquals(app.getString(R.string.msg_plz_select_valid_date), ShadowToast.getTextOfLatestToast());

        // The filter runs from yesterday to today.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -1);
        pickDate(history, R.id.rlFromDate, from);
        DatePickerDialog toPicker = pickDate(history, R.id.rlToDate, Calendar.getInstance());
        // The to-date picker starts at the from date, and the from-date picker then ends at the to
        // date, so a from date after the to date cannot be picked.
        Calendar fromDay = Calendar.getInstance();
        // clear() drops the time fields, so the expected minimum is midnight at the start of the
        // from day.
        fromDay.clear();
        fromDay.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        assertEquals(fromDay.getTimeInMillis(), toPicker.getDatePicker().getMinDate());
        history.findViewById(R.id.rlFromDate).performClick();
        DatePickerDialog fromPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        Calendar toDay = Calendar.getInstance();
        toDay.clear();
        toDay.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertEquals(toDay.getTimeInMillis(), fromPicker.getDatePicker().getMaxDate());
        ShadowDialog.getLatestDialog().dismiss();

        // Searching the range drops the older trip and keeps today's and yesterday's.
        history.findViewById(R.id.ivSearchHistory).performClick();
        assertEquals(Arrays.asList("Today", row(rider, today), "Yesterday", row(rider, yesterday)), rows(history));
    }

    @Test
    public void tappingATripOpensItsDetailRouteAndInvoice() throws Exception {
        JSONObject rider = signIn("detail@mail.example");
        String tripId = PaymentActivityTest.completedTrip(server, rider, 1);
        // One trip 10 days back, so its header is child 0 and the trip is child 1.
        ServerData.moveTripBack(server.server, tripId, 10);
        JSONObject detail = detailAtServer(rider, tripId);
        JSONObject trip = detail.getJSONObject("trip");
        JSONObject provider = detail.getJSONObject("provider");

        TripHistoryActivity history = openHistory();
        // rows is called only to lay the list out before child 1 is clicked.
        rows(history);
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        list.getChildAt(1).findViewById(R.id.llHistory).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(TripHistoryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tripId, open.getStringExtra("trip_id"));
        // The currency is handed to the detail screen in the intent.
        assertEquals("INR", open.getStringExtra("currency"));

        // Location access is granted before the detail screen starts, because it shows a map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TripHistoryDetailActivity screen = Robolectric.buildActivity(TripHistoryDetailActivity.class, open).setup().get();
        TextView cost = screen.findViewById(R.id.tvHistoryDetailCost);
        // The cost field stays empty until the trip detail has loaded.
        ServerRule.idleUntil(() -> cost.getText().length() > 0);

        assertEquals(String.format("INR %.2f", trip.getDouble("total")), cost.getText().toString());
        assertEquals("Lal Darwaja, Ahmedabad", text(screen, R.id.tvFareSrc));
        assertEquals("Navrangpura, Ahmedabad", text(screen, R.id.tvFareDest));
        assertEquals(provider.getString("first_name") + " " + provider.getString("last_name"),
                text(screen, R.id.tvHistoryDetailDriverName));
        assertEquals(app.getString(R.string.text_trip_number) + trip.getInt("unique_id"), text(screen, R.id.tvHistoryTripNumber));
        // Days before yesterday show the month's name and the day.
        assertEquals(new SimpleDateFormat("MMM d").format(new Date(System.currentTimeMillis() - 10 * 86400000L)),
                text(screen, R.id.tvHistoryDetailDate));
        assertEquals(String.format("%.2f %s", trip.getDouble("total_time"), app.getString(R.string.text_unit_mins)),
                text(screen, R.id.tvHistoryDetailTripTime));
        assertEquals(String.format("%.2f %s", trip.getDouble("total_distance"), AppUtils.getUnitName(app, 1)),
                text(screen, R.id.tvHistoryDetailDistance));
        // The creation time shows as hour and minutes with AM or PM.
        assertTrue(text(screen, R.id.tvHistoryTripCreateTime).matches("\\d{1,2}:\\d\\d [AP]M"));

        GoogleMap map = ((MapView) screen.findViewById(R.id.mapView)).stubGoogleMap();
        // Two markers are expected, and the route polyline must have one point per location in
        // startTripToEndTripLocations.
        assertEquals(2, map.stubMarkers().size());
        assertEquals(detail.getJSONArray("startTripToEndTripLocations").length(),
                map.stubPolylines().get(0).getPoints().size());

        // The toolbar button opens the invoice dialog, which must show the same total.
        screen.toolbarButton.performClick();
        Dialog invoice = ShadowDialog.getLatestDialog();
        assertTrue(invoice.isShowing());
        assertEquals(String.format("INR %.2f", trip.getDouble("total")),
                ((TextView) invoice.findViewById(R.id.tvTotalCost)).getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
