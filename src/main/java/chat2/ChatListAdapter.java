/*
 * Lists chat rooms in a filterable RecyclerView adapter. The filter keeps rooms whose name
 * contains the query, and each bound row shows the room name along with the content and HH:mm time
 * of that room's newest stored message.
 */
package chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.MessageDao;
import app.net2.FilterableAdapter;

import com.zalsalix.onedrv.onedrive.R;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatListAdapter extends FilterableAdapter {

    public ChatListAdapter(Context context) {
        super(context);
    }

    /**
     * The substring match is case-sensitive, and rooms without a name never match. A null item
     * throws before the cast.
     */
    @Override
    protected boolean matches(Object item, String query) {
        // type check of the item
        java.util.Objects.requireNonNull(item);
        return nameContains((Room) item, query);
    }

    protected boolean nameContains(Room room, String query) {
        return room.getName() != null && room.getName().contains(query);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_room, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChatViewHolder) holder, position);
    }

    /**
     * Opens a MessageDao on every bind and closes it after one lookup by the room's topic; with no
     * stored message, both subtitle and time stay blank.
     */
    public void bindItem(ChatViewHolder holder, int position) {
        // type check of the item
        Room room = (Room) getItem(position);
        holder.titleView.setText(room.getName());
        // The room's newest message in the message store (MqttManager keeps each under its topic).
        MessageDao dao = new MessageDao(context).open();
        ChatMessage last = dao.getLastMessage(room.getTopic());
        dao.close();
        holder.subtitleView.setText(last == null ? "" : last.getContent());
        // Timestamps are epoch seconds, so they are scaled to milliseconds; the time is formatted
        // in the device's default time zone.
        holder.timeView.setText(last == null ? "" : new SimpleDateFormat("HH:mm").format(new Date(last.getTimestamp() * 1000L)));
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat the lookups.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView priceView;
        private TextView timeView;
        private ImageView thumbnailView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.chat_room_thumb);
            titleView = itemView.findViewById(R.id.secondary_text);
            subtitleView = itemView.findViewById(R.id.chat_room_subtitle);
            priceView = itemView.findViewById(R.id.action_view);
            timeView = itemView.findViewById(R.id.chat_room_time);
        }
    }
}
