/*
 * Completion callback for the driver-switch request. Success posts a power-cut event on the
 * default EventBus, and failure only stops the fragment's loader.
 */
package app.net.redirect;

import org.greenrobot.eventbus.EventBus;

import app.analytics.CommandFactory;

import app.event.EventMessage;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

class SwitchDoneCallback implements AsyncTaskCallback<Void> {
    final DevToolsFragment fragment;
    final String target;

    SwitchDoneCallback(DevToolsFragment fragment, String target) {
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public void onSuccess(Void result) {
        // Only a target of exactly "01" picks the first message; any other value, including the
        // "10" passed by switchToUDispatch, picks the second.
        EventMessage message = target.equals("01")?
                CommandFactory.buildPowerCut("已切換至正常司機，請用55178或178車機開啟。"):
                CommandFactory.buildPowerCut("已切換至U司機，請用123車機開啟。");
        EventBus.getDefault().post(message);
    }

    @Override
    public void onFail(String message) {
        fragment.loader.stop();
    }
}
