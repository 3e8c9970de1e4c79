/*
 * Handles a key press on a bx2 popup by showing a timed warning on the device; it sends no command
 * to the server. Keys 5 (including key 7 after folding) and 6 each get a fixed message, while keys
 * 1 to 4 show nothing. Each handled press clears GlobalState.extraInfo and posts STS, then BG_PF
 * for key 7 or PF otherwise.
 */
package booking;

import android.util.Log;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.event.EventMessage;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.JsonMessages;

public abstract class Bx2PopupHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key, JSONObject message) throws JSONException {
        if (GlobalState.dutyStatus > 0) {
            GlobalState.extraInfo = null;
        } else if (GlobalState.extraInfo != null) {
            Log.d("AUTO_POPUP", "PopupPress.");
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            // The result is not used, but getJSONObject throws JSONException when "data" is
            // absent. The press then ends before the popup info is cleared or any event is posted.
            message.getJSONObject("data");
            StringBuilder stringBuilder;
            if (key == 5) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append(" 逾時未答。首頁設2公里自動派，好單不漏接。打Ｘ，不擋後單。");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            } else if (key == 6) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append(" 按放棄");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            }
            // This is cleared for every key, including those that showed no message.
            GlobalState.extraInfo = null;
            Log.d("POPUP_INFO", "popupinfo = null, bx2 press");
            EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STS", "")));
            if (isCancelKey) {
                PopupHelper.postBackgroundPopupFlag(true);
            } else {
                EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("PF", "")));
            }
        }
    }
}
