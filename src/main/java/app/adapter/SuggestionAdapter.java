package app.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The chat screen's row of ready-made texts; tapping one hands it to the listener.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.Holder> {

    public interface SuggestionListener {
        void onSuggestion(String suggestion);
    }

    private final SuggestionListener listener;
    private ArrayList suggestions = new ArrayList();

    public SuggestionAdapter(SuggestionListener listener) {
        this.listener = listener;
    }

    public void setSuggestions(ArrayList suggestions) {
        this.suggestions = suggestions;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(24, 12, 24, 12);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String text = String.valueOf(suggestions.get(position));
        holder.text.setText(text);
        holder.text.setOnClickListener(v -> listener.onSuggestion(text));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView view) {
            super(view);
            text = view;
        }
    }
}
