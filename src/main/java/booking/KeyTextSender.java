/*
 * Shows a warning for a booking key press. The key text comes from the "data" object of the JSON
 * passed in, not from extraInfo, which only gates the call and is cleared at the end along with
 * posting the popup flag.
 */
package booking;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

import app.net2.DateFormats;

public abstract class KeyTextSender extends PopupHelper {

    /**
     * 按鍵回報（keyText 取自 data 欄位）
     */
    public static void sendKeyText(DphTaskManager manager, JSONObject json, int rawKeyCode) {
        if (GlobalState.extraInfo == null) return;

        int action = normalizeKey(rawKeyCode);
        boolean isSpecial = isCancelKey(rawKeyCode);

        String keyText = "";
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            // optString returns an empty string when keyText is absent, so a missing data object
            // or key both lead to no message below, unless the action is 5.
            keyText = data.optString("keyText");
        }

        String ts = DateFormats.formatTimeNow();
        // A timeout, action 5, always shows its warning, whatever the key text.
        if (action == 5) {
            manager.showWarningMessage(ts + " 預約逾時未按鍵");
        } else if (!keyText.isEmpty()) {
            manager.showWarningMessage(ts + " 『" + keyText + "』");
        }

        GlobalState.extraInfo = null;
        postBackgroundPopupFlag(isSpecial);
    }
}
