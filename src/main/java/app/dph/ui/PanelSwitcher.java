package app.dph.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import org.greenrobot.eventbus.Subscribe;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.analytics.ExtraCommand;
import app.state.GlobalState;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps exactly one panel in the container and re-chooses it from GlobalState on every
 * ExtraCommand event.
 */
public class PanelSwitcher {

    private PanelBase currentPanel;
    private DphWorkController dphPanel;
    private DispatchPanel bookPanel;
    private boolean paused = false;
    private LinearLayout container;

    public PanelSwitcher(Activity activity, LinearLayout container,
                         DphTaskManager taskManager) {
        this.container = container;
        dphPanel = new DphWorkController(activity, taskManager);
        bookPanel = new DispatchPanel(activity);
        refreshPanel();
    }

    /**
     * dphPanel is chosen for negative dutyStatus, for dutyStatus 0 with a busy order stage, and
     * for dutyStatus 1 with dispatchMode 0. Everything else gets bookPanel.
     */
    private PanelBase choosePanel() {
        if (GlobalState.dutyStatus < 0) {
            return dphPanel;
        } else if (GlobalState.dutyStatus == 0) {
            if (GlobalState.isOrderStageBusy()) {
                return dphPanel;
            }
        } else if (GlobalState.dutyStatus == 1
                && GlobalState.dispatchMode == 0) {
            return dphPanel;
        }
        return bookPanel;
    }

    public void refreshPanel() {
        if (!paused) {
            currentPanel = choosePanel();
            container.removeAllViews();
            container.addView(currentPanel.getView());
            currentPanel.refresh();
            // The work popup is dismissed whenever bookPanel is the one showing.
            if (!(currentPanel instanceof DphWorkController)) {
                dphPanel.dismissWorkPopup();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uiRefresh(ExtraCommand event) {
        refreshPanel();
    }

}
