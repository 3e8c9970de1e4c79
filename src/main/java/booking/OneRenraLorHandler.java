/*
 * Handles a key press on this kind of popup by showing a timed warning only; it sends no command
 * to the server. Keys 5 (with 7 folded in) and 6 show fixed texts. Keys 1 to 4 show either a fixed
 * text in one-bid mode or a text built from the data's "keyText". Afterwards the popup info is
 * cleared and STS is posted, then BG_PF for key 7 or PF otherwise.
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

public abstract class OneRenraLorHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key, JSONObject message) throws JSONException {
        if (GlobalState.dutyStatus > 0) {
            GlobalState.extraInfo = null;
        } else if (GlobalState.extraInfo != null) {
            Log.d("AUTO_POPUP", "PopupPress.");
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            // This is read before branching, so a missing "data" throws even for keys 5 and 6, and
            // the popup info stays set.
            JSONObject data = message.getJSONObject("data");
            StringBuilder stringBuilder;
            // Keys outside 1 to 4 other than 5 and 6, such as 0 or 8, show nothing.
            if (key < 1 || key > 4) {
                if (key == 5) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(DateFormats.formatTimeNow());
                    stringBuilder.append(" 班出逾時未答。享優先權的頭班未出，會被除班，停止報班幾分鐘。建議您首頁按增收，打開班出單蓋過其他單，避免班出單被擋");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                } else if (key == 6) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(DateFormats.formatTimeNow());
                    stringBuilder.append(" 班出按放棄，享優先權頭班未出會被除班與禁班");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                }
            } else if (data.optBoolean("isOneBidMode", false)) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append("『班出要去鍵』");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            } else {
                // A missing keyText becomes "".
                String keyText = data.optString("keyText");
                stringBuilder = new StringBuilder();
                stringBuilder.append(DateFormats.formatTimeNow());
                stringBuilder.append("『班出");
                stringBuilder.append(keyText);
                stringBuilder.append("鍵』");
                dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
            }
            GlobalState.extraInfo = null;
            EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STS", "")));
            if (isCancelKey) {
                PopupHelper.postBackgroundPopupFlag(true);
            } else {
                EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("PF", "")));
            }
        }
    }
}
