package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

/**
 * Popup that sends the pressed index back as a "PP" command tagged with its popup type.
 */
public class SimplePricePopup extends DphPopup {

    public SimplePricePopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject config) {
        super(activity, taskManager, config);
        // Set after super, so any give-up label read from the config is discarded.
        this.giveUpLabel = "";
    }

    @Override
    public void createView(Context context) {
    }

    @Override
    public synchronized void performAction(int index) {
        stopCountdown();
        onReady();
        // The index travels as a string in the command.
        EventBus.getDefault().post(new EventMessage(
                JsonMessages.buildTypedCommand("PP", "" + index, this.popupType)));
        closeActivity();
    }

}
