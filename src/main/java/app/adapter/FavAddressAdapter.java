/*
 * Lists saved favorite addresses and routes row taps to the hosting DispatcherUserActivity.
 * Tapping the remove icon asks the activity to delete the entry by position and server id. Tapping
 * the address text passes its address and coordinates to the activity's onPlaceSelected. The
 * context passed in must be a DispatcherUserActivity, since clicks cast it to that type. The
 * adapter shares the caller's list, so a deletion must be applied there.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.GeoPoint;

import com.google.android.gms.maps.model.LatLng;
import com.belnotec.DispatcherUserActivity;
import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

public class FavAddressAdapter extends RecyclerView.Adapter
        <FavAddressAdapter.FavAddressViewHolder> {

    /**
     * These adapter-level fields are overwritten each time a holder is created; they serve only
     * inside the holder constructor, to attach the listeners.
     */
    private ImageView removeIcon;
    private MyFontTextView favAddressView;
    private ArrayList<GeoPoint> favorites = new ArrayList<>();
    private Context context;


    public FavAddressAdapter(Activity activity, ArrayList<GeoPoint> favorites) {
        this.context = activity;
        this.favorites = favorites;
    }

    @Override
    public FavAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_fav_address_list, parent, false);
        return new FavAddressViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onBindViewHolder(FavAddressViewHolder holder, final int position) {

        // The text view is looked up from this holder's own row, not through the shared
        // favAddressView field, which points at whichever row was created last.
        GeoPoint geoPoint = favorites.get(position);

        ((MyFontTextView) holder.itemView.findViewById(R.id.tvFavAddress)).setText(geoPoint.getAddress());
    }

    protected class FavAddressViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public FavAddressViewHolder(View rootView) {

            super(rootView);
            favAddressView = rootView.findViewById(R.id.tvFavAddress);
            removeIcon = rootView.findViewById(R.id.ivRemoveFavAddress);

            removeIcon.setOnClickListener(this);
            favAddressView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();

            // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or laid
            // out; such clicks are ignored.
            if (position < 0) {
                return;
            }

            GeoPoint geoPoint = favorites.get(position);

            switch (view.getId()) {

                case R.id.ivRemoveFavAddress:
                    // The saved address's server id is what the delete sends.
                    String locationID = favorites.get(position).getId();
                    ((DispatcherUserActivity) context)
                            .deleteFavAddress(position, locationID);
                    break;

                case R.id.tvFavAddress:

                    // Coordinates are rebuilt from the saved point's latitude and longitude, so
                    // the activity receives a map LatLng.
                    LatLng latLng = new LatLng(
                            geoPoint.getLatitude(),
                            geoPoint.getLongitude());

                    ((DispatcherUserActivity) context)
                            .onPlaceSelected(geoPoint.getAddress(), latLng);

                    break;

            }
        }
    }
}
