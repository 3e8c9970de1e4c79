/*
 * Handles a key press on an automatic dispatch popup whose details are held in
 * GlobalState.extraInfo. It replies with an "At/<workId>/..." text command through the task
 * manager, shows a message, and on an accepted key moves the shared state into duty. Keys 1 to 4
 * try to accept, 5 is a timeout and 6 gives up; key 7 is folded into 5 but still remembered as a
 * cancel. Each handled press then clears the popup info and posts STS on the EventBus, followed by
 * BG_PF for key 7 or PF otherwise. If no popup info is held, nothing happens; if dutyStatus is
 * already positive, the popup info is only cleared.
 */
package booking;

import android.util.Log;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.event.EventMessage;
import app.log.LogWriter;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.JsonMessages;

public abstract class AutoPopupHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, JSONObject message) throws JSONException {
        // When already on duty, a pending popup is dropped without any reply or event.
        if (GlobalState.dutyStatus > 0) {
            GlobalState.extraInfo = null;
            return;
        }
        if (GlobalState.extraInfo != null) {
            Log.d("AUTO_POPUP", "PopupPress.");
            // getInt throws JSONException when "argStr" is missing, and that leaves the method
            // before any state changes; the three optional fields fall back to -1.
            int key = message.getInt("argStr");
            int autoBid = message.optInt("auto_bid", -1);
            int distance = message.optInt("distance", -1);
            int duration = message.optInt("duration", -1);
            // This must be read before normalizeKey runs, because afterwards key 7 and key 5 look
            // the same.
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            JSONObject popupInfo = GlobalState.extraInfo;
            String workId = PopupHelper.getWorkId(popupInfo);
            StringBuilder stringBuilder;
            // Every key below 5 takes this path, including 0 and negative keys, not only 1 to 4.
            if (key < 5) {
                // A positive dispatchMode refuses the press with an "x" reply in place of the key,
                // and the duty state is left alone.
                if (GlobalState.dispatchMode > 0) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("At/");
                    stringBuilder.append(workId);
                    stringBuilder.append("/x/");
                    stringBuilder.append(DateFormats.formatCompactNow());
                    dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                    dphDriveTaskManager.showWarningMessage("已有確認單，不搶答");
                } else {
                    // When the order stage is idle, the reply code is -6 and the duty state is not
                    // changed.
                    if (GlobalState.isOrderStageIdle()) {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("At/");
                        stringBuilder.append(workId);
                        stringBuilder.append("/-6/");
                        stringBuilder.append(DateFormats.formatCompactNow());
                        dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                        dphDriveTaskManager.showWarningMessage("載客不接受派車");
                    } else {
                        // The accept reply is
                        // "At/<workId>/<key>/<time><location>/<autoBid>/<duration>/<distance>",
                        // with the location string joined straight onto the time. For example, key
                        // 2 with none of the optional fields gives
                        // "At/W1/2/<time><location>/-1/-1/-1".
                        String buildLocationString = GlobalState.buildLocationString();
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("At/");
                        stringBuilder.append(workId);
                        stringBuilder.append("/");
                        stringBuilder.append(key);
                        stringBuilder.append("/");
                        stringBuilder.append(DateFormats.formatCompactNow());
                        stringBuilder.append(buildLocationString);
                        stringBuilder.append("/");
                        stringBuilder.append(autoBid);
                        stringBuilder.append("/");
                        stringBuilder.append(duration);
                        stringBuilder.append("/");
                        stringBuilder.append(distance);
                        dphDriveTaskManager.sendGgsCmd(stringBuilder.toString());
                        // For key 0 or a negative key, getKeyText returns "", so the stored or
                        // shown label is empty.
                        String keyText = PopupHelper.getKeyText(key, popupInfo);
                        // With lastStatus 1 the key text is stored, not shown. It is cut before
                        // the first "分", so "5分鐘" becomes "5"; text without that character is kept
                        // whole.
                        if (GlobalState.lastStatus == 1) {
                            int minuteIndex = keyText.indexOf("分");
                            if (minuteIndex == -1) {
                                GlobalState.lastOrderState = keyText;
                            } else {
                                GlobalState.lastOrderState = keyText.substring(0, minuteIndex);
                            }
                        } else {
                            StringBuilder keyLabel = new StringBuilder();
                            keyLabel.append("『");
                            keyLabel.append(keyText);
                            keyLabel.append("』");
                            dphDriveTaskManager.showBeepMessage(keyLabel.toString() + " " + DateFormats.formatTimeNow());
                        }
                        // The duty flag is set and posted to dutyStatusLive before fireWorkReady
                        // and the "waitBc" wait are started, so any code they trigger already sees
                        // dutyStatus 1. Later presses then take the early exit above.
                        GlobalState.dutyStatus = 1;
                        GlobalState.dutyStatusLive.postValue(1);
                        GlobalState.dispatchMode = 0;
                        GlobalState.fareType = 0;
                        dphDriveTaskManager.fireWorkReady();
                        dphDriveTaskManager.scheduleWait(30L, "waitBc");
                        LogWriter logWriter = LogWriter.getInstance(dphDriveTaskManager);
                        // A mask-mode log entry tagged with the work id is queued only when
                        // loadingState is 1.
                        if (GlobalState.loadingState == 1) {
                            JSONObject maskLog = new JSONObject();
                            try {
                                maskLog.put("db", "log");
                                maskLog.put("action", "updateMaskMode");
                                maskLog.put("maskMode", 1);
                                maskLog.put("wid", workId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            logWriter.enqueue(maskLog);
                        }
                    }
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
            // Every key reaches this point, including one that no branch handles, such as 8. Such
            // a key sends nothing but still clears the popup and posts the events.
            GlobalState.extraInfo = null;
            EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STS", "")));
            // A cancel key posts BG_PF in place of PF.
            if (isCancelKey) {
                PopupHelper.postBackgroundPopupFlag(true);
            } else {
                EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("PF", "")));
            }
        }
    }
}
