/*
 * Shows wallet history in a RecyclerView that mixes entry rows with date headers, with header
 * positions given by dateHeaderPositions. Both kinds of row read the same entries list. An entry
 * row shows a status text mapped from the wallet status code, a signed amount coloured by
 * transaction type, the ending balance and the creation time. A header entry's date string is
 * parsed and redrawn with the shared ResponseParser's monthYearFormat. The currency comes from the
 * activity's prefs and is read again each time an entry row is bound.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;
import com.belnotec.WalletHistoryActivity;
import com.belnotec.components.MyFontTextView;

import app.model.WalletEntry;
import app.network.ResponseParser;
import app.util.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class WalletHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the currency of the last bound entry row. It is refreshed from prefs on every such
     * bind, so a change there shows up as rows rebind.
     */
    String currency;
    private WalletHistoryActivity activity;
    private ArrayList<WalletEntry> entries;
    private TreeSet<Integer> dateHeaderPositions;
    private SimpleDateFormat dateFormat;
    private ResponseParser helper;

    /**
     * constructor.
     *
     * @param activity             context
     * @param entries              History
     * @param dateHeaderPositions  header
     * @param badge                unused
     */
    public WalletHistoryAdapter(
            WalletHistoryActivity activity,
            ArrayList<WalletEntry> entries,
            TreeSet<Integer> dateHeaderPositions,
            int badge) {
        this.activity = activity;
        this.entries = entries;
        this.dateHeaderPositions = dateHeaderPositions;
        helper = ResponseParser.getInstance();
        helper.init(this.activity);
        // Headers both parse and display with this same monthYearFormat, so a header date must
        // already be written in that pattern to be shown.
        dateFormat = helper.monthYearFormat;
    }

    /**
     * convert status code int to string.
     *
     * @param statusCode wallet status code
     * @return wallet status
     */
    private String getStatusText(int statusCode) {
        // Codes 1 to 4 and 6 to 10 each map to their own string; 5 and any other value give the
        // literal "NA".
        switch (statusCode) {
            case 1:
                return this.activity.getResources()
                        .getString(R.string.text_wallet_status_added_by_admin);

            case 2:
                return this.activity.getResources()
                        .getString(R.string.text_wallet_status_added_by_card);

            case 3:
                return this.activity.getResources()
                        .getString(R.string.text_wallet_status_added_by_referral);

            case 4:
                return this.activity.getString(R.string.text_wallet_status_amount_used_in_trip);

            case 6:
                return this.activity.getString(R.string.text_wallet_status_trip_profit);

            case 7:
                return this.activity.getString(R.string.text_wallet_status_dospatcher_fee);

            case 8:
                return this.activity.getString(R.string.text_wallet_status_parking_fee);

            case 9:
                return this.activity.getString(R.string.text_wallet_status_add_to_community);

            case 10:
                return this.activity.getString(R.string.text_wallet_status_added_by_community);

            default:
                return "NA";
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * add header flag.
     *
     * @param position position
     * @return 1 for a date header, 0 for an entry
     */
    @Override
    public int getItemViewType(int position) {
        return dateHeaderPositions.contains(position) ? 1 : 0;
    }

    /**
     * Populate ViewHolder with data.
     *
     * @param holder   holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WalletViewHolder) {
            WalletViewHolder tripVieHolder = (WalletViewHolder) holder;
            WalletEntry entry = entries.get(position);

            currency = this.activity.prefs.getWalletCurrencyCode();
            // Transaction type 1 shows the plain amount on the accept colour. Every other type
            // shows a minus sign on the reject colour, so currency "USD", amount 10 and type 2
            // give "USD -10".
            boolean canceled = (entries.get(position).getTransactionType() == 1);

            String serviceType = getStatusText(entry.getWalletStatus());

            tripVieHolder.status.setText(serviceType);

            if (!canceled) {
                tripVieHolder.amount.setText(currency + " -" + entry.getAmount());
                tripVieHolder.status.setBackgroundColor(ContextCompat.getColor(
                        this.activity, R.color.color_reject));
            } else if (canceled) {
                tripVieHolder.amount.setText(currency + " " + entry.getAmount());
                tripVieHolder.status.setBackgroundColor(ContextCompat.getColor(
                        this.activity, R.color.color_accept));
            }
            String remaining_balance = this.activity.getResources().getString(R.string.text_ending_balance);
            // The balance text is the label, a space, then the currency and balance with no space
            // between them, so "USD" and 25 give the label followed by " USD25".
            String r_b = remaining_balance + " " + currency + entry.getRemainingBalance();

            tripVieHolder.remainingBalance.setText(r_b);
            tripVieHolder.createdAt.setText(entry.getCreatedAt());
        } else {
            final WalletDateHeaderViewHolder dateHeaderViewHolder =
                    (WalletDateHeaderViewHolder) holder;

            Date returnDate;
            Date date = new Date();
            returnDate = date;
            String currentDate = dateFormat.format(returnDate);
            try {
                // The date is parsed and then formatted with the same pattern, which makes the
                // header text consistent. A string that fails to parse is only logged, and the
                // header keeps its earlier text.
                returnDate = dateFormat.parse(entries.get(position).getDate());
                AppLogger.log("returnDate", "**************" + returnDate);
                dateHeaderViewHolder.dateText.setText(
                        helper.monthYearFormat.format(returnDate));
            } catch (ParseException exception) {
                AppLogger.logException("TripHistoryAdaptor", exception);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_wallet_history, parent, false);
            return new WalletViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_wallet_history_date, parent, false);
            return new WalletDateHeaderViewHolder(v);
        }
        // Only reached for view types other than 0 or 1, which getItemViewType never returns.
        return null;
    }

    /**
     * Entry rows and headers have separate holders, and onBindViewHolder tells them apart with
     * instanceof rather than by view type.
     */
    protected class WalletViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView status;
        MyFontTextView createdAt;
        MyFontTextView remainingBalance;
        MyFontTextView amount;

        /**
         * Holder.
         *
         * @param v view
         */
        public WalletViewHolder(View v) {
            super(v);
            status = (MyFontTextView) v.findViewById(R.id.tvStatus);
            createdAt = (MyFontTextView) v.findViewById(R.id.tvCreatedAt);
            remainingBalance = (MyFontTextView) v.findViewById(R.id.tvRemainingBalance);
            amount = (MyFontTextView) v.findViewById(R.id.tvAmount);
        }
    }

    protected class WalletDateHeaderViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateText;

        /**
         * Date holder.
         *
         * @param itemView view
         */
        public WalletDateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (MyFontTextView) itemView.findViewById(R.id.tvDateSeparator);
        }
    }
}
