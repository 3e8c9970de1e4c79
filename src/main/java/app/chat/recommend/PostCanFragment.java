package app.chat.recommend;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.post.PostCanManager;

import com.zalsalix.onedrv.onedrive.chatpost.activity.PostChatActivity;

import java.util.ArrayList;

import model.PostCanItem;

/**
 * PostChatActivity's panel of ready-made messages for the post "mPostUid", as PostCanManager looked
 * them up: a row of tabs and the selected tab's messages. A tab tap goes to the activity, which
 * hands it back here; a message tap sends that message and closes the panel.
 */
public class PostCanFragment extends Fragment {
    private ArrayList<PostCanItem.Tab> tabs = new ArrayList<>();
    private LinearLayout messages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PostChatActivity chat = (PostChatActivity) getActivity();
        PostCanItem item = PostCanManager.getInstance().getItem(getArguments().getString("mPostUid"));
        if (item != null) tabs = item.getTabs();

        LinearLayout panel = new LinearLayout(chat);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabRow = new LinearLayout(chat);
        panel.addView(tabRow);
        TextView back = textView("返回");
        back.setOnClickListener(chat::backFromCanMsg);
        tabRow.addView(back);
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = textView(tabs.get(i).getName());
            tab.setTag(i);
            tab.setOnClickListener(chat::FPCTabOnClick);
            tabRow.addView(tab);
        }
        messages = new LinearLayout(chat);
        messages.setOrientation(LinearLayout.VERTICAL);
        panel.addView(messages);
        if (!tabs.isEmpty()) FPCTabOnClick(tabRow.getChildAt(1));
        return panel;
    }

    /** A tab of the panel was tapped (forwarded by PostChatActivity): it becomes the selected one and its messages show. */
    public void FPCTabOnClick(View view) {
        ViewGroup tabRow = (ViewGroup) view.getParent();
        for (int i = 1; i < tabRow.getChildCount(); i++) {
            View tab = tabRow.getChildAt(i);
            tab.setSelected(tab == view);
            ((TextView) tab).setTextColor(Color.parseColor(tab == view ? "#007AFF" : "#8C000000"));
        }
        messages.removeAllViews();
        for (String text : tabs.get((Integer) view.getTag()).getMsgs()) {
            TextView message = textView(text);
            message.setOnClickListener(v -> {
                PostChatActivity chat = (PostChatActivity) getActivity();
                chat.onSubmit(text);
                chat.backFromCanMsg(v);
            });
            messages.addView(message);
        }
    }

    private TextView textView(String text) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setPadding(24, 16, 24, 16);
        return view;
    }
}
