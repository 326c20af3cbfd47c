/*
 * Lists countries by phone code and name, and filters them by name prefix. The filter is created
 * on the first getFilter call and keeps its own copy of the list it was given. Each filter result
 * replaces the adapter's list reference and triggers a full refresh, so positions in
 * onBindViewHolder and getCountries always refer to the currently displayed list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

import app.model.Country;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryViewHolder> implements Filterable {
    /**
     * The list currently shown; publishResults swaps it for filtered results.
     */
    private ArrayList<Country> countries;
    /**
     * Built lazily on the first getFilter call and reused afterwards.
     */
    private Filter filter;

    public CountryCodeAdapter(ArrayList<Country> countries) {
        this.countries = countries;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false);
        return new CountryViewHolder(view);
    }

    private class CountryFilter extends Filter {
        private ArrayList<Country> allCountries;

        /**
         * The items are copied, so later searches still run over the full set even after the
         * adapter's list has been replaced by a filtered one.
         */
        public CountryFilter(ArrayList<Country> items) {
            allCountries = new ArrayList<>();
            synchronized (this) {
                allCountries.addAll(items);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();

            // An empty constraint restores the full copied list instead of filtering.
            if (filterString != null && filterString.length() > 0) {
                ArrayList<Country> tempList = new ArrayList<>();

                // keep countries whose name starts with the typed text
                for (Country country : allCountries) {
                    // The match is a case-insensitive prefix test: typing "in" upper-cases to
                    // "IN", which matches "INDIA" but not "SPAIN".
                    if (country.getCountryName().toUpperCase().startsWith(filterString
                            .toUpperCase())) {
                        tempList.add(country);
                    }
                }

                results.count = tempList.size();
                results.values = tempList;

            } else {
                synchronized (this) {
                    // The copied list object itself is returned, so after a reset the adapter
                    // displays the filter's own list.
                    results.values = allCountries;
                    results.count = allCountries.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // When nothing matches, the count is 0 and the previous list stays on screen instead
            // of becoming empty.
            if (results.count != 0) {
                // Filter calls publishResults on the UI thread, so the list swap and the refresh
                // happen there.
                updateCountries((ArrayList) results.values);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        holder.codeView.setText(countries.get(position).getCountryPhoneCode());
        holder.nameView.setText(countries.get(position).getCountryName());
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Returns the displayed list, possibly filtered, so a clicked position maps to the right
     * Country.
     */
    public ArrayList<Country> getCountries() {
        return countries;
    }

    protected class CountryViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView codeView;
        MyFontTextView nameView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            codeView = (MyFontTextView) itemView.findViewById(R.id.tvCountryCodeDigit);
            nameView = (MyFontTextView) itemView.findViewById(R.id.tvCountryName);
            itemView.findViewById(R.id.viewDiveCountry);
        }
    }

    private void updateCountries(ArrayList countries) {
        this.countries = countries;
    }

    @Override
    public Filter getFilter() {
        // The filter copies whichever list is current at the first call.
        if (this.filter == null)
            this.filter = new CountryFilter(countries);
        return this.filter;
    }
}
