/*
 * Sends the answer to the prompt in GlobalState.extraInfo as a "Y/subCmd/workId/key" command and
 * then plays a beep with a matching message. It returns at once, sending nothing, when extraInfo
 * is null. Afterwards it clears extraInfo and posts the popup flag.
 */
package booking;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.net2.DateFormats;

public abstract class CommandResultSender extends PopupHelper {

    /**
     * 按鍵回報（Y/subCmd/wid/按鍵）
     */
    public static void sendCommandResult(DphTaskManager manager, int rawKeyCode) {
        if (GlobalState.extraInfo == null) return;

        int action = normalizeKey(rawKeyCode);
        boolean isSpecial = isCancelKey(rawKeyCode);

        String workId = getWorkId(GlobalState.extraInfo);
        String pressKeyCode;
        // Actions up to 4 are sent as their number, 5 as "0" and 6 as "b"; anything else is sent
        // as empty. For example, action 6 with work id "W" and no subCmd sends "Y/1/W/b".
        if (action <= 4) pressKeyCode = String.valueOf(action);
        else if (action == 5) pressKeyCode = "0";
        else if (action == 6) pressKeyCode = "b";
        else pressKeyCode = "";

        String keyText = getKeyText(action, GlobalState.extraInfo);
        // subCmd defaults to "1" when extraInfo lacks it.
        String subCmd = GlobalState.extraInfo.optString("subCmd", "1");

        String ts = DateFormats.formatTimeNow();

        manager.sendGgsCmd("Y/" + subCmd + "/" + workId + "/" + pressKeyCode);

        // Actions above 6 still send the command but play no beep.
        if (action <= 4) {
            manager.playAlertBeep("『" + keyText + "』 " + ts);
        } else if (action == 5) {
            manager.playAlertBeep("逾時作答");
        } else if (action == 6) {
            manager.playAlertBeep("放棄作答");
        }

        GlobalState.extraInfo = null;
        postBackgroundPopupFlag(isSpecial);
    }
}
