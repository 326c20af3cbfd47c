/*
 * Fills a grid of vehicle types in a RecyclerView. Each item_vehicle_1 cell shows the type's name,
 * a checkbox that follows its isSelected flag, a minimum fare and an image loaded by URL. The fare
 * text also reads bookingState from the MainDrawerActivity passed to the constructor, so that
 * state must be non-null whenever cells are bound.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import com.belnotec.MainDrawerActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextViewMedium;
import com.belnotec.components.MyTitleFontTextView;

import app.model.VehicleType;
import app.util.AppLogger;
import app.util.ImageLoader;

import java.util.ArrayList;

public class VehicleAdapter
        extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> {
    private ArrayList<VehicleType> vehicles;
    private MainDrawerActivity activity;

    public VehicleAdapter(MainDrawerActivity activity,
                          ArrayList<VehicleType> vehicles) {
        this.activity = activity;
        this.vehicles = vehicles;
        activity.getResources().getDimension(R.dimen.vehicle_type_list_size_max);
        activity.getResources().getDimension(R.dimen.vehicle_type_list_size_min);
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_vehicle_1, parent, false);
        return new VehicleViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public void onBindViewHolder(final VehicleViewHolder viewHolder, int position) {
        AppLogger.log("VEHICLE_IMAGE", vehicles.get(position).getTypeImageUrl());

        viewHolder.typeName.setText(vehicles.get(position).getTypeName());

        // Every cell except the last gets a 5 pixel right margin. The cast assumes the
        // RecyclerView uses a GridLayoutManager, because these are that manager's layout params.
        if (position != vehicles.size() - 1) {
            // spacing after every item except the last one
            final GridLayoutManager.LayoutParams layoutParams =
                    (GridLayoutManager.LayoutParams)
                            viewHolder.itemView.getLayoutParams();
            layoutParams.setMargins(0, 0, 5, 0);//Left,Top,Right,Bottom
            viewHolder.itemView.setLayoutParams(layoutParams);
        }
        // Both branches set the checkbox, so a recycled cell never keeps the previous type's
        // checked state; a selected type also gets green name text in this branch.
        if (!(vehicles.get(position).isSelected)) {
            viewHolder.selectBox.setChecked(false);
        } else {
            viewHolder.typeName.setTextColor(
                    ResourcesCompat.getColor(activity.getResources(),
                    R.color.color_app_green, null));
            viewHolder.selectBox.setChecked(true);
        }

        viewHolder.typeName.setTextColor(ContextCompat.getColor(activity,R.color.color_app_black));
        // The fare reads as the currency from the activity's bookingState, a space, then the
        // minimum fare. For example "USD" and 5 give "USD 5".
        viewHolder.minFare.setText(String.format("%s %s",
                activity.bookingState.getRouteSummary(), vehicles.get(position).getMinFare()));

        // Images are scaled to 200 by 200. The car_a drawable is shown when loading fails, and no
        // placeholder is set for the time while loading.
        ImageLoader.with(activity).load(
                vehicles.get(position).getTypeImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade()).apply(
                new RequestOptions().override(200, 200)
                        .error(R.drawable.car_a)).into(viewHolder.photo);
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        MyFontTextViewMedium typeName;
        CheckBox selectBox;
        private MyTitleFontTextView minFare;

        public VehicleViewHolder(View v) {
            super(v);
            photo = (ImageView) v.findViewById(R.id.ivVehicle);
            typeName = (MyFontTextViewMedium) v.findViewById(R.id.tvVehicleTypeFancy);
            selectBox = (CheckBox) v.findViewById(R.id.cbVehicleSelect);
            // This view is assigned through the generic findViewById, so it needs no cast.
            minFare = v.findViewById(R.id.tvMinFare);
        }
    }
}
