package app.advertising;

import app.binding.LinearCompatTwoTextBinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists AdItem entries. setItems replaces the whole list.
 */
public class AdListAdapter extends RecyclerView.Adapter<AdListAdapter.AdViewHolder> {
    private ArrayList items = new ArrayList();
    private OnItemClickListener itemClickListener;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AdListAdapter(Context context) {
        this.context = context;
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        LinearCompatTwoTextBinding binding;

        public AdViewHolder(LinearCompatTwoTextBinding linearCompatTwoTextBinding) {
            super(linearCompatTwoTextBinding.getRoot());
            this.binding = linearCompatTwoTextBinding;
        }
    }

    private void notifyItemClick(AdViewHolder viewHolder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, viewHolder.getAdapterPosition());
        }
    }

    public void bindItem(AdViewHolder viewHolder, int pos) {
        AdItem item = (AdItem) items.get(pos);
        viewHolder.binding.primaryText.setText(item.description);
        // imageUrl must not be null. Visibility is set in both branches because recycled holders
        // keep their last state.
        if (item.imageUrl.length() == 0) {
            viewHolder.binding.secondaryText.setVisibility(View.GONE);
        } else {
            viewHolder.binding.secondaryText.setVisibility(View.VISIBLE);
            viewHolder.binding.secondaryText.setText(item.imageUrl);
        }
        // Disabled items are shown faded
        if (!item.enabled) {
            // Alpha is set both ways for the same recycling reason.
            viewHolder.binding.primaryText.setAlpha(0.2f);
        } else {
            viewHolder.binding.primaryText.setAlpha(1.0f);
        }
        // A click is forwarded only while a listener is set.
        viewHolder.binding.getRoot().setOnClickListener(view -> notifyItemClick(viewHolder, view));
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearCompatTwoTextBinding binding = LinearCompatTwoTextBinding.inflate(LayoutInflater.from(context), viewGroup, false);
        return new AdViewHolder(binding);
    }

    public void setItems(ArrayList newItems) {
        // Copies the entries, so later changes to the caller's list do not reach the adapter until
        // setItems is called again.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(AdViewHolder adViewHolder, int position) {
        bindItem(adViewHolder, position);
    }
}
