package app.renralor;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import org.json.JSONObject;

public class UnknownFormatPopup extends DphPopup {
    public UnknownFormatPopup(DphPopupActivity activity, DphTaskManager dphTaskManager, JSONObject data) {
        super(activity, dphTaskManager, data);
        giveUpLabel = "知道了";
        // The deadline is the current second, so no countdown time remains.
        expirationTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void createView(Context context) {
    }

    /**
     * The code is ignored. The user is always notified with the same text before closing.
     */
    @Override
    public void performAction(int bidType) {
        stopCountdown();
        onReady();
        taskManager.notifyUser("收到非預期格式，請更新程式。若程式已是最新版本，請忽略取訊息");
        closeActivity();
    }
}
