/*
 * Shows a selectable list of driver offers, with a check icon marking the chosen one. The adapter
 * copies the given offers into its own list and tracks the chosen row in selectedIndex.
 * selectedIndex starts at 0, so the first offer appears chosen before any tap. Tapping any part of
 * a row updates selectedIndex, reports it to the subclass through onSelectionChanged, and rebinds
 * every row so only that row shows the checked icon.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BookingState;
import app.model.DriverOffer;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public abstract class DriverListAdapter extends RecyclerView.Adapter
        <DriverListAdapter.DriverViewHolder> {


    /**
     * Filled once by copying in the constructor, so later changes to the caller's list do not
     * reach this adapter.
     */
    private ArrayList<DriverOffer> drivers = new ArrayList<>();

    /**
     * Position of the checked row; with an empty list it still holds 0, and no row exists to show
     * it.
     */
    private int selectedIndex = 0;

    public DriverListAdapter(Context context, ArrayList<DriverOffer> drivers) {
        this.drivers.addAll(drivers);
    }

    @Override
    public DriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_driver_list, parent, false);
        return new DriverViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return drivers.size();
    }

    @Override
    public void onBindViewHolder(DriverViewHolder holder, final int position) {

        DriverOffer driver = drivers.get(position);

        holder.getStatusIcon().setImageResource(selectedIndex == position ?
                R.drawable.ic_check_vehicle : R.drawable.ic_uncheck_vehicle);
        holder.getNameView().setText(String.format("%s %s", driver.getFirstName(),
                driver.getLastName()));
        // The fare line is BookingState's route summary with the offer price appended directly,
        // with no separator added here.
        holder.getFareView().setText(BookingState.getInstance().getRouteSummary()
                + driver.getOfferPrice());
        holder.getTimeView().setText(driver.getEstimatedTime());

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                onSelectionChanged(selectedIndex);
                // A full refresh is needed, not a single-item change, because the previously
                // checked row must also be rebound to switch its icon off.
                notifyDataSetChanged();
            }
        };

        // The same listener goes on the container and on each child view, so a tap on any of them
        // selects the row.
        holder.getContainer().setOnClickListener(clickListener);
        holder.getNameView().setOnClickListener(clickListener);
        holder.getFareView().setOnClickListener(clickListener);
        holder.getTimeView().setOnClickListener(clickListener);
        holder.getStatusIcon().setOnClickListener(clickListener);
    }


    /**
     * Called with the new position before the rows are redrawn.
     */
    public abstract void onSelectionChanged(int position);

    protected class DriverViewHolder extends RecyclerView.ViewHolder {
        private MyFontTextView nameView, timeView, fareView;
        private ImageView statusIcon;
        private LinearLayout container;

        public DriverViewHolder(View rootView) {
            super(rootView);
            nameView = rootView.findViewById(R.id.tvDriverName);
            timeView = rootView.findViewById(R.id.tvEstimatedTime);
            fareView = rootView.findViewById(R.id.tvEstimatedFare);
            statusIcon = rootView.findViewById(R.id.cbDriverStatus);
            container = rootView.findViewById(R.id.llMain);
        }

        public ImageView getStatusIcon() {
            return statusIcon;
        }

        public LinearLayout getContainer() {
            return container;
        }

        public MyFontTextView getNameView() {
            return nameView;
        }

        public MyFontTextView getFareView() {
            return fareView;
        }

        public MyFontTextView getTimeView() {
            return timeView;
        }
    }
}
