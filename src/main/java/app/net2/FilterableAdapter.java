/*
 * RecyclerView adapter that shows filteredItems, the entries of items that the subclass's matches
 * accepts for the current query. applyFilter with a null or empty query copies all items at once;
 * any other query runs the Filter, which matches a snapshot of items taken under lock on a worker
 * thread, publishes on the main thread and then redraws through onFilterDone. setItems and
 * removeItem change items under the same lock and reapply the current query.
 */
package app.net2;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * An adapter that applies filters with a lock protected data set.
 */
public abstract class FilterableAdapter extends RecyclerView.Adapter implements Filterable {

    protected Context context;
    private final Object lock = new Object();
    protected ArrayList items = new ArrayList<>();
    protected ArrayList filteredItems = new ArrayList<>();
    /**
     * Null means no filter is applied; this is the query that removeItem and setItems reapply.
     */
    protected String currentQuery = null;
    private String requestedQuery = null;

    private final Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList snapshot;
            synchronized (lock) {
                snapshot = new ArrayList(items);
            }
            ArrayList result = new ArrayList(snapshot.size());
            for (Object item : snapshot) {
                if (matches(item, constraint.toString())) {
                    result.add(item);
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.count = result.size();
            filterResults.values = result;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // filteredItems and currentQuery are replaced only on the main thread, after filtering
            // finishes. Results of a query that a later applyFilter replaced are dropped.
            if (!constraint.toString().equals(requestedQuery)) {
                return;
            }
            currentQuery = constraint.toString();
            filteredItems = (ArrayList) results.values;
        }

    };

    public FilterableAdapter(Context context) {
        this.context = context;
    }

    /**
     * Runs on the main thread after publishResults, so the list is redrawn from the new
     * filteredItems; the count is not used.
     */
    private void onFilterDone(int count) {
        notifyDataSetChanged();
    }

    public void applyFilter(String query) {
        requestedQuery = query;
        if (query == null || query.isEmpty()) {
            filteredItems = new ArrayList(items);
            currentQuery = null;
            notifyDataSetChanged();
        } else {
            filter.filter(query, (count -> onFilterDone(count)));
        }
    }

    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    public void removeItem(Object item) {
        synchronized (lock) {
            items.remove(item);
            applyFilter(currentQuery);
        }
    }

    /**
     * The given list itself becomes items, not a copy, so later changes by the caller show up in
     * the next filter pass.
     */
    public void setItems(ArrayList items) {
        synchronized (lock) {
            this.items = items;
            applyFilter(currentQuery);
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode, so equal items, or distinct items with the same hash, share an
        // id.
        return filteredItems.get(position).hashCode();
    }

    /**
     * Called on the filter's worker thread once per snapshot item, with the query as a string.
     */
    protected abstract boolean matches(Object item, String query);

}
