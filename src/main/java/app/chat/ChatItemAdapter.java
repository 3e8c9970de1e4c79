/*
 * Shows ChatFileItem rows in a RecyclerView, letting ListAdapter diff each submitted list and
 * inflating one card binding per row. Each bind passes the item to ChatViewHolder and installs a
 * click listener that reports the position and item to an optional ItemClickListener set through
 * setListener.
 */
package app.chat;

import app.binding.CardDetailBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;

public class ChatItemAdapter extends ListAdapter<ChatFileItem, ChatViewHolder> {

    private ItemClickListener listener = null;

    public ChatItemAdapter() {
        // Both checks use equals, so an item whose data changes counts as a different item, and
        // the diff shows a remove and an insert rather than an in-place change.
        super(new DiffUtil.ItemCallback<ChatFileItem>() {
            @Override
            public boolean areItemsTheSame(ChatFileItem oldItem, ChatFileItem newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areContentsTheSame(ChatFileItem oldItem, ChatFileItem newItem) {
                return oldItem.equals(newItem);
            }
        });
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardDetailBinding binding = CardDetailBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new ChatViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        bindItem(holder, position);
    }

    private void onItemClicked(int position, ChatFileItem item, View v) {

        // Clicks are ignored until a listener is set; passing null to setListener turns them off
        // again.
        if(listener != null)
            listener.onItemClick(position, item);
    }

    public void bindItem(ChatViewHolder holder, int position) {
        ChatFileItem item = getItem(position);
        holder.bind(item);

        // The lambda reads the holder's current adapter position at click time, so moves without
        // a rebind still report the right index together with the captured item.
        holder.getBinding().getRoot().setOnClickListener( v -> {
            int current = holder.getAdapterPosition();
            // NO_POSITION means the holder is being removed or is not laid out yet, so the click
            // is dropped.
            if (current != RecyclerView.NO_POSITION)
                onItemClicked(current, item, v);
        });
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int position, ChatFileItem item);
    }
}
