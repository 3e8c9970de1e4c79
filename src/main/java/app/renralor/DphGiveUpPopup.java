/*
 * Give-up variant of the popup that adds no views of its own. On any key it stops the countdown,
 * sends a PP service command carrying the key, popup type and service id, asks for the popup voice
 * to stop, and closes the activity.
 */
package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

public class DphGiveUpPopup extends DphPopup {
    JSONObject payload2;

    public DphGiveUpPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject config) {
        super(activity, taskManager, config);
        this.payload2 = config;
        // A config without giveUpKey falls back to a built-in label.
        this.giveUpLabel = config.optString("giveUpKey", "放棄");
    }

    @Override
    public void createView(Context context) {
    }

    public void speakStopVoice() {
        EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STOP_POPUP_VOICE", "")));
    }

    @Override
    public void performAction(int key) {
        stopCountdown();
        onReady();
        EventBus.getDefault().post(new EventMessage(JsonMessages.buildServiceCommand("PP", "" + key, this.popupType, this.serviceId)));
        speakStopVoice();
        closeActivity();
    }
}
