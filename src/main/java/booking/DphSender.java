/*
 * Sends the answer to the prompt in GlobalState.extraInfo to a channel, using the same key mapping
 * as the other senders. sendDph is the shortcut for the "dph" channel. The "dph" channel sends the
 * "Y/subCmd/workId/key" command with sendGgsCmd and shows a beep message. Any other channel
 * uploads the same string to that channel and sends the message there. Both paths clear extraInfo
 * and post the popup flag, unless extraInfo was already null on entry.
 */
package booking;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.net2.DateFormats;

public abstract class DphSender extends PopupHelper {

    /**
     * 發送作答（dph）
     */
    public static void sendDph(DphTaskManager manager, int rawKeyCode) {
        sendToChannel(manager, rawKeyCode, "dph");
    }

    /**
     * 發送作答至指定 channel（dph 以外走 channel 專用上傳）
     */
    public static void sendToChannel(DphTaskManager manager, int rawKeyCode, String channel) {
        if (GlobalState.extraInfo == null) return;

        int action = normalizeKey(rawKeyCode);
        boolean isSpecial = isCancelKey(rawKeyCode);

        String workId = getWorkId(GlobalState.extraInfo);
        String pressKeyCode;
        // Example: action 5 with subCmd "2" and work id "W" builds "Y/2/W/0".
        if (action <= 4) pressKeyCode = String.valueOf(action);
        else if (action == 5) pressKeyCode = "0";
        else if (action == 6) pressKeyCode = "b";
        else pressKeyCode = "";

        String keyText = getKeyText(action, GlobalState.extraInfo);
        String subCmd = GlobalState.extraInfo.optString("subCmd", "1");

        String ts = DateFormats.formatTimeNow();

        // channel must be non-null, because equals is called on it.
        if (channel.equals("dph")) {
            manager.sendGgsCmd("Y/" + subCmd + "/" + workId + "/" + pressKeyCode);
            if (action <= 4) {
                manager.showBeepMessage("『" + keyText + "』 " + ts);
            } else if (action == 5) {
                manager.showBeepMessage("逾時作答");
            } else if (action == 6) {
                manager.showBeepMessage("放棄作答");
            }
        } else {
            manager.uploadGgsStr(channel, "Y/" + subCmd + "/" + workId + "/" + pressKeyCode, true);
            if (action <= 4) {
                manager.sendMessage(channel, "『" + keyText + "』 " + ts);
            } else if (action == 5) {
                manager.sendMessage(channel, "逾時作答");
            } else if (action == 6) {
                manager.sendMessage(channel, "放棄作答");
            }
        }

        // Clearing the prompt here makes a repeated key press for the same prompt return at the
        // null check.
        GlobalState.extraInfo = null;
        postBackgroundPopupFlag(isSpecial);
    }

}
