/*
 * Drives a RecyclerView of Google Places autocomplete predictions and reports the tapped row to
 * its subclass. The Filter's performFiltering passes each non-null query to fetchPredictions,
 * whose success callback replaces the shared predictions list and redraws the rows.
 * onBindViewHolder shows each prediction's primary and secondary text and wires the row's click to
 * onPlaceSelected. If the Places SDK is not yet initialized, the constructor initializes it with
 * the session's API key before creating the client. clearPredictions empties the list on demand.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.belnotec.R;

import app.model.BookingState;
import app.util.AppLogger;
import app.util.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PlaceAutocompleteBaseAdapter extends
        RecyclerView.Adapter<PlaceAutocompleteBaseAdapter.PlaceViewHolder> implements Filterable {
    /**
     * Static, so one span serves every instance; it styles the parts of each prediction that match
     * the query.
     */
    private static final CharacterStyle boldStyle = new StyleSpan(Typeface.BOLD);

    /**
     * Emptied by clearPredictions and refilled by fetchPredictions; getItemCount and binding both
     * read it.
     */
    private ArrayList<AutocompletePrediction> predictions;
    private List<Place.Field> fields;
    private RectangularBounds bounds;
    private String country;


    PlacesClient client;

    public PlaceAutocompleteBaseAdapter(Activity activity) {

        // Initializes only when no earlier code has done so, using the API key held in
        // UserSession; createClient below needs the SDK initialized.
        if (!Places.isInitialized()) {
            Places.initialize(activity, UserSession.getInstance(activity).getGoogleApiKey());
        }
        client = Places.createClient(activity);
        predictions = new ArrayList<>();
        fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
    }

    private AutocompletePrediction getPrediction(int position) {

        // Returns null for an empty list or a position past its end, e.g. position 3 with 3
        // predictions, so binding that position sets nothing instead of throwing.
        if (predictions.size() > 0 && position < predictions.size()) {
            return predictions.get(position);
        }
        return null;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue instanceof AutocompletePrediction
                        ? ((AutocompletePrediction) resultValue).getFullText(null)
                        : super.convertResultToString(resultValue);
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Left empty, so count is 0 and publishResults takes its else branch; the rows are
                // redrawn by the fetch callback instead.
                FilterResults filterResults = new FilterResults();

                AppLogger.log("constraint", "********" + constraint);

                if (constraint != null) {
                    // Retrieve the autocomplete results; fetchPredictions fills the list and
                    // refreshes the rows on the main thread.
                    fetchPredictions(constraint);
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                    AppLogger.log("count", "************" + results.count);
                } else {
                    getItemCount();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return predictions.size();
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_autocomplete_list, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, final int position) {

        try {

            AutocompletePrediction item = getPrediction(position);

            // Text and the click listener are set only when a prediction exists at this position.
            if (item != null) {
                holder.nameView.setText(item.getPrimaryText(boldStyle));
                holder.addressView.setText(item.getSecondaryText(boldStyle));
                // The listener captures the position from bind time, which the subclass can map
                // through getPredictions.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPlaceSelected(position);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPredictions() {
        if (predictions != null) {
            // The size is taken before clearing so the removal notice covers every old row, e.g. 5
            // predictions give a removal of positions 0 to 4.
            int size = predictions.size();
            predictions.clear();
            notifyItemRangeRemoved(0, size);
        } else {
            // If the list does not exist, a fresh one is installed and a full redraw is requested.
            this.predictions = new ArrayList<>();
            notifyDataSetChanged();
        }
    }


    /**
     * Returns the adapter's own list, not a copy; changes made through it appear in the rows at
     * the next notify.
     */
    public ArrayList<AutocompletePrediction> getPredictions() {
        return predictions;
    }

    public void setBounds(RectangularBounds bounds) {
        this.bounds = bounds;
    }

    public void setCountry3(String country) {
        this.country = country;
    }

    /**
     * Receives the adapter position bound to the tapped row.
     */
    public abstract void onPlaceSelected(int position);

    protected class PlaceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView addressView;


        public PlaceViewHolder(View rootView) {
            super(rootView);

            nameView = rootView.findViewById(R.id.tvPlaceName);
            addressView = rootView.findViewById(R.id.tvPlaceAddress);
            ImageView addressTypeIcon = rootView.findViewById(R.id.ivAddressType);
        }
    }

    private void fetchPredictions(CharSequence query) {

        // Built anew for each filter pass from the current bounds, country and BookingState's
        // session token, so setBounds and setCountry3 affect only later requests.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setCountry(country)
                .setSessionToken(BookingState.getInstance().getAutocompleteToken())
                .setQuery(query.toString())
                .build();

        client.findAutocompletePredictions(request)
                .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                    @Override
                    public void onSuccess(FindAutocompletePredictionsResponse response) {
                        // Clearing before adding makes the list hold exactly the newest response.
                        predictions.clear();
                        predictions.addAll(response.getAutocompletePredictions());
                        notifyDataSetChanged();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // A failed request leaves the last successful predictions on screen.
                AppLogger.logException("AutoComplete", exception);
            }
        });
    }
}
