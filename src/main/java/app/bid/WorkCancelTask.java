/*
 * Handles the cancellation of one work order. It does nothing while duty status is negative;
 * otherwise it sends an "ABdy" command for the work id. When the driver is ready it clears that
 * order's pending offer. When the order is the active one it notifies, plays a voice prompt, may
 * show a system notification, closes the chat room, resets manager state and refreshes the map.
 * Past the first check, every path ends by cancelling the timer stored under the work id.
 */
package app.bid;

import app.state.GlobalState;

import android.os.Handler;
import android.os.Looper;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import chat.store.ChatDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import app.task.BaseTask;

/*
 * WorkCancelTask 負責處理叫車流程中的「取消派工」。
 * 主要功能包含：
 * 1. 解析訂單資訊並確認取消時點狀態。
 * 2. 發送取消通知給調派端，更新地圖與 UI。
 * 3. 視情況播放提示音、移除聊天室資料並重置狀態。
 */
public class WorkCancelTask extends BaseTask {
    /**
     * All three values are read once in the constructor with optString, so a missing key becomes
     * an empty string.
     */
    private final String workId;   // 取消的工單編號
        private final String message; // 第一段提醒文字
        private final String message2; // 第二段提醒文字

    public WorkCancelTask(DphTaskManager manager, JSONObject data)
            throws JSONException {
        super(manager, data);
        // 解析工單編號與顯示用文字
        this.workId = this.params.optString("workid");
        this.message = this.params.optString("msg");
        this.message2 = this.params.optString("msg2");
    }

    /**
     * Scheduled 15 seconds after the cancel notification is shown, so that notification does not
     * stay up.
     */
    private void resetPending() {
        // 清除通知
        this.manager.cancelNotification(DphTaskManager.CODE_CLEAR_POP);
    }

    /**
     * Send failures are swallowed, so the rest of the cancellation still runs.
     */
    private void sendCancelCommand() {
        // 回報取消指令
        JSONObject request = new JSONObject();
        try {
            request.put("cmd", "ABdy");
            request.put("wid", this.workId);
            this.manager.sendUpJson("dph", "ggs", false, request.toString());
        } catch (Exception e) {

        }
    }

    public void onWorkCancel() {
        if (GlobalState.dutyStatus < 0)
            return;
        sendCancelCommand();
        String notificationText = "▼ " + this.message2 + " " + this.message;
        boolean isTargetOrder = false;
        boolean notificationCanceled = false;

        // 待命狀態：移除此工單的通知並停止相關提示
        if (GlobalState.isDutyReady()) {
            // Whether a notification for this work id existed decides, together with
            // isTargetOrder, whether the user is told.
            notificationCanceled = this.manager.removeNotificationByWorkId(this.workId);
            if (GlobalState.extraInfo != null) {
                isTargetOrder = GlobalState.extraInfo.optString("workid")
                        .equals(this.workId);
                // Alert playback stops whenever extraInfo is set, even if it belongs to another
                // order. A voice listener takes precedence; only without one, and only for the
                // matching order, is extraInfo cleared and the beep played.
                this.manager.stopAlertPlayback();
                if (this.manager.getVoiceListener() != null) {
                    this.manager.getVoiceListener().onAlert(this.workId, this.message);
                } else if (isTargetOrder) {
                    GlobalState.extraInfo = null;
                    this.manager.playSound("beep_5_20", 1);
                }
            }
            // 僅在與此工單相關時顯示提示
            if (isTargetOrder || notificationCanceled) {
                this.manager.notifyUser(notificationText);
            }
        } else if ((GlobalState.isDutyModeZero() || GlobalState.isDutyOn()) &&
                this.workId.equals(GlobalState.activeWorkId)) {
            this.manager.notifyUser(notificationText);

            if (GlobalState.isDutyModeZero() || GlobalState.isDutyActive()) {
                this.manager.playVoiceBd();

                if (!MainActivity.isActive) {
                    this.manager.showNotification(
                            "客戶取消",
                            this.message, "getWork",
                            DphTaskManager.CODE_CLEAR_POP, null);

                        WorkCancelTask self = this;
                        // Runs on the main looper after 15000 ms, so it works even when this
                        // method runs on another thread.
                        new Handler(Looper.getMainLooper()).postDelayed(
                        self::resetPending, 15000);
                }
            }
            // 取消後解除忙碌狀態
            if (this.manager.getUiListener() != null) {
                this.manager.getUiListener().setBusy(false, "");
            }
            // Chat cleanup runs only when pointsText is "1". The database is opened and closed
            // around finishRoom for this work id.
            if (GlobalState.pointsText.equals("1")) {
                ChatDatabase db = new ChatDatabase(this.manager);
                db.open();
                db.finishRoom(this.workId, false);
                db.close();
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
            // State is reset after the chat cleanup and before the map refresh, so the refresh
            // sees the reset state.
            this.manager.resetState();
            if (this.manager.getMapListener() != null) {
                this.manager.getMapListener().onMapRefresh();
            }
        }
        // Matches the key that BidRequestTask.startCountdown uses, so a pending countdown for this
        // order never sends its reread report.
        this.manager.cancelTimer(this.workId);
    }
}
