package suggest;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import address.PlaceInfo;

import java.util.ArrayList;

import search.PlaceSearchTask;

/**
 * Address suggestions for the typed text: search runs a PlaceSearchTask and shows the places it
 * finds, major name over minor; only the answer to the latest search is kept.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.Holder> {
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

    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PlaceInfo place = items.get(position);
        holder.main.setText(place.getMajor().isEmpty() ? place.getMinor() : place.getMajor());
        holder.sub.setText(place.getMajor().isEmpty() ? place.getDesc() : place.getMinor());
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView main;
        final TextView sub;

        Holder(View view) {
            super(view);
            main = view.findViewById(android.R.id.text1);
            sub = view.findViewById(android.R.id.text2);
        }
    }
}
