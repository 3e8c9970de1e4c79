/*
 * Reports a press on a reservation popup as a JSON "At" command holding the work id, key code,
 * time and GPS coordinates, sent through sendBookCmd under "ggs". It then shows a timed warning,
 * clears the popup info, and posts BG_PF for key 7 or PF otherwise. It does not check dutyStatus.
 * Any exception while building or sending the report is logged and swallowed, so the popup is
 * still cleared.
 */
package booking;

import android.util.Log;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.event.EventMessage;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.JsonMessages;

public abstract class PopupReportHandler extends PopupHelper {
    /**
     * This is the tag used for the error log below.
     */
    private static final String LOG_TAG;

    static {
        LOG_TAG = "j";
    }

    public static void handlePress(DphTaskManager dphDriveTaskManager, int key) {
        if (GlobalState.extraInfo != null) {
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            key = PopupHelper.normalizeKey(key);
            JSONObject popupInfo = GlobalState.extraInfo;
            String pressedKey = "";
            // Key 0 gives "0" and a negative key gives its own number, such as "-1"; keys above 6
            // other than 7 leave the code "".
            if (key <= 4) {
                pressedKey = String.valueOf(key);
            } else if (key == 5) {
                pressedKey = "0";
            } else if (key == 6) {
                pressedKey = "b";
            }
            // This is "" for any key outside 1 to 4.
            String keyText = PopupHelper.getKeyText(key, popupInfo);
            try {
                JSONObject report = new JSONObject();
                report.put("cmd", "At");
                report.put("wid", PopupHelper.getWorkId(popupInfo));
                report.put("press_key", pressedKey);
                report.put("datetime", DateFormats.formatCompactNow());
                StringBuilder stringBuilder;
                stringBuilder = new StringBuilder();
                // The filtered longitude is used when useFilteredLocation is set, otherwise the
                // raw one; appending "" makes it a string, so 1.5 becomes "1.5".
                stringBuilder.append(GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude);
                stringBuilder.append("");
                report.put("gpsx", stringBuilder.toString());
                stringBuilder = new StringBuilder();
                stringBuilder.append(GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude);
                stringBuilder.append("");
                report.put("gpsy", stringBuilder.toString());
                dphDriveTaskManager.sendBookCmd("ggs", false, report.toString());
                String now = DateFormats.formatTimeNow();
                // Key 0 or a negative key also lands here and shows empty brackets, because
                // keyText is "".
                if (key <= 4) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(now);
                    stringBuilder.append("『");
                    stringBuilder.append(keyText);
                    stringBuilder.append("』 ");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                } else if (key == 5) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(now);
                    stringBuilder.append(" 預約逾時未答");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                } else if (key == 6) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(now);
                    stringBuilder.append(" 『放棄』");
                    dphDriveTaskManager.showWarningMessage(stringBuilder.toString());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
            // This runs after a swallowed exception as well.
            GlobalState.extraInfo = null;
            if (isCancelKey) {
                PopupHelper.postBackgroundPopupFlag(true);
            } else {
                EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("PF", "")));
            }
        }
    }
}
