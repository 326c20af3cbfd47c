/*
 * Backs a dropdown of Google Places autocomplete predictions for the text the user has typed. The
 * Filter's performFiltering passes each non-null query to fetchPredictions. fetchPredictions sends
 * an asynchronous request and, on success, replaces the shared predictions list and notifies the
 * view. getView then renders each prediction's primary and secondary text from that list. Bounds,
 * country and session token are read when each request is built, so setBounds and setCountry2
 * affect only later requests. A failed request is logged and leaves the previous predictions in
 * place.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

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
import com.belnotec.components.MyFontTextView;

import app.model.BookingState;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutocompleteAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    /**
     * One span instance is reused for every row; getPrimaryText and getSecondaryText apply it to
     * the parts of the text that match the query.
     */
    private CharacterStyle boldStyle = new StyleSpan(Typeface.BOLD);
    /**
     * Points at the holder of the row being bound; getView reassigns it on every call, so it
     * carries no state between calls.
     */
    private AutocompleteViewHolder holder;

    /**
     * Starts empty and is refilled only by the success callback in fetchPredictions; getCount,
     * getItem and getView all read it.
     */
    private ArrayList<AutocompletePrediction> predictions;

    private List<Place.Field> fields;
    private RectangularBounds bounds;
    private String country;


    PlacesClient client;

    public AutocompleteAdapter(Context context) {

        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Places.createClient needs the Places SDK to be initialized first; unlike
        // PlaceAutocompleteBaseAdapter, this constructor does not initialize it, so the caller
        // must.
        client = Places.createClient(context);
        predictions = new ArrayList<>();

        fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);


    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return predictions.get(position);
    }

    /**
     * Returns an empty string when there are no predictions; with a non-empty list, a position
     * outside its range still throws IndexOutOfBoundsException.
     */
    public String getPlaceId2(int position) {
        return predictions == null || predictions.isEmpty() ? "" :
                predictions.get(position).getPlaceId();
    }

    public void setBounds(RectangularBounds bounds) {
        this.bounds = bounds;
    }

    public void setCountry2(String country) {
        this.country = country;
    }


    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A picked prediction converts to its full text; passing null applies no styling
                // to it.
                return resultValue instanceof AutocompletePrediction
                        ? ((AutocompletePrediction) resultValue).getFullText(null)
                        : super.convertResultToString(resultValue);
            }


            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Nothing is put into these results, so their count stays 0 and publishResults
                // takes its invalidated branch; the rows are refreshed by the fetch callback
                // instead.
                FilterResults filterResults = new FilterResults();

                // A null constraint sends no request and leaves the current predictions in place.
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
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A new row is inflated once and its two text views are cached in its tag; recycled rows
        // read them back from the tag instead of searching the layout again.
        if (view == null) {
            view = inflater.inflate(R.layout.item_autocomplete_list, viewGroup, false);
            holder = new AutocompleteViewHolder();
            holder.nameView = view.findViewById(R.id.tvPlaceName);
            holder.addressView = view.findViewById(R.id.tvPlaceAddress);
            view.setTag(holder);
        } else {
            holder = (AutocompleteViewHolder) view.getTag();
        }

        AutocompletePrediction item = getItem(position);
        holder.nameView.setText(item.getPrimaryText(boldStyle));
        holder.addressView.setText(item.getSecondaryText(boldStyle));

        return view;
    }

    private class AutocompleteViewHolder {

        MyFontTextView nameView;
        MyFontTextView addressView;
    }

    private void fetchPredictions(CharSequence query) {

        // Built anew for each filter pass, with the session token taken from BookingState, the
        // same source PlaceAutocompleteBaseAdapter uses.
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
                        // Clearing before adding makes the list hold exactly the latest response;
                        // an empty response leaves no rows.
                        predictions.clear();
                        predictions.addAll(response.getAutocompletePredictions());
                        notifyDataSetChanged();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // On failure the list is not touched, so the rows from the last successful
                // response stay.
                AppLogger.logException("AutoComplete", exception);
            }
        });
    }
}
