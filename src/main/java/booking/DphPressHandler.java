/*
 * Reports a popup key press to the server as "Y/1/<workId>/<key code>", uploaded under "book", and
 * then clears the popup info. It does not check dutyStatus, so it reports even while on duty.
 */
package booking;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.state.GlobalState;

public abstract class DphPressHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key) {
        // The "dph" source is passed on but is not used to build the report.
        sendPressReport(dphDriveTaskManager, key, "dph");
    }

    public static void sendPressReport(DphTaskManager dphDriveTaskManager, int key, String source) {
        if (GlobalState.extraInfo != null) {
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            String workId = PopupHelper.getWorkId(GlobalState.extraInfo);
            String pressedKey = "";
            // Key 0 gives "0", the same code as a timeout; negative keys give their own number,
            // such as "-1".
            if (key <= 4) {
                pressedKey = String.valueOf(key);
            } else if (key == 5) {
                pressedKey = "0";
            } else if (key == 6) {
                // Keys above 6 other than 7 leave the code empty, so key 9 with workId W1 sends
                // "Y/1/W1/".
                pressedKey = "b";
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Y/1/");
            stringBuilder.append(workId);
            stringBuilder.append("/");
            stringBuilder.append(pressedKey);
            // A text command, as CommandResultSender's "Y/..." goes up (sendBookCmd sends JSON).
            dphDriveTaskManager.uploadGgsStr("book", stringBuilder.toString(), false);
            GlobalState.extraInfo = null;
            // BG_PF is posted only for key 7.
            PopupHelper.postBackgroundPopupFlag(isCancelKey);
        }
    }
}
