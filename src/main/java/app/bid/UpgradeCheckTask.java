package app.bid;

import org.greenrobot.eventbus.EventBus;

import app.bid3.SpecialOrder;
import app.task.BaseTask;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCheckTask extends BaseTask {
    private final SpecialOrder upgradeStatus;

    public UpgradeCheckTask(DphTaskManager service, JSONObject object) throws JSONException {
        super(service, object);
        upgradeStatus = new SpecialOrder(params);
    }

    public void processStatus() {
        if (upgradeStatus.getStatus() == 0) {
            manager.openOrder(null, upgradeStatus);
        } else if (upgradeStatus.getStatus() == 1) {
            try {
                String errMsg = upgradeStatus.getTitle();
                errMsg += "，請升級方案才能接";
                EventBus.getDefault().post(AlertEvent.Companion.create(errMsg, 1,  "ref_upgradepkg", new JSONObject(), "classy", ""));
            } catch (JSONException e) {
            }
        } else if (upgradeStatus.getStatus() == 2) {
            manager.showOrderPrompt(upgradeStatus);
        }
    }
}
