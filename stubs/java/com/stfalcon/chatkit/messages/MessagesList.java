/*
 * Stand-in for the ChatKit library (not served on Maven Central): the list of chat messages, the
 * newest at the bottom. Scrolling up to the oldest message asks the adapter's load-more listener
 * for earlier ones.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MessagesList extends RecyclerView {
    public MessagesList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }

    public <MESSAGE extends app.chat.model.MessageData> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        super.setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                if (dy < 0 && manager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    adapter.onOldestShown();
                }
            }
        });
    }
}
