/*
 * Lists past trips in a RecyclerView in which some positions are date headers instead of trip
 * rows, as chosen by the dateHeaderPositions set. Both kinds of row read the same trips list: an
 * entry at a header position supplies the header date through getDestinationAddress, while other
 * entries supply trip fields, a cancel notice and a photo. A header compares its date string with
 * today and yesterday, both formatted by the shared ResponseParser's dateFormat, and otherwise
 * shows the day plus month and year. Tapping a trip row opens TripHistoryDetailActivity for that
 * entry.
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belnotec.R;
import com.belnotec.TripHistoryActivity;
import com.belnotec.TripHistoryDetailActivity;
import com.belnotec.components.MyFontTextView;

import app.model.RideRequest;
import app.network.ResponseParser;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

public class TripHistoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private TripHistoryActivity activity;
    private ArrayList<RideRequest> trips;
    /**
     * These are adapter positions drawn as date headers. They index the same trips list as trip
     * rows, so the caller must place a header entry in trips at each of them.
     */
    private TreeSet<Integer> dateHeaderPositions;
    private SimpleDateFormat dateFormat;
    private ResponseParser helper;

    public TripHistoryAdapter2(TripHistoryActivity activity, ArrayList<RideRequest> trips, TreeSet<Integer> dateHeaderPositions) {
        this.activity = activity;
        this.trips = trips;
        this.dateHeaderPositions = dateHeaderPositions;
        helper = ResponseParser.getInstance();
        // The activity is passed to the shared ResponseParser before its dateFormat is copied;
        // dayFormat and monthYearFormat are read from the parser later, at bind time.
        helper.init(activity);
        dateFormat=helper.dateFormat;
    }

    /**
     * Subtracts one calendar day from now, rolling back the month and year as needed (1 March
     * gives the last day of February). It formats the result with the same dateFormat so it can be
     * compared as a string with a header's date.
     */
    private String getYesterdayDate() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * The values go out under these keys: the payment id as "trip_id", the request status as
     * "unit" and the currency as "currency".
     */
    private void openTripDetail(String paymentId, int requestStatus, String currency) {
        Intent jobDetail = new Intent(activity, TripHistoryDetailActivity.class);
        jobDetail.putExtra("trip_id", paymentId);
        jobDetail.putExtra("unit", requestStatus);
        jobDetail.putExtra("currency", currency);
        activity.startActivity(jobDetail);
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dateHeaderPositions.contains(position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TripViewHolder) {
            TripViewHolder tripVieHolder = (TripViewHolder) holder;
            RideRequest trip = trips.get(position);

            // The text views are filled as the code below says, not as their names suggest: the
            // name view gets service code and zone name, the cost view gets currency and request
            // date, and the time view gets the stop address.
            tripVieHolder.driverName.setText(trip.getServiceCode() + " " + trip.getZoneName());
            tripVieHolder.tripCost.setText(trip.getCurrency() + " " + trip.getRequestDate());
            tripVieHolder.tripTime.setText(trip.getStopAddress());

            AppLogger.log("Cancelled", trips.get(position).getCancelCount() + "");

            // Only a cancel count of exactly 1 shows the cancel notice; every other count clears
            // the text, so a recycled row never keeps an old notice.
            if(trips.get(position).getCancelCount()==1){
                tripVieHolder.canceledBy.setText(activity.getResources().getString(R.string.text_you_canceled_a_trip));
            }
            else{
                tripVieHolder.canceledBy.setText("");
            }
            // The photo URL comes from the destination note. It is scaled to 200 by 200, with the
            // ellipse drawable shown while loading and on failure.
            ImageLoader.with(activity).load(trip.getDestinationNote())
                    .transition(DrawableTransitionOptions.withCrossFade()).apply(
                    new RequestOptions().override(200, 200).error(R.drawable.ellipse).placeholder(R.drawable.ellipse))
                    .into(tripVieHolder.driverPhoto);
        } else {
            final TripDateHeaderViewHolder dateHeaderViewHolder =
                    (TripDateHeaderViewHolder) holder;

            Date returnDate;
            Date date = new Date();
            returnDate = date;
            String currentDate = dateFormat.format(returnDate);
            // An exact string match with today's formatted date picks Today, and a match with
            // yesterday's picks Yesterday; any other value is parsed as a date.
            if (trips.get(position).getDestinationAddress().equals(currentDate)) {
                dateHeaderViewHolder.dateText.setText(activity.getString(R.string.text_today));
            } else if (trips.get(position).getDestinationAddress().equals(getYesterdayDate())) {
                dateHeaderViewHolder.dateText.setText(activity.getString(R.string.text_yesterday));
            } else {
                try {
                    returnDate = dateFormat.parse(trips.get(position).getDestinationAddress());
                    // The dayFormat output is turned into an int for AppUtils.formatDay, and that
                    // result is followed by a space and the month-year form.
                    String dayDate = AppUtils.formatDay(Integer.valueOf(helper.dayFormat.format(returnDate)));
                    dateHeaderViewHolder.dateText.setText(
                            dayDate + " " + helper.monthYearFormat.format(returnDate));
                } catch (ParseException exception) {
                    AppLogger.logException("TripHistoryAdaptor", exception);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_trip_history, parent, false);
            return new TripViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_history_date, parent, false);
            return new TripDateHeaderViewHolder(v);
        }
        return null;
    }

    private class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView driverName;
        MyFontTextView tripCost;
        MyFontTextView tripTime;
        MyFontTextView canceledBy;
        ImageView driverPhoto;
        LinearLayout container;

        public TripViewHolder(View v) {
            super(v);
            driverName = (MyFontTextView) v.findViewById(R.id.tvHistoryDriverName);
            tripCost = (MyFontTextView) v.findViewById(R.id.tvHistoryTripCost);
            tripTime = (MyFontTextView) v.findViewById(R.id.tvHistoryTripTime);
            canceledBy = (MyFontTextView) v.findViewById(R.id.tvCanceledBy);
            driverPhoto = (ImageView) v.findViewById(R.id.ivDriverPhotoDialog);
            container = (LinearLayout) v.findViewById(R.id.llHistory);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llHistory) {
                final int itemPosition = getAdapterPosition();
                // A holder has no adapter position while the list is being updated; a tap at that
                // moment is ignored rather than reading trips at -1.
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                openTripDetail(trips.get(itemPosition).getPaymentId(),
                        trips.get(itemPosition).getRequestStatus(),
                        trips.get(itemPosition).getCurrency() );
            }
        }
    }

    private class TripDateHeaderViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateText;

        public TripDateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (MyFontTextView) itemView.findViewById(R.id.tvDateSeparator);
        }
    }
}
