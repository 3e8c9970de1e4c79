package app.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearTwoTextBinding;

import java.util.ArrayList;

/**
 * The car list of a site: one row per summary of the last valid SiteStatus, its name and count.
 */
public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.RowHolder> {
    private final Context context;
    private ArrayList summaries = new ArrayList();

    public CarListAdapter(Context context) {
        this.context = context;
    }

    public void setStatus(SiteStatus status) {
        summaries = status.getSummaries();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LinearTwoTextBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        SiteStatus.Summary summary = (SiteStatus.Summary) summaries.get(position);
        holder.binding.primaryText.setText(summary.getName());
        holder.binding.secondaryText.setText(String.valueOf(summary.getCount()));
    }

    @Override
    public int getItemCount() {
        return summaries.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final LinearTwoTextBinding binding;

        RowHolder(LinearTwoTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
