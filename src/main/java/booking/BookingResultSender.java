/*
 * Tells the user which key answered the booking prompt held in GlobalState.extraInfo. Nothing
 * happens when extraInfo is null. Otherwise a press that normalizes to 4 or below produces a
 * notification with the key's text and the time. In every case the prompt is then cleared and the
 * popup flag posted.
 */
package booking;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.net2.DateFormats;

public abstract class BookingResultSender extends PopupHelper {

    /**
     * 按鍵結果提示（僅 1~4）
     */
    public static void sendBookingResult(DphTaskManager manager, int rawKeyCode) {
        if (GlobalState.extraInfo == null) return;

        int action = normalizeKey(rawKeyCode);
        boolean isSpecial = isCancelKey(rawKeyCode);

        String keyText = getKeyText(action, GlobalState.extraInfo);
        String ts = DateFormats.formatTimeNow();

        // Higher actions, such as a timeout, notify nothing but still clear the pending prompt
        // below.
        if (action <= 4) {
            manager.notifyUser("『" + keyText + "』 " + ts);
        }
        GlobalState.extraInfo = null;
        postBackgroundPopupFlag(isSpecial);
    }
}
