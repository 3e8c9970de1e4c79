package suggest;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import address.PlaceInfo;

import java.util.ArrayList;

import search.PlaceSearchTask;

/**
 * Address suggestions for the typed text: search runs a PlaceSearchTask and shows the places it
 * finds, major name over minor; only the answer to the latest search is kept.
 */
public class SuggestionAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<PlaceInfo> items = new ArrayList<>();
    private String lastQuery = "";

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    public void search(String text) {
        lastQuery = text;
        if (text.trim().isEmpty()) {
            clearItems();
            return;
        }
        PlaceSearchTask task = new PlaceSearchTask(result -> {
            if (text.equals(lastQuery)) {
                items = (ArrayList<PlaceInfo>) result;
                notifyDataSetChanged();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Object[]) new PlaceSearchTask.PlaceQuery[] {task.new PlaceQuery(text)});
    }

    public void clearItems() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        PlaceInfo place = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                place.getMajor().isEmpty() ? place.getMinor() : place.getMajor());
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                place.getMajor().isEmpty() ? place.getDesc() : place.getMinor());
        return view;
    }
}
