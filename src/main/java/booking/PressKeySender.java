/*
 * Reports the answer to the prompt in GlobalState.extraInfo as a JSON "At" command on the "ggs"
 * booking channel. The command carries the work id, the mapped key code, a compact timestamp and
 * the current GPS position, and a beep with the key text follows. Any exception while building or
 * sending is logged and swallowed. The prompt is still cleared and the popup flag posted
 * afterwards.
 */
package booking;

import app.state.GlobalState;

import android.util.Log;

import app.renralor.SimpleResponsePopup;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

import app.net2.DateFormats;

public abstract class PressKeySender extends PopupHelper {
    /**
     * Uses SimpleResponsePopup's name, so log lines appear under that tag.
     */
    private static final String TAG = SimpleResponsePopup.class.getSimpleName();

    /**
     * 發送一般按鍵（1~4、0=逾時、b=放棄）
     */
    public static void sendPressKey(DphTaskManager manager, int rawKeyCode) {
        if (GlobalState.extraInfo == null) return;

        int action = normalizeKey(rawKeyCode);
        boolean isSpecial = isCancelKey(rawKeyCode);

        String pressKeyCode;
        // Actions up to 4 map to their number, 5 to "0" for a timeout and 6 to "b" for giving up;
        // anything else maps to empty.
        if (action <= 4) pressKeyCode = String.valueOf(action);
        else if (action == 5) pressKeyCode = "0";
        else if (action == 6) pressKeyCode = "b";
        else pressKeyCode = "";

        String keyText = getKeyText(action, GlobalState.extraInfo);

        try {
            JSONObject cmd = new JSONObject();
            cmd.put("cmd", "At");
            cmd.put("wid", getWorkId(GlobalState.extraInfo));
            cmd.put("press_key", pressKeyCode);
            cmd.put("datetime", DateFormats.formatCompactNow());
            // gpsx carries longitude and gpsy latitude. Filtered or raw values are chosen by
            // useFilteredLocation, and appending "" sends each value as a string.
            cmd.put("gpsx", (GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude) + "");
            cmd.put("gpsy", (GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude) + "");

            manager.sendBookCmd("ggs", false, cmd.toString());

            String ts = DateFormats.formatTimeNow();
            if (action <= 4) {
                manager.playAlertBeep("『" + keyText + "』 " + ts);
            } else if (action == 5) {
                manager.playAlertBeep("逾時作答");
            } else if (action == 6) {
                manager.playAlertBeep("放棄作答");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Runs after the catch, so a failed send still drops the prompt.
        GlobalState.extraInfo = null;
        postBackgroundPopupFlag(isSpecial);
    }
}
