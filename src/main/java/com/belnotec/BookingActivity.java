/*
 * Lists the rider's scheduled trips and lets each be cancelled or re-assigned. Every action posts
 * a JSON request tagged with a request code (20 fetch, 15 cancel, 85 re-assign) and shows a
 * blocking progress dialog. onResponse removes the dialog, and the code picks the branch that
 * handles the reply. After a successful cancel or re-assign the list is fetched again from the
 * server.
 */
package com.belnotec;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BookingTripAdapter;
import app.model.RideRequest;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer's bookings: the rider's scheduled trips, each of which can be cancelled, and one
 * offered to a driver can be given to another.
 */
public class BookingActivity extends BaseActivity {
    /**
     * Shared with the adapter by reference. It is refilled in place rather than replaced, so the
     * adapter keeps seeing the current rows.
     */
    private ArrayList<RideRequest> bookings;
    private BookingTripAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        initToolbar();
        setTitle(getResources().getString(R.string.text_my_bookings));
        bookings = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.rcvBooking);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookingTripAdapter(bookings) {
            @Override
            public void onCancelClick(int position) {
                // The row's getPaymentId() value is what goes out as trip_id.
                cancelBooking(bookings.get(position).getPaymentId());
            }

            @Override
            public void onReAssignClick(int position) {
                reassignBooking(bookings.get(position).getPaymentId());
            }
        };
        recyclerView.setAdapter(adapter);
        // The first fetch runs as soon as the screen is built.
        requestBookings();
    }

    private void requestBookings() {
        JSONObject params = new JSONObject();
        try {
            // The user id and session token identify the caller in every request from this screen.
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            AppUtils.showProgressDialog(this, "", false, null);
            // The reply comes back through onResponse with code 20.
            new HttpRequest(this, "https://api.example/get_scheduled_trips", params, 20, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("BookingActivity", e);
        }
    }

    private void cancelBooking(String tripId) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", tripId);
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            // Every cancel from this screen is sent with an empty reason.
            params.accumulate("cancel_reason", "");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
            new HttpRequest(this, "https://api.example/canceltrip", params, 15, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("BookingActivity", e);
        }
    }

    /**
     * Sends the booking to another driver: user_assign_provider without a provider.
     */
    private void reassignBooking(String tripId) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
            params.accumulate("trip_id", tripId);
            AppUtils.showProgressDialog(this, "", false, null);
            new HttpRequest(this, "https://api.example/user_assign_provider", params, 85, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("BookingActivity", e);
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Removed before anything else, so an empty reply doesn't leave the dialog on screen.
        AppUtils.removeProgressDialog();
        // An empty reply is dropped silently and the list stays as it was.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        switch (requestCode) {
            case 20:
                AppLogger.log("GET_SCHEDULED_TRIPS", response);
                // Cleared first, so the parsed rows replace the old list instead of being appended
                // to it.
                bookings.clear();
                responseParser.parseScheduledTrips(response, bookings);
                adapter.notifyDataSetChanged();
                break;
            case 15:
            case 85:
                AppLogger.log(requestCode == 15 ? "CANCEL_TRIP" : "USER_ASSIGN_PROVIDER", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On success the reply's message is shown and the list is fetched again, which
                    // shows the progress dialog once more. Otherwise error_code goes to the error
                    // toast. A reply missing these fields ends in the JSONException log.
                    if (jsonObject.getBoolean("success")) {
                        AppUtils.showToast(jsonObject.getString("message"), this);
                        requestBookings();
                    } else {
                        AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                    }
                } catch (JSONException e) {
                    AppLogger.logException("BookingActivity", e);
                }
                break;
            default:
                // Request codes this screen doesn't handle go to BaseActivity.
                super.onResponse(response, requestCode);
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean isOn) {
        // The GPS dialog is shown while location is off and dismissed when it comes back on.
        if (isOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, so this screen leaves with the slide-out-right animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
