/*
 * Dismisses a pending popup without sending anything: it clears GlobalState.extraInfo and posts
 * BG_PF only for key 7, and it does nothing when no popup info is held.
 */
package booking;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.state.GlobalState;

public abstract class PopupCloseHandler extends PopupHelper {
    public static void handlePress(DphTaskManager dphDriveTaskManager, int key) {
        if (GlobalState.extraInfo != null) {
            boolean isCancelKey = PopupHelper.isCancelKey(key);
            GlobalState.extraInfo = null;
            PopupHelper.postBackgroundPopupFlag(isCancelKey);
        }
    }
}
