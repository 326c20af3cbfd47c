/*
 * Fetches the user's wallet transaction history from the server and shows it in a RecyclerView,
 * grouped under one header row per month. onCreate creates the lists, then requestHistory posts
 * the session credentials. The asynchronous reply comes back through onResponse to showHistory,
 * which parses it into walletItems. groupByDate then sorts the entries and flattens them into
 * displayItems, recording each header's index in separatorPositions so the adapter can tell header
 * rows from entries. The toolbar refresh icon repeats the request, and setListVisible switches
 * between the list and an empty-state text.
 */
package com.belnotec;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.WalletHistoryAdapter;

import app.model.WalletEntry;

import app.network.HttpRequest;

import app.util.AppLogger;

import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONObject;

public class WalletHistoryActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private WalletHistoryAdapter adapter;
    private ArrayList<WalletEntry> walletItems;
    private ArrayList<WalletEntry> filteredItems;
    private int filterType;
    private TextView emptyView;

    private ArrayList<WalletEntry> displayItems;
    private TreeSet<Integer> separatorPositions;
    private ArrayList<Date> dateList;


    /**
     * Compare dates to sort
     *
     * @param firstDate String
     * @param secondDate String
     */
    private int compareDates(String firstDate, String secondDate) {
        int compare = 0;
        // Compares second against first, so sorting with this comparator puts newer months first:
        // with first in January and second in March, March.compareTo(January) is positive and
        // first sorts after second.
        SimpleDateFormat mFormat = responseParser.monthYearFormat;
        try {
            Date date1 = mFormat.parse(secondDate);
            Date date2 = mFormat.parse(firstDate);
            compare = date1.compareTo(date2);
        } catch (ParseException e) {
            // On a parse failure the pair is treated as equal (0), so unparsable dates keep their
            // relative order in the stable sort.
            AppLogger.logException("TripHistoryActivity", e);
        }

        return compare;
    }

    private ArrayList<WalletEntry> groupByDate(ArrayList<WalletEntry> allItems) {
        // The three shared buffers are cleared first so a refresh does not pile new headers onto
        // old ones; the list returned is the displayItems field itself, not a copy.
        displayItems.clear();
        dateList.clear();
        separatorPositions.clear();

        try {
            SimpleDateFormat mFormat = responseParser.monthYearFormat;
            Calendar calendar = Calendar.getInstance();
            // Sorts the caller's list in place, newest month first; entries in the same month
            // compare as 0 and keep their incoming order.
            Collections.sort(allItems, new Comparator<WalletEntry>() {
                @Override
                public int compare(WalletEntry o1, WalletEntry o2) {
                    return compareDates(o1.getDate(), o2.getDate());
                }
            });

            // The set keeps one Date per distinct month, and because allItems is already sorted,
            // dateList comes out newest month first.
            HashSet<Date> hashSet = new HashSet<>();
            for (int i = 0; i < allItems.size(); i++) {
                AppLogger.log("TripHistoryActivity", "" + allItems.get(i).getDate());
                if (hashSet.add(responseParser.monthYearFormat.parse(allItems.get(i).getDate()))) {
                    dateList.add(mFormat.parse(allItems.get(i).getDate()));
                    AppLogger.log("dateList", "***************" + dateList.toString());
                }
            }

            for (int i = 0; i < dateList.size(); i++) {
                calendar.setTime(dateList.get(i));
                // A placeholder entry that carries only the formatted month acts as the header
                // row; with three entries in the first month and two in the second, headers land
                // at indices 0 and 4.
                WalletEntry date = new WalletEntry();
                date.setCreatedDate(mFormat.format(dateList.get(i)));
                displayItems.add(date);
                separatorPositions.add(displayItems.size() - 1);
                AppLogger.log("separatorSet", "********size*********" + separatorPositions.size());
                ArrayList<WalletEntry> sub = new ArrayList<>();

                // Separate the items of that day
                for (int j = 0; j < allItems.size(); j++) {
                    Calendar calendar_current = Calendar.getInstance();
                    // Both sides are parsed with the month-year format, so every entry from the
                    // same month matches the header regardless of its day.
                    calendar_current.setTime(mFormat.parse(allItems.get(j).getDate()));
                    if (calendar_current.getTime().compareTo(calendar.getTime()) == 0)
                        sub.add(allItems.get(j));
                }
                // The stable sort left same-month entries in their incoming order, so reversing
                // flips that order inside each month.
                Collections.reverse(sub);
                displayItems.addAll(sub);
                sub.clear();
            }

            return displayItems;
        } catch (ParseException e) {
            AppLogger.logException("TripHistoryActivity", e);
        }
        // If any date fails to parse, null is returned and displayItems may be partly filled.
        return null;
    }


    private void requestHistory() {
        JSONObject jsonObject;
        jsonObject = new JSONObject();
        try {
            // Sends the stored user id and session token with a fixed type value; request code 79
            // is what onResponse matches to route the reply here.
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("type", "10");
            new HttpRequest(WalletHistoryActivity.this, "https://api.example/get_wallet_history", jsonObject, 79, WalletHistoryActivity.this, "POST");
            // The progress dialog is removed in showHistory or, for an empty reply, in onResponse.
            AppUtils.showProgressDialog(WalletHistoryActivity.this, null, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHistory(String response) {
        // Both lists are cleared first so a refresh replaces rather than appends entries.
        walletItems.clear();
        filteredItems.clear();
        if (responseParser.parseWalletHistory(response, walletItems)) {
            // filterType picks which list is grouped and shown; the int default 0 selects the full
            // walletItems list.
            if (filterType == 0) {
                adapter = new WalletHistoryAdapter(WalletHistoryActivity.this, groupByDate(walletItems), separatorPositions, filterType);
                setListVisible(walletItems.size() > 0);
            } else {
                adapter = new WalletHistoryAdapter(WalletHistoryActivity.this, groupByDate(filteredItems), separatorPositions, filterType);
                setListVisible(filteredItems.size() > 0);
            }

            recyclerView.setAdapter(adapter);
        } else {
            setListVisible(false);
        }
        AppUtils.removeProgressDialog();
    }

    @Override
    public void onClick(View v) {

    }

    private void setListVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide-out animation when leaving the screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_history_activty);
        initToolbar();
        setTitle(getResources().getString(R.string.text_wallet_transaction_history));
        emptyView = (TextView) findViewById(R.id.tvNoItemHistory);

        recyclerView = findViewById(R.id.rvWalletHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        setToolbarIcon(new BitmapDrawable(getResources(), AppUtils.loadBitmap(this, R.drawable.refresh)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHistory();
            }
        });
        // The lists and sets are created before requestHistory because the response path clears
        // and fills them.
        walletItems = new ArrayList<>();
        displayItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        separatorPositions = new TreeSet<>();
        dateList = new ArrayList<>();
        requestHistory();
    }

    @Override
    public void onLocationStateChanged(boolean locationTurnedOn) {
        if (locationTurnedOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int requestCode) {
        super.onResponse(response, requestCode);
        // An empty reply only closes the progress dialog and leaves the list as it was.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        switch (requestCode) {
            case 79:
                AppLogger.log("USER_HISTORY", response);
                showHistory(response);
                break;
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
if(isConnected)
   dismissInternetDialog();
else
    showInternetDialog();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }
}
