/*
 * Wraps params in a NormalOrder and acts on its getBar value: 0 evaluates the order's ETA, 1 posts
 * an upgrade-required message built from the address, and 2 dispatches the order to the UI; any
 * other value does nothing.
 */
package app.bid;

import org.greenrobot.eventbus.EventBus;

import app.bid3.NormalOrder;
import app.task.BaseTask;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanCheckTask extends BaseTask {
    private final NormalOrder planStatus;

    public PlanCheckTask(DphTaskManager service, JSONObject object) throws JSONException {
        super(service, object);
        planStatus = new NormalOrder(params);
    }

    public void processPlanStatus() {
        if (planStatus.getBar() == 0) {
            manager.evaluateOrderEta(null, planStatus);
        } else if (planStatus.getBar() == 1) {
            try {
                String errMsg = planStatus.getAddr();
                // The appended text tells the driver to upgrade the plan in order to accept.
                errMsg += "，請升級方案才能接";
                // The message carries the "ref_upgradepkg" reference; a JSONException from
                // building it is dropped.
                EventBus.getDefault().post(ShowMessageCommand.factory.create(errMsg, 1,  "ref_upgradepkg", new JSONObject(), "classy", ""));
            } catch (JSONException e) {
            }
        } else if (planStatus.getBar() == 2) {
            manager.dispatchOrderToUi(planStatus);
        }
    }

    public NormalOrder getPlanStatus() {
        return planStatus;
    }
}
