/*
 * Shows a plain list of nearby places, each row displaying only the Selection's label. It keeps
 * the caller's list rather than a copy, so changes to that list appear once the caller notifies
 * the adapter. Rows set no click listeners, so this adapter handles no taps.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Selection;

import com.belnotec.MainDrawerActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public class NearPlaceAdapter extends RecyclerView.Adapter
        <NearPlaceAdapter.NearPlaceViewHolder> {

    private ArrayList<Selection> places;

    /**
     * Used only as the context for inflating rows.
     */
    private MainDrawerActivity activity;

    public NearPlaceAdapter(MainDrawerActivity activity, ArrayList<Selection> places) {
        this.activity = activity;
        this.places = places;
    }

    @Override
    public NearPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(activity)
                .inflate(R.layout.item_fare_place_list, parent, false);
        return new NearPlaceViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public void onBindViewHolder(NearPlaceViewHolder holder, int position) {

        holder.nameView.setText(places.get(position).getLabel());
    }

    protected class NearPlaceViewHolder extends RecyclerView.ViewHolder {

        MyFontTextView nameView;

        public NearPlaceViewHolder(View rootView) {
            super(rootView);
            nameView = rootView.findViewById(R.id.tvNearPlaceName);
        }
    }
}
