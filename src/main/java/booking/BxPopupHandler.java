/*
 * Handles a key press on a bx popup by showing a timed warning only; it sends nothing to the
 * server. Keys 1 to 4 read the message's "data" object: in one-bid mode a fixed text is shown,
 * otherwise the text is built around the "keyText" value. Keys 5 (with 7 folded in) and 6 show
 * fixed texts. Afterwards the popup info is cleared and STS is posted, then BG_PF for key 7 or PF
 * otherwise.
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

public abstract class BxPopupHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key, JSONObject message) throws JSONException {
        if (GlobalState.dutyStatus > 0) {
            GlobalState.extraInfo = null;
        } else if (GlobalState.extraInfo != null) {
            Log.d("AUTO_POPUP", "PopupPress.");
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            // This throws when "data" is missing, even for keys 5 and 6, and then the popup info
            // stays set.
            JSONObject data = message.getJSONObject("data");
            StringBuilder stringBuilder;
            // Keys 0 and below fall outside every branch here and show no message.
            if (key >= 1 && key <= 4) {
                // This is false when the field is absent or cannot be read as a boolean.
                boolean oneBidMode = data.optBoolean("isOneBidMode", false);
                // A missing keyText gives "", which leaves nothing between the fixed words of the
                // message.
                String keyText = data.optString("keyText");
                if (oneBidMode) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(DateFormats.formatTimeNow());
                    stringBuilder.append("『正、副車要去鍵』");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                } else {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(DateFormats.formatTimeNow());
                    stringBuilder.append("『正、副車");
                    stringBuilder.append(keyText);
                    stringBuilder.append("鍵』");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                }
            } else if (key == 5) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append("正、副車逾時未答。首頁設2公里自動派，好單不漏接。打Ｘ，不擋後單。");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            } else if (key == 6) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append("正、副車按放棄");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            }
            // This runs for every key value, shown or not.
            GlobalState.extraInfo = null;
            Log.d("POPUP_INFO", "popupinfo = null, bx press");
            EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STS", "")));
            if (isCancelKey) {
                PopupHelper.postBackgroundPopupFlag(true);
            } else {
                EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("PF", "")));
            }
        }
    }
}
