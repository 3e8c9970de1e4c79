package app.bid;

import app.task.BaseTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONObject;

/**
 * LWID_END (and the book list's BWID_END): a work the driver was offered or grabbed has ended, for
 * example because the passenger cancelled ("搶單乘客取消，不要前往"). Its countdown and notification
 * go, an open popup for it is told, and the message is shown.
 */
public class WorkMessageTask extends BaseTask {

    public WorkMessageTask(DphTaskManager manager, JSONObject json) {
        super(manager, json);
    }

    public void onEnd() {
        String workId = params.optString("wid");
        String msg = params.optString("msg");
        manager.cancelTimer(workId);
        manager.removeNotificationByWorkId(workId);
        if (manager.getVoiceListener() != null) {
            manager.getVoiceListener().onAlert(workId, msg);
        }
        if (!msg.isEmpty()) {
            manager.notifyUser("▼ " + msg);
        }
    }
}
