package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

/**
 * Like PlainKeyPopup, but the "PP" command also carries serviceId.
 */
public class ServiceKeyPopup extends DphPopup {
    public ServiceKeyPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject json) {
        super(activity, taskManager, json);
    }

    @Override
    public void resetAndClose() {
    }

    @Override
    public void createView(Context context) {
    }

    /**
     * Empty hook that runs after the result is posted and before the activity closes.
     */
    public void onKeyCleanup() {
    }

    @Override
    public synchronized void performAction(int type) {
        stopCountdown();
        onReady();
        EventBus.getDefault().post(new EventMessage(JsonMessages.buildServiceCommand("PP", "" + type, popupType, serviceId)));
        onKeyCleanup();
        closeActivity();
    }
}
