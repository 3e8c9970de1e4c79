/*
 * Drives one shared floating chat button. bind finds the button in an activity, and refresh
 * queries the chat database, then either hides the button or shows it with an icon for the current
 * state. A tap inside a chat screen opens the chat list for a result. The singleton keeps the last
 * bound button, so refresh acts on the most recent activity and changes no view before bind.
 * getSelectionState opens and closes its own database connection on each call.
 */
package app.chat;

import chat.store.ChatDatabase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatListActivity;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;

import java.util.ArrayList;

/**
 * 多功能選單按鈕管理器。
 * 提供單例存取與動態狀態更新功能。
 */
public class MultiButtonManager {

    // 單例實例
    private static MultiButtonManager instance;

    // UI 元件：按鈕
    private ImageButton button;

    // 日誌標籤
    private final String TAG = MultiButtonManager.class.getSimpleName();

    // 單例取得點
    public static MultiButtonManager getInstance() {
        if (instance == null) {
            instance = new MultiButtonManager();
        }
        return instance;
    }

    /**
     * 根據聊天室資料狀態判斷按鈕狀態。
     *
     * @return 0: 無聊天室、1: 所有聊天已完成、2: 尚有未完成聊天
     */
    private int getSelectionState() {

        // 準備載入聊天室資料
        ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());

        int count = 0;
        db.open();

        // 未完成聊天室
        ArrayList<ChatFileItem> notFinishedRooms = db.getNotFinishedRooms();
        // The rooms come back as a list, so its size can be read after the connection is closed.
        db.close();
        count = notFinishedRooms.size();
        if (count == 0) {
            // 無聊天室
            return 0;
        } else {
            // 是否有未完成的聊天
            boolean unfinished = false;
            // The loop does not stop at the first match, and any room not done gives state 2; for
            // example, [done, not done] gives 2 and [done, done] gives 1.
            for (int i = 0; i < notFinishedRooms.size(); i++) {
                if (!notFinishedRooms.get(i).isDone()) {
                    unfinished = true;
                }
            }
            // 根據是否有未完成聊天來設定按鈕狀態
            return unfinished ? 2 : 1;
        }
    }

    /**
     * 控制按鈕顯示。
     *
     * @param on true 為顯示，false 為隱藏並取消動畫
     */
    private void setButtonVisible(boolean on) {
        Log.d(TAG, "setMultiBtnVisible, visible=" + on);
        if (button != null) {
            if (on) {
                button.setVisibility(View.VISIBLE);
            } else {
                // Hiding also stops any animation running on the button.
                button.clearAnimation();
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根據狀態切換按鈕圖示。
     *
     * @param hasUnfinished 是否尚有未完成聊天
     */
    private void setButtonIcon(boolean hasUnfinished) {
        if (button != null) {
            // State 2 shows the new-chat icon, and state 1 shows the plain chat icon.
            button.setImageResource(hasUnfinished ? R.drawable.ic_chat_new : R.drawable.ic_chat_on);
        }
    }

    /**
     * 取得 ImageButton 並設置點擊事件。
     */
    public void bind(Activity activity) {
        button = activity.findViewById(R.id.multi_button);
        // refresh runs right after the lookup, so visibility and icon match the database before
        // the first tap.
        refresh(); // 根據狀態更新按鈕顯示
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 點擊後清除動畫
                button.clearAnimation();
                // 從聊天室開啟聊天室列表
                if (activity instanceof ChatActivity) {
                    // The list screen and the activity's result handling receive the fromChatRoom
                    // flag and request code 1108; tapping in any other activity only clears the
                    // animation.
                    Intent intent = new Intent(activity, ChatListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromChatRoom", true);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, 1108);
                }
            }
        });
    }

    /**
     * 重新查詢狀態並更新按鈕（圖示與顯示）。
     */
    public void refresh() {
        int selectionState = getSelectionState();
        if (selectionState == 0) {
            setButtonVisible(false);
        } else {
            setButtonVisible(true);
            // Since state 0 is handled above, this is true only for state 2.
            setButtonIcon(selectionState != 1);
        }
    }
}
