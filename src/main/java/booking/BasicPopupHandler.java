/*
 * Handles a plain integer key press on a dispatch popup held in GlobalState.extraInfo, with the
 * same branching as the automatic handler. The accept reply is shorter: only the key and the time,
 * with no location, bid, duration or distance. The key text is always shown as a beep message, no
 * mask-mode log is queued, and neither STS nor PF is posted. On acceptance the shared state
 * changes in the same way: dutyStatus becomes 1 and is posted live, dispatchMode and fareType are
 * set to 0, then work-ready and the "waitBc" wait are started.
 */
package booking;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

import app.state.GlobalState;
import app.net2.DateFormats;

public abstract class BasicPopupHandler extends PopupHelper{
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key) {
        // While on duty, the popup is dropped without any reply.
        if (GlobalState.dutyStatus > 0) {
            GlobalState.extraInfo = null;
        } else if (GlobalState.extraInfo != null) {
            // This is captured before normalizeKey turns key 7 into 5.
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            JSONObject popupInfo = GlobalState.extraInfo;
            String workId = PopupHelper.getWorkId(popupInfo);
            StringBuilder stringBuilder;
            if (key < 5) {
                // dispatchMode is tested first, so a press that meets both conditions sends only
                // the "x" reply.
                if (GlobalState.dispatchMode > 0) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("At/");
                    stringBuilder.append(workId);
                    stringBuilder.append("/x/");
                    stringBuilder.append(DateFormats.formatCompactNow());
                    dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                    dphDriveTaskManager.showWarningMessage("已有確認單，不搶答");
                } else if (GlobalState.isOrderStageIdle()) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("At/");
                    stringBuilder.append(workId);
                    stringBuilder.append("/-6/");
                    stringBuilder.append(DateFormats.formatCompactNow());
                    dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                    dphDriveTaskManager.showWarningMessage("載客不接受派車");
                } else {
                    // For example, key 3 with workId W1 sends "At/W1/3/<compact time>".
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("At/");
                    stringBuilder.append(workId);
                    stringBuilder.append("/");
                    stringBuilder.append(key);
                    stringBuilder.append("/");
                    stringBuilder.append(DateFormats.formatCompactNow());
                    dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                    // Keys below 1 also reach here, and getKeyText gives "" for them, so the label
                    // shows empty brackets.
                    String keyText = PopupHelper.getKeyText(key, popupInfo);
                    StringBuilder keyLabel = new StringBuilder();
                    keyLabel.append("『");
                    keyLabel.append(keyText);
                    keyLabel.append("』");
                    dphDriveTaskManager.showBeepMessage(keyLabel.toString() + " " + DateFormats.formatTimeNow());
                    // Once dutyStatus is 1, every later press takes the first branch until
                    // something else lowers it.
                    GlobalState.dutyStatus = 1;
                    GlobalState.dutyStatusLive.postValue(1);
                    GlobalState.dispatchMode = 0;
                    GlobalState.fareType = 0;
                    dphDriveTaskManager.fireWorkReady();
                    dphDriveTaskManager.scheduleWait(30L, "waitBc");
                }
            } else if (key == 6) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("At/");
                stringBuilder.append(workId);
                stringBuilder.append("/b/");
                stringBuilder.append(DateFormats.formatCompactNow());
                dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                dphDriveTaskManager.showBeepMessage("放棄鍵 " + DateFormats.formatTimeNow());
                dphDriveTaskManager.resetState();
            } else if (key == 5) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("At/");
                stringBuilder.append(workId);
                stringBuilder.append("/0/");
                stringBuilder.append(DateFormats.formatCompactNow());
                dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                dphDriveTaskManager.showWarningMessage("逾時未按鍵");
                dphDriveTaskManager.resetState();
            }
            GlobalState.extraInfo = null;
            // The only event posted is BG_PF, and only for key 7; every other key posts nothing.
            PopupHelper.postBackgroundPopupFlag(isCancelKey);
        }
    }
}
