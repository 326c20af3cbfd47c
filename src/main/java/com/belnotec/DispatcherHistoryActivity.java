/*
 * Shows the dispatcher's trip request history as a list grouped by day, with an optional from/to
 * date filter. onCreate registers a local broadcast receiver, wires the toolbar refresh, date rows
 * and search button, then posts a history request with code 56. onResponse sends that reply to
 * handleRequestList, which parses it into trips and gives groupByDate's output plus
 * headerPositions to a new TripHistoryAdapter. groupByDate refills the same groupedItems,
 * uniqueDates and headerPositions objects on every call, and the refresh icon and search button
 * regroup the loaded trips without a new request. A provider cancel broadcast, or result code 105
 * with RESULT_OK, fetches the list again.
 */
package com.belnotec;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TripHistoryAdapter;

import app.model.TripData2;

import app.network.HttpRequest;

import app.util.ActivityTracker;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyTitleFontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatcherHistoryActivity extends BaseActivity
{
    /**
     * Full list parsed from the last reply; groupByDate sorts it in place, newest first, and
     * refresh and search both derive their lists from it.
     */
    private ArrayList<TripData2> trips;
    /**
     * Headers and trips interleaved by groupByDate; the same object is returned and handed to each
     * new adapter.
     */
    private ArrayList<TripData2> groupedItems;

    private RecyclerView historyRecyclerView;
    private MyTitleFontTextView emptyView;
    private TripHistoryAdapter adapter;

    private ImageView searchButton;

    private RelativeLayout fromDateLayout;
    private RelativeLayout toDateLayout;

    private MyFontTextView fromDateText, toDateText;

    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;

    /**
     * Shared by both date listeners, which clear it before setting a date so the stored millis
     * fall at local midnight.
     */
    private Calendar calendar;

    /**
     * Today's date, captured once in onCreate and used as the initial selection of both pickers;
     * the listeners' parameters shadow these names, so picking a date never changes them.
     */
    private int year, month, dayOfMonth;

    /**
     * Built as year, month plus one and day joined by hyphens, without zero padding, and shown in
     * the matching date text.
     */
    private String selectedDate;

    /**
     * Indices in groupedItems that hold header items; the TreeSet keeps them in ascending order.
     */
    private TreeSet<Integer> headerPositions;
    /**
     * Distinct trip days in first-seen order, which after sorting is newest first.
     */
    private ArrayList<Date> uniqueDates;

    /**
     * Set by the date listeners and reset by the refresh icon; they only bound the pickers, while
     * searchByDate checks the displayed texts instead.
     */
    private boolean fromDateSet, toDateSet;

    /**
     * Local midnight of the chosen from date, used as the minimum date of the to picker.
     */
    private long fromDateMillis;

    /**
     * Local midnight of the chosen to date, used as the maximum date of the from picker.
     */
    private long toDateMillis;

    private LocalBroadcastManager localBroadcastManager;
    private DispatcherHistoryActivity.TripCancelReceiver tripCancelReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatcher_history);
        // The receiver is registered in onCreate and removed in onDestroy, so cancel broadcasts
        // trigger a refetch for the whole life of the activity.
        registerTripCancelReceiver();
        initToolbar();
        setTitle(getResources().getString(R.string.text_dispatcher_request));

        BitmapDrawable refreshIcon = new BitmapDrawable(getResources(), AppUtils.loadBitmap(this, R.drawable.refresh));
        setToolbarIcon(refreshIcon, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Restoring the placeholder text makes searchByDate treat both dates as unchosen
                // again.
                fromDateText.setText(getResources().getString(R.string.text_select_date));
                toDateText.setText(getResources().getString(R.string.text_select_date));
                fromDateSet = false;
                toDateSet = false;
                // Regroups the full loaded list without a new request.
                adapter = new TripHistoryAdapter(DispatcherHistoryActivity.this, groupByDate
                        (trips), headerPositions);
                historyRecyclerView.setAdapter(adapter);
            }
        });

        new ActivityTracker(this);
        emptyView = (MyTitleFontTextView) findViewById(R.id.tvNoItemHistory);
        searchButton = (ImageView) findViewById(R.id.ivSearchHistory);
        // The activity itself handles clicks; onClick dispatches on the view id.
        searchButton.setOnClickListener(this);

        fromDateText = (MyFontTextView) findViewById(R.id.tvFromDate);
        toDateText = (MyFontTextView) findViewById(R.id.tvToDate);

        fromDateLayout = (RelativeLayout) findViewById(R.id.rlFromDate);
        toDateLayout = (RelativeLayout) findViewById(R.id.rlToDate);

        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);

        historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(linearLayoutManager);

        trips = new ArrayList<>();
        groupedItems = new ArrayList<>();
        headerPositions = new TreeSet<>();
        uniqueDates = new ArrayList<>();

        calendar = Calendar.getInstance();
        // Read once, so reopening a picker after a choice starts on today, not on the last pick.
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(calendar.MONTH);
        year = calendar.get(calendar.YEAR);


        fromDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // DatePicker months are zero-based, hence the plus one for display.
                selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                fromDateText.setText(selectedDate);
                // Clearing zeroes the time-of-day fields; without it the stored millis would carry
                // the current clock time and shift the picker bounds.
                calendar.clear();
                calendar.set(year, monthOfYear, dayOfMonth);
                fromDateMillis = calendar.getTimeInMillis();
                fromDateSet = true;
            }
        };

        toDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                selectedDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                toDateText.setText(selectedDate);
                calendar.clear();
                calendar.set(year, monthOfYear, dayOfMonth);
                toDateMillis = calendar.getTimeInMillis();
                toDateSet = true;
            }
        };

        // The first load happens here; the list stays empty until the reply for code 56 arrives.
        requestDispatcherHistory();

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rlFromDate:
                DatePickerDialog fromDatePicker = new DatePickerDialog(this, fromDateListener, year, month, dayOfMonth);
                // The chosen to date caps the from picker; without one, the current time does.
                if (toDateSet)
                    fromDatePicker.getDatePicker().setMaxDate(toDateMillis);
                else
                    fromDatePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                fromDatePicker.show();
                break;

            case R.id.rlToDate:
                DatePickerDialog toDatePicker = new DatePickerDialog(this, toDateListener, year, month, dayOfMonth);
                // With a from date chosen, the to picker runs from that date to now; otherwise it
                // is capped only by now.
                if (fromDateSet)
                {
                    toDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    toDatePicker.getDatePicker().setMinDate(fromDateMillis);
                } else
                    toDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());

                toDatePicker.show();
                break;

            case R.id.ivSearchHistory:
                searchByDate();
                break;
        }
    }

    @Override
    public void onNavigationClick()
    {
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean isEnabled)
    {
        if (isEnabled)
            dismissGpsDialog();
        else
            showGpsDialog();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected)
    {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    public void onResponse(String response, int requestCode)
    {
        // An empty reply only dismisses the progress dialog, leaving the current list and views as
        // they are.
        if (TextUtils.isEmpty(response))
        {
            AppUtils.removeProgressDialog();
            return;
        }
        // 56 matches the code passed to HttpRequest in requestDispatcherHistory.
        if (requestCode == 56)
        {
            AppLogger.log("GET_REQUEST_LIST", response);
            handleRequestList(response);
        }
        else
        {
            // The logout reply (8) is BaseActivity's.
            super.onResponse(response, requestCode);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after the base back handling so the slide animation applies to the closing
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onAdminNotApproved()
    {
        super.onAdminNotApproved();
    }

    @Override
    public void onAdminApproved()
    {
        super.onAdminApproved();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Refetches only when the screen launched with 105 reports success.
        if (requestCode == 105)
        {
            if (resultCode == RESULT_OK)
                requestDispatcherHistory();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-registers for admin and connectivity callbacks on each resume.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    private void handleRequestList(String response)
    {
        // Emptied before parsing so entries from an earlier reply do not linger.
        trips.clear();
        boolean hasItems = false;
        // If parsing fails, hasItems stays false and the empty view shows, with the previous
        // adapter hidden behind it.
        if (responseParser.parseTripHistory(response, trips))
        {

            adapter = new TripHistoryAdapter(this, groupByDate(trips), headerPositions);
            historyRecyclerView.setAdapter(adapter);

            hasItems = trips.size() > 0 ? true : false;
        }

        updateEmptyView(hasItems);
        AppUtils.removeProgressDialog();
    }

    /**
     * Parses both strings with the parser's date-time format and returns d2 against d1, so a sort
     * with it puts later times first; for example, an earlier date1 gives a positive result and
     * sorts after date2. An unparsable pair compares as 0 and keeps its relative order.
     */
    private int compareDateStrings(String date1, String date2)
    {
        int result = 0;
        try
        {
            SimpleDateFormat dateFormat = responseParser.dateTimeFormat;
            Date d1 = dateFormat.parse(date1);
            Date d2 = dateFormat.parse(date2);
            result = d2.compareTo(d1);
        } catch (ParseException e)
        {
            AppLogger.logException("TripHistoryActivity", e);
        }
        return result;

    }

    private void updateEmptyView(boolean hasItems)
    {
        if (hasItems)
        {
            emptyView.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.VISIBLE);
        } else
        {
            emptyView.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
        }
    }

    private void requestDispatcherHistory()
    {
        // The body carries the user id and session token; the progress dialog shown here is
        // removed in onResponse or handleRequestList.
        JSONObject REQ_HISTORY = new JSONObject();
        try
        {
            REQ_HISTORY.accumulate("user_id", prefs.getUserId());
            REQ_HISTORY.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://dispatch-service.example/get_dispatcher_request_list", REQ_HISTORY, 56, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_history), false, null);
        } catch (JSONException e)
        {
            AppLogger.logException("TripHistoryActivity", e);
        }

    }

    private void searchByDate()
    {
        String from, to;
        // A date counts as chosen only when its text differs from the placeholder; with one or
        // both missing, a toast names what is missing and the list is left unchanged.
        if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date)) || TextUtils.equals(toDateText.getText().toString(), getResources().getString(R.string.text_select_date)))
        {
            String msg="";
            if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date)) && (TextUtils.equals(toDateText.getText().toString(), getResources().getString(R.string.text_select_date))))
                msg=getResources().getString(R.string.msg_plz_select_valid_date);

            else  if (TextUtils.equals(fromDateText.getText().toString(), getResources().getString(R.string.text_select_date)))
                msg=getResources().getString(R.string.msg_plz_select_from_date);
            else
                msg=getResources().getString(R.string.msg_plz_select_to_date);

            AppUtils.showToast(msg, this);
        } else
        {
            from = fromDateText.getText().toString();
            to = toDateText.getText().toString();
            // Filters the full trips list, not the currently shown one, so consecutive searches do
            // not narrow each other.
            adapter = new TripHistoryAdapter(this, groupByDate(filterByDateRange(trips, from, to)), headerPositions);
            historyRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Keeps trips whose day, parsed from getExtraFirst, falls between the two dates with both ends
     * inclusive; a start after the end yields an empty list. A parse failure stops the loop and
     * returns only the trips matched so far.
     */
    private ArrayList<TripData2> filterByDateRange(ArrayList<TripData2> trips, String startDate, String endDate)
    {

        ArrayList<TripData2> filteredRange = new ArrayList<>();
        try
        {
            SimpleDateFormat format = responseParser.dateFormat;
            Date start = format.parse(startDate);
            Date end = format.parse(endDate);
            Date tripDate;

            for (int i = 0; i < trips.size(); i++)
            {
                tripDate = format.parse(trips.get(i).getExtraFirst());

                if (tripDate.compareTo(start) >= 0 && tripDate.compareTo(end) <= 0)
                {
                    AppLogger.log("date", "ok");
                    filteredRange.add(trips.get(i));
                }
            }

        } catch (ParseException e)
        {
            AppLogger.logException("TripHistoryActivity", e);
        }
        return filteredRange;
    }

    // Sorts the trips and inserts a header item before each group of trips sharing a date.
    private ArrayList<TripData2> groupByDate(ArrayList<TripData2> trips)
    {
        // Clears the shared state first, so each call fully replaces the previous grouping.
        groupedItems.clear();
        uniqueDates.clear();
        headerPositions.clear();

        try
        {
            final SimpleDateFormat format = responseParser.dateFormat;
            Calendar cal = null;
            cal = Calendar.getInstance();
            // Sorts the caller's list in place by full date-time, newest first, so trips within
            // each day also come out newest first.
            Collections.sort(trips, new Comparator<TripData2>()
            {
                @Override
                public int compare(TripData2 lhs, TripData2 rhs)
                {
                    return compareDateStrings( lhs.getExtraFirst(),rhs.getExtraFirst());
                }
            });
            // The set drops repeated days, while uniqueDates keeps the first-seen order of the
            // sorted trips.
            HashSet<Date> set = new HashSet<>();

            for (int i = 0; i < trips.size(); i++)
            {
                AppLogger.log("TripHistoryActivity", "" + trips.get(i).getExtraFirst());
                if (set.add(format.parse(trips.get(i).getExtraFirst())))
                {
                    uniqueDates.add(format.parse(trips.get(i).getExtraFirst()));
                }
            }

            // For each day, a bare TripData2 carrying only the formatted day becomes the header,
            // its index is recorded, and then all trips of that day are appended. Example: sorted
            // trips on days A, A, B give [header A, trip 1, trip 2, header B, trip 3] with
            // headerPositions {0, 3}.
            for (int i = 0; i < uniqueDates.size(); i++)
            {
                cal.setTime(uniqueDates.get(i));
                TripData2 header = new TripData2();
                header.setExtraFirst(format.format(uniqueDates.get(i)));
                groupedItems.add(header);

                headerPositions.add(groupedItems.size() - 1);

                // Scans every trip for every day, so the work grows with days times trips.
                for (int k = 0; k < trips.size(); k++)
                {
                    Calendar tripCal = Calendar.getInstance();
                    tripCal.setTime(format.parse(trips.get(k).getExtraFirst()));

                    // Matches because both sides were parsed with the same day-only format, so
                    // trips of one day give equal Date values.
                    if (cal.getTime().compareTo(tripCal.getTime()) == 0)
                    {
                        groupedItems.add(trips.get(k));
                    }
                }

            }
        } catch (ParseException e)
        {
            // On a parse failure the grouping built so far is returned, possibly with a header
            // whose trips are missing.
            AppLogger.logException("TripHistoryActivity", e);
        }
        return groupedItems;
    }

    private void registerTripCancelReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is filtered, and onReceive refetches the history when it arrives.
        intentFilter.addAction("oohaa.client.TRIP_CANCEL_BY_PROVIDER");
        tripCancelReceiver = new DispatcherHistoryActivity.TripCancelReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(tripCancelReceiver, intentFilter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so the manager does not keep a reference to the
        // destroyed activity.
        localBroadcastManager.unregisterReceiver(tripCancelReceiver);
    }

    public class TripCancelReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action string; any other action is ignored.
            String action=intent.getAction();
            switch (action){
                case "oohaa.client.TRIP_CANCEL_BY_PROVIDER":
                    requestDispatcherHistory();
                    break;
            }
        }
    }
}
