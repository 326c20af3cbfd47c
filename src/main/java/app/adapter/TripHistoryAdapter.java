/*
 * Trip history list that mixes date-header rows and trip rows in one list of TripData2.
 * dateHeaderPositions marks which indexes render as headers, and each header reads the date string
 * from the trip at that same index. Header dates are compared with today and yesterday, formatted
 * with the ResponseParser singleton's shared dateFormat, and otherwise shown as a formatted day
 * plus month and year. Tapping a trip row either shows a toast for a finished trip or opens
 * DispatcherStatusActivity for result.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.DispatcherStatusActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import app.model.TripData2;
import app.network.ResponseParser;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class TripHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<TripData2> trips;
    /**
     * Header indexes share the same index space as trips, because getItemCount is trips.size().
     * Every header position therefore needs an entry in trips holding the date string.
     */
    private TreeSet<Integer> dateHeaderPositions;
    private ResponseParser session;
    /**
     * The same format both renders today and yesterday and parses stored header dates, so the
     * stored strings must use its pattern.
     */
    private SimpleDateFormat dateFormat;

    public TripHistoryAdapter(Activity activity, ArrayList<TripData2> trips, TreeSet<Integer> dateHeaderPositions) {
        this.activity = activity;
        this.trips = trips;
        this.dateHeaderPositions = dateHeaderPositions;
        session = ResponseParser.getInstance();
        session.init(activity);
        // init must run before the formats are read from the singleton.
        dateFormat = session.dateFormat;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions in the set render as type 1 (date header); all others render as type 0 (trip).
        if (dateHeaderPositions.contains(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_history, parent, false);
            return new TripViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_date, parent, false);
            return new DateHeaderViewHolder(view);
        }
        // This is unreachable in practice, because getItemViewType only returns 0 or 1.
        return null;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TripViewHolder) {
            TripViewHolder tripHolder = (TripViewHolder) holder;
            TripData2 trip = trips.get(position);
            tripHolder.driverNameView.setText(trip.getProviderFirstName() + " " + trip.getProviderLastName());
            // A price string of "NaN" is shown as zero: currency "EUR" with "NaN" displays "EUR
            // 0.0", and with "12.5" displays "EUR 12.5".
            if (!TextUtils.equals(trip.getFixedPrice(), "NaN")) {
                tripHolder.costView.setText(trip.getCurrency() + " " + trip.getFixedPrice());
            } else {
                tripHolder.costView.setText(trip.getCurrency() + " " + 0.0);
            }

            tripHolder.timeView.setText(trip.getExtraSecond());
            AppLogger.log("Cancelled", trips.get(position).getIsTripCancelledByUser() + "");
            AppLogger.log("fix", "" + TextUtils.equals(trip.getFixedPrice(), "NaN") + trip.getFixedPrice());
            // A value of 1 means the user cancelled the trip. Otherwise the text is cleared so a
            // recycled row loses the previous trip's note.
            if (trips.get(position).getIsTripCancelledByUser() == 1) {
                tripHolder.canceledByView.setText(activity.getResources().getString(R.string.text_you_canceled_a_trip));
            } else {
                tripHolder.canceledByView.setText("");
            }
            // Always loads the fixed ellipse drawable into the photo view, not a per-trip image.
            ImageLoader.with(activity).load(R.drawable.ellipse).transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().override(200, 200).error(R.drawable.ellipse).placeholder(R.drawable.ellipse))
                    .into(tripHolder.photoView);
        } else {
            DateHeaderViewHolder dateHolder = (DateHeaderViewHolder) holder;
            Date date = new Date();
            Date tripDate = new Date();

            // Formats today with the same pattern as the stored date, so a plain string comparison
            // identifies today's header.
            String strDate = dateFormat.format(date);
            if (trips.get(position).getExtraFirst().equals(strDate)) {
                dateHolder.dateView.setText(activity.getString(R.string.text_today));
            } else if (trips.get(position).getExtraFirst().equals(getYesterdayDate())) {
                dateHolder.dateView.setText(activity.getString(R.string.text_yesterday));
            } else {
                try {
                    // On a ParseException the error is logged and the header text is not set in
                    // this bind.
                    tripDate = dateFormat.parse(trips.get(position).getExtraFirst());
                    // dayFormat must produce only digits, because its output is converted with
                    // Integer.valueOf before AppUtils.formatDay. The result is joined to the
                    // month-year text with a space.
                    String day = AppUtils.formatDay(Integer.valueOf(session.dayFormat.format(tripDate)));
                    String monthYear = session.monthYearFormat.format(tripDate);
                    dateHolder.dateView.setText(day + " " + monthYear);
                } catch (ParseException e) {
                    AppLogger.logException("TripHistoryAdaptor", e);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    private class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateView;

        public DateHeaderViewHolder(View view) {
            super(view);
            dateView = (MyFontTextView) view.findViewById(R.id.tvDateSeparator);
        }
    }

    /**
     * Only trip rows are clickable; date headers have no listener.
     */
    private class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView driverNameView;
        MyFontTextView costView;
        MyFontTextView timeView;
        MyFontTextView canceledByView;
        ImageView photoView;
        LinearLayout cardLayout;

        public TripViewHolder(View view) {
            super(view);
            driverNameView = (MyFontTextView) view.findViewById(R.id.tvHistoryDriverName);
            costView = (MyFontTextView) view.findViewById(R.id.tvHistoryTripCost);
            timeView = (MyFontTextView) view.findViewById(R.id.tvHistoryTripTime);
            canceledByView = (MyFontTextView) view.findViewById(R.id.tvCanceledBy);
            photoView = (ImageView) view.findViewById(R.id.ivDriverPhotoDialog);
            cardLayout = (LinearLayout) view.findViewById(R.id.llHistory);
            cardLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llHistory) {
                int position = getAdapterPosition();
                // getAdapterPosition returns NO_POSITION while a row is being removed or before
                // layout, so such taps are dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                openTripFromClick(trips.get(position));
            }
        }
    }

    private String getYesterdayDate() {
        final Calendar cal = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, so on the first of a month this
        // gives the last day of the previous month.
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    private void openTripFromClick(TripData2 trip) {
        String driverCode = trip.getRecordId();
        int unit = trip.getUnit();
        String currency = trip.getCurrency();
        // A value of 1 marks a finished trip, which only shows a toast. Any other value opens the
        // status screen.
        if (trip.getIsTripEnd() == 1) {
            AppUtils.showToast("This trip is completed", activity);
        } else {
            Intent intent = new Intent(activity, DispatcherStatusActivity.class);
            // The record id is sent as "trip_id". The result returns to the activity's
            // onActivityResult with request code 105.
            intent.putExtra("trip_id", driverCode);
            intent.putExtra("unit", unit);
            intent.putExtra("currency", currency);
            intent.putExtra("request_list", "request_list");
            activity.startActivityForResult(intent, 105);
        }
    }
}
