/*
 * Shows a list of ProviderProfile entries in a RecyclerView, one simple_list_item_1 row per
 * profile with its first name, and narrows that list by a case-insensitive substring match on the
 * first name. getFilter creates one ItemFilter on its first call and reuses it after that. The
 * filter copies the adapter's list at that moment and searches only that copy. Android's Filter
 * runs performFiltering off the UI thread, and then publishResults on the UI thread replaces the
 * adapter's items reference and redraws, so onBindViewHolder and getItemCount read the new list.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ProviderProfile;

import java.util.ArrayList;

public class FilterableListAdapter
        extends RecyclerView.Adapter<FilterableListAdapter.ItemViewHolder> implements Filterable {
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
        itemViewHolder.text.setText(items.get(i).getFirstName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public ItemViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    /**
     * The list currently on screen: it starts as the caller's own list, and after filtering it
     * points to whatever list publishResults received.
     */
    private ArrayList<ProviderProfile> items;
    private Filter filter;

    public FilterableListAdapter(ArrayList<ProviderProfile> items) {
        this.items = items;
    }

    public ArrayList<ProviderProfile> getItems() {
        return items;
    }


    /**
     * This is the method to be used to get the instance of the Filter
     *
     * @return Filter Object
     */
    @Override
    public Filter getFilter() {
        // The filter is created on the first call only, so its copy of items is taken then;
        // profiles added to the list later are never searched.
        if (filter == null)
            filter = new ItemFilter(items);
        return filter;
    }

    private class ItemFilter extends Filter {
        private ArrayList<ProviderProfile> sourceItems;

        public ItemFilter(ArrayList<ProviderProfile> sourceItems) {
            this.sourceItems = new ArrayList<>();
            synchronized (this) {
                this.sourceItems.addAll(sourceItems);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String textFilter = charSequence.toString();
            FilterResults filterResults = new FilterResults();
            // A non-empty query keeps profiles whose lower-cased first name contains the
            // lower-cased query, so "an" matches both "Anna" and "Dan"; an empty query returns the
            // whole copy.
            if (textFilter != null && textFilter.length() > 0) {
                ArrayList<ProviderProfile> filteredItems = new ArrayList<>();
                for (ProviderProfile i : sourceItems) {
                    if (i.getFirstName().toLowerCase().contains(textFilter.toLowerCase())) {
                        filteredItems.add(i);
                    }
                }
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            } else {
                synchronized (this) {
                    filterResults.values = sourceItems;
                    filterResults.count = sourceItems.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // A result with zero matches is not published, so a query that matches nothing leaves
            // the previous rows on screen.
            if (results.count != 0) {
                items = (ArrayList<ProviderProfile>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
