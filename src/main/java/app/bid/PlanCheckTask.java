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
        if (planStatus.getStatus() == 0) {
            manager.openOrder(null, planStatus);
        } else if (planStatus.getStatus() == 1) {
            try {
                String errMsg = planStatus.getTitle();
                errMsg += "，請升級方案才能接";
                EventBus.getDefault().post(AlertEvent.Companion.create(errMsg, 1,  "ref_upgradepkg", new JSONObject(), "classy", ""));
            } catch (JSONException e) {
            }
        } else if (planStatus.getStatus() == 2) {
            manager.showOrderPrompt(planStatus);
        }
    }

    public NormalOrder getPlanStatus() {
        return planStatus;
    }
}
