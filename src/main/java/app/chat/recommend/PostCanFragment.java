package app.chat.recommend;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * PostChatActivity's panel of ready-made post messages for the post "mPostUid", whose settings
 * PostCanManager looks up. PostCanItem holds no entries yet, so the panel stays empty.
 */
public class PostCanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        return panel;
    }

    /** A tab of the panel was tapped (forwarded by PostChatActivity): it becomes the selected one. */
    public void FPCTabOnClick(View view) {
        ViewGroup tabs = (ViewGroup) view.getParent();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(tabs.getChildAt(i) == view);
        }
    }
}
