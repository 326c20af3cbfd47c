/*
 * Lists the user's past trips grouped by day and lets them narrow the list to a date range.
 * onCreate wires the views and date pickers, then requests the history with tag 18.
 * onHistoryLoaded parses the reply into trips, and groupTripsByDate turns any trip list into a
 * flat list of day header rows, each followed by that day's trips, recording the header positions
 * in groupIndexes for the adapter. Search filters trips by the two picked dates before grouping,
 * and the refresh icon clears the range and shows everything again.
 */
package com.belnotec;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TripHistoryAdapter2;

import app.model.RideRequest;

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
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryActivity extends BaseActivity {
	private RecyclerView tripRecycler;
	/**
	 * All parsed trips. Search and refresh rebuild the view from this list without refetching.
	 */
	private ArrayList<RideRequest> trips;
	/**
	 * Output of groupTripsByDate, cleared and refilled on every call, so an adapter built earlier
	 * holds the same list object that a later call rewrites.
	 */
	private ArrayList<RideRequest> groupedTrips;
	private ArrayList<Date> uniqueDates;
	/**
	 * Positions of header rows inside groupedTrips, kept sorted and passed to the adapter together
	 * with that list.
	 */
	private TreeSet<Integer> groupIndexes;
	private TripHistoryAdapter2 tripAdapter;
	private DatePickerDialog.OnDateSetListener fromDateListener;
	private DatePickerDialog.OnDateSetListener toDateListener;
	private MyTitleFontTextView emptyText;
	private ImageView searchIcon;
	private MyFontTextView fromDateText, toDateText;
	private RelativeLayout fromDateLayout, toDateLayout;

	/**
	 * Today's date taken in onCreate; both pickers open on it.
	 */
	private int year, month, dayOfMonth;
	private String selectedDate;
	private Calendar calendar;
	/**
	 * Millis at the start of the picked from or to day, used as the other picker's bound only
	 * while the matching selected flag is true.
	 */
	private long fromDateMillis;
	private long toDateMillis;
	private boolean fromDateSelected;
	private boolean toDateSelected;

	/**
	 * Searching needs both date labels changed from the placeholder. Otherwise the toast asks for
	 * valid dates, the from date or the to date, depending on which labels still show the
	 * placeholder.
	 */
	private void onSearch() {
		if (!TextUtils.equals(fromDateText.getText().toString(), getResources()
				.getString(R.string.text_select_date))
				&& !TextUtils.equals(toDateText.getText().toString(),
						getResources().getString(R.string.text_select_date))) {

			// The filtered list is grouped and shown through a fresh adapter, while trips itself
			// stays unchanged.
			tripAdapter = new TripHistoryAdapter2(
					this,
					groupTripsByDate(filterByRange(trips, fromDateText.getText()
							.toString(), toDateText.getText().toString())),
					groupIndexes);
			tripRecycler.setAdapter(tripAdapter);

		} else {
			String msg = TextUtils.equals(fromDateText.getText().toString(),
					getResources().getString(R.string.text_select_date))
					&& TextUtils.equals(toDateText.getText().toString(),
							getResources().getString(R.string.text_select_date)) ? getResources()
					.getString(R.string.msg_plz_select_valid_date)
					: TextUtils.equals(fromDateText.getText().toString(),
							getResources()
									.getString(R.string.text_select_date)) ? getResources()
							.getString(R.string.msg_plz_select_from_date)
							: getResources().getString(
									R.string.msg_plz_select_to_date);
			AppUtils.showToast(msg, this);
		}
	}

	@Override
	public void onNavigationClick() {
		onBackPressed();
	}

	@Override
	public void onLocationStateChanged(boolean isEnable) {
		if (isEnable) {
			dismissGpsDialog();
		} else {
			showGpsDialog();
		}
	}

	@Override
	public void onAdminApproved() {
		super.onAdminApproved();
	}

	@Override
	public void onResponse(String response, int tag) {
		// On an empty reply the progress dialog is removed here, because onHistoryLoaded, which
		// normally removes it, is skipped.
		if (TextUtils.isEmpty(response)) {
			AppUtils.removeProgressDialog();
			return;
		}
		switch (tag) {
		case 18:
			AppLogger.log("USER_HISTORY",
					response);
			onHistoryLoaded(response);
			break;
		default:
			break;
		}
	}

	/**
	 * Orders newest first by comparing the second date with the first, so a later s1 gives a
	 * negative result. An unparsable string is logged and counts as equal.
	 */
	private int compareDateStrings(String s1, String s2) {

		try {
			SimpleDateFormat sdf = responseParser.dateTimeFormat;
			Date d1 = null;
			Date d2 = null;
			d2 = sdf.parse(s2);
			d1 = sdf.parse(s1);
			return d2.compareTo(d1);

		} catch (ParseException pe) {
			AppLogger.logException(TripHistoryActivity.class.getSimpleName(),
					pe);
		}

		return 0;
	}

	@Override
	public void onConnectivityChanged(boolean isOnline) {
		if (isOnline) {
			dismissInternetDialog();
		} else {
			showInternetDialog();
		}
	}

	/**
	 * Keeps trips whose day, parsed from getDestinationAddress with the day-only format, lies
	 * between from and to inclusive. A parse failure ends the loop and returns the matches found
	 * so far.
	 */
	private ArrayList<RideRequest> filterByRange(ArrayList<RideRequest> list,
			String fromDate, String toDate) {
		ArrayList<RideRequest> ResultList = new ArrayList<RideRequest>();
		try {
			SimpleDateFormat formatter = responseParser.dateFormat;
			Date fromD = formatter.parse(fromDate);
			Date toD = formatter.parse(toDate);
			for (int i = 0; i < list.size(); i++) {
				Date dt = formatter.parse(list.get(i).getDestinationAddress());
				if (dt.compareTo(fromD) >= 0 && dt.compareTo(toD) <= 0) {
					AppLogger.log("date",
							"ok");
					ResultList.add(list.get(i));

				}
			}

		} catch (ParseException e) {
			AppLogger.logException(TripHistoryActivity.class.getSimpleName(),
					e);
		}
		return ResultList;
	}

	/**
	 * Sorts items in place newest first, collects each distinct day in that order, then appends a
	 * header row holding the formatted day, followed by every trip on that day. For two trips on
	 * day A and one on an earlier day B, the result is header A, the two A trips, header B, then
	 * the B trip, with groupIndexes holding 0 and 3.
	 */
	private ArrayList<RideRequest> groupTripsByDate(ArrayList<RideRequest> items) {
		RideRequest rt;
		groupedTrips.clear();
		uniqueDates.clear();
		groupIndexes.clear();
		try {
			SimpleDateFormat formatter = responseParser.dateFormat;
			Calendar cal = Calendar.getInstance();
			Collections.sort(items, new Comparator<RideRequest>() {
				public int compare(RideRequest record1, RideRequest record2) {
					return compareDateStrings(record1.getDestinationAddress(),
							record2.getDestinationAddress());
				}
			});
			// Parsing with the day-only format makes trips at different times on one day equal.
			// The set rejects the repeats, while uniqueDates keeps the sorted order.
			Set<Date> date = new HashSet<Date>();
			for (int i = 0; i < items.size(); i++) {
				AppLogger.log(
						TripHistoryActivity.class.getSimpleName(),
						"" + items.get(i).getDestinationAddress());
				if (date.add(formatter.parse(items.get(i).getDestinationAddress()))) {
					uniqueDates.add(formatter.parse(items.get(i).getDestinationAddress()));
				}
			}

			for (int j = 0; j < uniqueDates.size(); j++) {
				cal.setTime(uniqueDates.get(j));

				// header row for the day, its position is kept in groupIndexes
				rt = new RideRequest();
				rt.setDestinationAddress(formatter.format(uniqueDates.get(j)));
				groupedTrips.add(rt);

				groupIndexes.add(groupedTrips.size() - 1);

				// Every item is rescanned for each day, so the cost grows with days times trips.
				for (int l = 0; l < items.size(); l++) {
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(formatter.parse(items.get(l).getDestinationAddress()));
					if (cal.getTime().compareTo(cal2.getTime()) == 0) {

						groupedTrips.add(items.get(l));
					}
				}
			}

		} catch (ParseException e) {
			AppLogger.logException(TripHistoryActivity.class.getSimpleName(),
					e);
		}
		return groupedTrips;
	}

	/**
	 * The progress dialog is removed in onHistoryLoaded, or in onResponse on an empty reply.
	 */
	private void loadTripHistory() {
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate("user_id", prefs.getUserId());
			obj.accumulate("token", prefs.getSessionToken());
			new HttpRequest(this, "https://app.example/userhistory", obj, 18,
					this, "POST");
			AppUtils.showProgressDialog(this, getResources().getString(
					R.string.msg_waiting_for_history), false, null);
		} catch (JSONException e) {
			AppLogger.logException(TripHistoryActivity.class.getSimpleName(),
					e);
		}
	}

	/**
	 * trips is emptied before parsing so a reload cannot duplicate entries. If parsing fails, the
	 * old adapter stays but the empty text replaces the list.
	 */
	private void onHistoryLoaded(String response) {
		trips.clear();
		boolean hasTrips = false;
		if (responseParser.parseTrips(response, trips)) {
			tripAdapter = new TripHistoryAdapter2(this,
					groupTripsByDate(trips), groupIndexes);
			tripRecycler.setAdapter(tripAdapter);
			hasTrips = trips.size() > 0;
		}

		setEmptyVisibility(hasTrips);
		AppUtils.removeProgressDialog();
	}

	/**
	 * The from date cannot be later than the chosen to date, or later than today when no to date
	 * is chosen.
	 */
	private void showFromDatePicker() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				fromDateListener, year, month, dayOfMonth);
		if (toDateSelected)
			datePickerDialog.getDatePicker().setMaxDate(
					toDateMillis);
		else
			datePickerDialog.getDatePicker().setMaxDate(
					Calendar.getInstance().getTimeInMillis());
		datePickerDialog.show();
	}

	/**
	 * The to date is capped at today and, once a from date is chosen, cannot be earlier than it.
	 */
	private void showToDatePicker() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				toDateListener, year, month, dayOfMonth);
		if (fromDateSelected) {
			datePickerDialog.getDatePicker().setMaxDate(
					System.currentTimeMillis());
			datePickerDialog.getDatePicker().setMinDate(fromDateMillis);
		} else
			datePickerDialog.getDatePicker().setMaxDate(
					System.currentTimeMillis());
		datePickerDialog.show();
	}

	private void setEmptyVisibility(boolean visible) {
		if (visible) {
			emptyText.setVisibility(View.GONE);
			tripRecycler.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
			tripRecycler.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdminNotApproved() {
		super.onAdminNotApproved();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rlFromDate:
			showFromDatePicker();
			break;

		case R.id.rlToDate:
			showToDatePicker();
			break;

		case R.id.ivSearchHistory:
			onSearch();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_history);
		initToolbar();
		setTitle(getResources().getString(R.string.text_trip_history));
		Drawable icon = new BitmapDrawable(getResources(), AppUtils.loadBitmap(
				this, R.drawable.refresh));
		// Refresh clears the range and shows all loaded trips again without a new request. The
		// stored millis remain but are ignored while the flags are false.
		setToolbarIcon(icon, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				fromDateText.setText(getResources().getString(
						R.string.text_select_date));
				toDateText.setText(getResources().getString(
						R.string.text_select_date));
				fromDateSelected = false;
				toDateSelected = false;

				tripAdapter = new TripHistoryAdapter2(TripHistoryActivity.this,
						groupTripsByDate(trips),
						groupIndexes);
				tripRecycler.setAdapter(tripAdapter);

			}
		});
		new ActivityTracker(this);
		emptyText = (MyTitleFontTextView) findViewById(R.id.tvNoItemHistory);

		searchIcon = (ImageView) findViewById(R.id.ivSearchHistory);
		searchIcon.setOnClickListener(this);
		fromDateText = (MyFontTextView) findViewById(R.id.tvFromDate);
		toDateText = (MyFontTextView) findViewById(R.id.tvToDate);
		fromDateLayout = (RelativeLayout) findViewById(R.id.rlFromDate);
		toDateLayout = (RelativeLayout) findViewById(R.id.rlToDate);
		fromDateLayout.setOnClickListener(this);
		toDateLayout.setOnClickListener(this);
		tripRecycler = (RecyclerView) findViewById(R.id.history_recycler_view);
		tripRecycler.setLayoutManager(new LinearLayoutManager(this));
		trips = new ArrayList<RideRequest>();
		groupedTrips = new ArrayList<RideRequest>();
		groupIndexes = new TreeSet<Integer>();
		uniqueDates = new ArrayList<Date>();
		calendar = Calendar.getInstance();
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);

		fromDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The label is built without zero padding, shifting the month up from the picker's
				// zero-based index, and filterByRange later parses this text.
				selectedDate = year + "-" + (monthOfYear + 1) + "-"
						+ dayOfMonth;
				fromDateText.setText(selectedDate);
				// clear() zeroes the time fields, so the millis mark the start of the picked day
				// rather than carrying the current time of day.
				calendar.clear();
				calendar.set(year, monthOfYear, dayOfMonth);
				fromDateMillis = calendar.getTimeInMillis();
				fromDateSelected = true;
			}
		};

		toDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				selectedDate = year + "-" + (monthOfYear + 1) + "-"
						+ dayOfMonth;
				toDateText.setText(selectedDate);
				calendar.clear();
				calendar.set(year, monthOfYear, dayOfMonth);
				toDateMillis = calendar.getTimeInMillis();
				toDateSelected = true;
			}
		};
		// Requested last, after the lists that onHistoryLoaded fills have been created.
		loadTripHistory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAdminApprovedListener(this);
		setConnectivityListener(this);
	}
}
