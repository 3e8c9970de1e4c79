package app.spot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearTwoTextBinding;

import java.util.ArrayList;

/**
 * The spot's queue summary: one row per entry of the last ZoneStatus's sum list, its name and
 * count (the spot twin of app.transit.CarListAdapter).
 */
public class SpotListAdapter extends RecyclerView.Adapter<SpotListAdapter.RowHolder> {
    private final Context context;
    private ArrayList items = new ArrayList();

    public SpotListAdapter(Context context) {
        this.context = context;
    }

    public void setData(ZoneStatus status) {
        items = status.getSumList();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LinearTwoTextBinding.inflate(LayoutInflater.from(context), parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ZoneStatus.SumItem item = (ZoneStatus.SumItem) items.get(position);
        holder.binding.primaryText.setText(item.getName());
        holder.binding.secondaryText.setText(String.valueOf(item.getCount()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final LinearTwoTextBinding binding;

        RowHolder(LinearTwoTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
