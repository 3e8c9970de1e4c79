/*
 * Builds a small selection panel of three buttons that forwards taps to the host activity, which
 * is either a chat screen or a post-chat screen. onCreateView inflates the layout and hands it to
 * initViews, which wires each button and then applies colors. The first two buttons call the
 * host's openCamera and openGallery, and the third calls hideChatSelect. Hosts of any other type
 * get no action on tap. Colors come from ResourceUtils, and the panel and the third button use the
 * same background drawable.
 */
package app.chat;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatpost.activity.PostChatActivity;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;

import app.net2.ResourceUtils;

public class ChatFragment extends Fragment {


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("[FCS]", "onCreateView");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_chat_select, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        Log.d("[FCS]", "initView");

        initFirstButton(view);
        initsecondButton(view);
        initThirdButton(view);
        // initColors runs last and looks the three buttons up again by the same ids, so those ids
        // must stay in the layout.
        initColors(view);
    }

    private void initFirstButton(View view) {
        Button firstButton = view.findViewById(R.id.first_button);
        firstButton.setVisibility(Button.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[FCS]", "onClick");
                // The host is read at click time, so a tap after detachment finds null, matches
                // neither branch and does nothing.
                Activity activity = getActivity();
                if(activity instanceof ChatActivity)
                    ((ChatActivity) getActivity()).openCamera();
                else if(activity instanceof PostChatActivity)
                    ((PostChatActivity) getActivity()).openCamera();
            }
        });
    }

    private void initsecondButton(View view) {
        Button secondButton = view.findViewById(R.id.second_button);
        secondButton.setVisibility(Button.VISIBLE);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[FCS]", "onClick");
                Activity activity = getActivity();
                if(activity instanceof ChatActivity)
                    ((ChatActivity) getActivity()).openGallery();
                else if(activity instanceof PostChatActivity)
                    ((PostChatActivity) getActivity()).openGallery();
            }
        });
    }

    private void initThirdButton(View view) {
        Button button = view.findViewById(R.id.third_button);

        // Unlike the first two buttons, this host reference is captured once when the view is
        // built and is passed to every later click.
        Activity activity = getActivity();

        // Without a host, the button keeps the background from the layout.
        if(activity != null)
            button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.chat_select_bg));

        button.setVisibility(Button.VISIBLE);
        button.setOnClickListener(v -> handleClick(activity, v));
    }

    /**
     * The type test uses the captured activity, while the cast fetches getActivity() again when
     * the click happens.
     */
    private void handleClick(Activity activity, View view) {
        Log.d("[FCS]", "onClick");
        if (activity instanceof ChatActivity) {
            ((ChatActivity) getActivity()).hideChatSelect();
        } else if (activity instanceof PostChatActivity) {
            ((PostChatActivity) getActivity()).hideChatSelect();
        }
    }

    private void initColors(View view) {
        LinearLayout line1 = view.findViewById(R.id.line_1);
        // The two divider lines use separate color resources, while all three button labels share
        // one text color.
        line1.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.chat_select_line));
        LinearLayout line2 = view.findViewById(R.id.line_2);
        line2.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.chat_select_line2));
        Button firstButton = view.findViewById(R.id.first_button);
        Button secondButton = view.findViewById(R.id.second_button);
        Button thirdButton = view.findViewById(R.id.third_button);
        firstButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.chat_select_text));
        secondButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.chat_select_text));
        thirdButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.chat_select_text));

        LinearLayout background = view.findViewById(R.id.chat_select);

        // Without a host, the panel keeps the background from the layout.
        if(getActivity() != null)
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.chat_select_bg));
    }
}
