/*
 * Wraps params in a SpecialOrder and branches on getBar: 0 evaluates the order's ETA, 1 posts an
 * upgrade-required message built from the address, and 2 hands the order to the UI; other values
 * are ignored.
 */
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
        if (upgradeStatus.getBar() == 0) {
            manager.evaluateOrderEta(null, upgradeStatus);
        } else if (upgradeStatus.getBar() == 1) {
            try {
                String errMsg = upgradeStatus.getAddr();
                errMsg += "，請升級方案才能接";
                // The message carries the "ref_upgradepkg" reference; a JSONException while
                // building it is dropped silently.
                EventBus.getDefault().post(ShowMessageCommand.factory.create(errMsg, 1,  "ref_upgradepkg", new JSONObject(), "classy", ""));
            } catch (JSONException e) {
            }
        } else if (upgradeStatus.getBar() == 2) {
            manager.dispatchOrderToUi(upgradeStatus);
        }
    }
}
