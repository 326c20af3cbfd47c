/*
 * Abstract adapter that shows each RideRequest as a row with one text line, a second text line, a
 * cancel icon and a reassign button. Taps on the icon or the button are forwarded to the two
 * abstract callbacks with the row position, so a subclass decides what cancelling or reassigning
 * means.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

import app.model.RideRequest;

public abstract class BookingTripAdapter extends RecyclerView.Adapter<BookingTripAdapter.BookingViewHolder> {
    /**
     * The caller's list is kept by reference, so later changes to it appear only after the caller
     * notifies the adapter.
     */
    private ArrayList<RideRequest> items;

    public BookingTripAdapter(ArrayList<RideRequest> items) {
        this.items = items;
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_trip, parent, false);
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookingViewHolder holder, final int position) {
        RideRequest rideRequest = items.get(position);
        // Notes and promo code are joined with ", ", so notes "A" and promo code "B" show as "A,
        // B", and a null part shows as "null".
        holder.dateView.setText(items.get(position).getNotes() + ", " + items.get(position).getPromoCode());
        holder.addressView.setText(items.get(position).getCustomerId());
        // The listener is set on every bind and captures the position from that bind, which is
        // what onCancelClick receives.
        holder.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(position);
            }
        });
        // The button is shown only when the waiting time is exactly 2. Both branches set
        // visibility because a recycled holder may still carry the previous row's state.
        if(rideRequest.getWaitingTime() == 2) {
            holder.reassignButton.setVisibility(View.VISIBLE);
        } else {
            holder.reassignButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is GONE. A GONE view cannot be tapped, so
        // the callback only fires for rows with waiting time 2.
        holder.reassignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReAssignClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the four child views, looked up once per inflated row so each bind does not search the
     * layout again.
     */
    protected class BookingViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateView;
        MyFontTextView addressView;
        ImageView cancelIcon;
        Button reassignButton;

        public BookingViewHolder(View view) {
            super(view);
            dateView = (MyFontTextView) view.findViewById(R.id.tvBookingDate);
            addressView = (MyFontTextView) view.findViewById(R.id.tvBookingAddress);
            cancelIcon = (ImageView) view.findViewById(R.id.ivTripCancel);
            reassignButton = (Button) view.findViewById(R.id.btnReAssign);
        }
    }

    /**
     * Receives the position captured when the row was bound.
     */
    public abstract void onCancelClick(int position);

    public abstract void onReAssignClick(int position);
}
