package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

public class ResponsePopup extends DphPopup {
    public ResponsePopup(DphPopupActivity activity, DphTaskManager dphTaskManager, JSONObject data) {
        super(activity, dphTaskManager, data);
    }

    @Override
    public void createView(Context context) {
    }

    /**
     * Empty override, so reset-and-close does nothing for this popup.
     */
    @Override
    public void resetAndClose() { }

    /**
     * Stops the countdown before posting PP with the code as its argument and this popup's type,
     * then closes.
     */
    @Override
    public synchronized void performAction(int bidType) {
        stopCountdown();
        onReady();
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new EventMessage(JsonMessages.buildTypedCommand("PP", "" + bidType, this.popupType)));
        closeActivity();
    }
}
