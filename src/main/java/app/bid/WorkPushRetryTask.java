/*
 * Reacts to a work push for a work id. Nothing happens while dutyStatus is negative; otherwise a
 * notice is sent up first, and the work's notification is removed at the end. When duty is ready,
 * the work's bid notification and a matching stored alert are cleared, and the text is spoken if
 * either existed. When the push matches the active work in duty mode zero or on duty, it is
 * spoken, alerts stop, busy state, chat room and map are refreshed, and a status command is sent.
 */
package app.bid;

import app.net2.SpeechHelper;

import app.state.GlobalState;
import chat.store.ChatDatabase;
import app.task.BaseTask;

import android.os.Handler;
import android.os.Looper;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPushRetryTask extends BaseTask {

    private final String workId;
    private final String message;
    private final String secondaryMessage;

    /**
     * optString gives empty text for missing keys rather than throwing.
     */
    public WorkPushRetryTask(DphTaskManager service, JSONObject object) throws JSONException {
        super(service, object);
        workId = params.optString("workid");
        message = params.optString("msg");
        secondaryMessage = params.optString("msg2");
    }

    public void onWorkPush() {
        if (GlobalState.dutyStatus < 0)
            return;
        sendWorkNotice();

        // Spoken text is the secondary message, a space, then the main message.
        String voiceText = secondaryMessage + " " + message;
        boolean found = false;

        if (GlobalState.isDutyReady()) {
            // The result records whether a bid notification existed for this work id.
            boolean hasExistingBid = manager.removeNotificationByWorkId(workId);
            if (GlobalState.extraInfo != null) {
                found = GlobalState.extraInfo.optString("workid").equals(workId);
                manager.stopAlertPlayback();
                // A voice listener takes precedence; extraInfo is cleared and the beep played only
                // when there is none and the stored work id matched.
                if (manager.getVoiceListener() != null) {
                    manager.getVoiceListener().onAlert(workId, message);
                } else if (found) {
                    GlobalState.extraInfo = null;
                    manager.playSound("beep_5_20", 1);
                }
            }
            if (found || hasExistingBid)
                SpeechHelper.speak(manager, voiceText);
        } else if ((GlobalState.isDutyModeZero() || GlobalState.isDutyOn()) && workId.equals(GlobalState.activeWorkId)) {
            SpeechHelper.speak(manager, voiceText);
            if (GlobalState.isDutyModeZero() || GlobalState.isDutyActive()) {
                manager.stopAlertPlayback();

                if (!MainActivity.isActive) {
                    manager.showNotification("", message, "getWork",DphTaskManager.CODE_CLEAR_POP, null);
                    // Clears that notification after 15 seconds on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(this::refreshMainScreen, 15 * 1000);
                }
            }
            if (manager.getUiListener() != null) {
                manager.getUiListener().setBusy(false, "");
            }

            // With pointsText "1" the chat room for this work is finished, the database being
            // opened and closed around that call.
            if (GlobalState.pointsText.equals("1")) {
                ChatDatabase db = new ChatDatabase(manager);
                db.open();
                db.finishRoom(workId, false);
                db.close();
                ChatManager.getInstance().clearExpireChatMsg();
                ChatManager.getInstance().checkChatIconState();
            }
            manager.sendStatusCmd("STS", "");

            if (manager.getMapListener() != null)
                manager.getMapListener().onMapRefresh();
        }
        // Runs in every branch once the duty check passes, even when neither branch matched.
        manager.removeWorkNotification(workId);
    }

    private void refreshMainScreen() {
        manager.cancelNotification(DphTaskManager.CODE_CLEAR_POP);
    }

    private void sendWorkNotice() {
        manager.logDebug(workId + "/");
        // The notice carries the active work id, not the pushed one.
        manager.sendUpStr("", "", false, "" + GlobalState.activeWorkId);
    }
}
