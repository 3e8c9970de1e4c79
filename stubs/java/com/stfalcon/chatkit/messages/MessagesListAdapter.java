/*
 * Stand-in for the ChatKit library (not served on Maven Central): holds the chat messages, newest
 * first (one added with scroll brings its list to it), and shows each as its sender's name, its text (or, for a message with no text, the image
 * its sender name points at) and its time. Own messages, whose sender id is the one given, sit on
 * the right. Clicks, long clicks and clicks on a registered child view go to their listeners; a
 * long click also toggles the message's selection, reported as the count of selected messages.
 */
package com.stfalcon.chatkit.messages;

import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.chat.model.MessageData;
import app.chat.model.NamedItem;

public class MessagesListAdapter<MESSAGE extends MessageData>
        extends RecyclerView.Adapter<MessagesListAdapter.MessageHolder> {

    public interface OnMessageClickListener<MESSAGE> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnMessageViewClickListener<MESSAGE> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    private static final int PAGE_SIZE = 20;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private final Set<String> selected = new HashSet<>();
    private final SparseArray<OnMessageViewClickListener<MESSAGE>> viewClickListeners = new SparseArray<>();
    private OnMessageClickListener<MESSAGE> clickListener;
    private OnMessageLongClickListener<MESSAGE> longClickListener;
    private OnLoadMoreListener loadMoreListener;
    private SelectionListener selectionListener;
    private RecyclerView list;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message; with scroll, the list moves to it. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && list != null) list.scrollToPosition(0);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        list = null;
    }

    /** Replaces the message with the same id; false when there is none. */
    public boolean update(MESSAGE message) {
        return update(message.getText(), message);
    }

    public boolean update(String oldId, MESSAGE message) {
        int position = getMessagePositionById(oldId);
        if (position < 0) return false;
        items.set(position, message);
        notifyItemChanged(position);
        return true;
    }

    public int getMessagePositionById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id != null && id.equals(items.get(i).getText())) return i;
        }
        return -1;
    }

    public MESSAGE getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        clear(true);
    }

    public void clear(boolean notifyDataSetChanged) {
        items.clear();
        selected.clear();
        if (notifyDataSetChanged) notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        clickListener = listener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> listener) {
        longClickListener = listener;
    }

    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        viewClickListeners.put(viewId, listener);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void enableSelectionMode(SelectionListener listener) {
        selectionListener = listener;
    }

    void onOldestShown() {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(items.size() / PAGE_SIZE, items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        MESSAGE message = items.get(position);
        boolean own = message.getSender() != null && senderId.equals(message.getSender().getId());
        ((LinearLayout) holder.itemView).setGravity(own ? Gravity.END : Gravity.START);
        holder.name.setText(message.getSender() == null ? "" : message.getSender().getName());
        String content = message.getContent();
        String imageUrl = message instanceof NamedItem.SenderAware ? ((NamedItem.SenderAware) message).getSenderName() : null;
        boolean image = (content == null || content.isEmpty()) && imageUrl != null;
        holder.text.setText(content);
        holder.text.setVisibility(content == null ? View.GONE : View.VISIBLE);
        holder.image.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image && imageLoader != null) {
            imageLoader.loadImage(holder.image, imageUrl, null);
        }
        holder.time.setText(message.getDate() == null ? "" : DateFormat.format("HH:mm", message.getDate()));
        holder.itemView.setSelected(selected.contains(message.getText()));
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onMessageClick(message);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (selectionListener != null) {
                if (!selected.remove(message.getText())) selected.add(message.getText());
                v.setSelected(selected.contains(message.getText()));
                selectionListener.onSelectionChanged(selected.size());
            }
            if (longClickListener != null) longClickListener.onMessageLongClick(message);
            return true;
        });
        for (int i = 0; i < viewClickListeners.size(); i++) {
            View child = holder.itemView.findViewById(viewClickListeners.keyAt(i));
            OnMessageViewClickListener<MESSAGE> listener = viewClickListeners.valueAt(i);
            if (child != null) child.setOnClickListener(v -> listener.onMessageViewClick(v, message));
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView text;
        final ImageView image;
        final TextView time;

        MessageHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            name = new TextView(parent.getContext());
            text = new TextView(parent.getContext());
            image = new ImageView(parent.getContext());
            time = new TextView(parent.getContext());
            // each as wide as its content, so the row's gravity puts own messages on the right
            row.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(image, new LinearLayout.LayoutParams(400, 400));
            row.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
