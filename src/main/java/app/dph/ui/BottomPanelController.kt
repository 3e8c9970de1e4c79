/*
 * Keeps one of two prebuilt panels in a LinearLayout, picked from GlobalState duty and dispatch
 * values. Each refresh swaps the chosen panel's view in, sets the container height and then
 * refreshes the panel. A refresh runs at construction and for every ExtraCommand EventBus event,
 * on the main thread.
 */
package app.dph.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.analytics.ExtraCommand
import app.feature.FeatureFlag
import app.feature.FeatureFlagChecker
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BottomPanelController(
    activity: MainActivity,
    private val container: LinearLayout,
    dphTaskManager: DphTaskManager
) {

    private val dphPanel = ActionPanel(activity, dphTaskManager)
    private val meterPanel = RideStatusCard(activity, dphTaskManager)
    private var current: BasePanel? = null
    /**
     * Captured once so a collapse can be undone; it is WRAP_CONTENT when the container has no
     * layout params.
     */
    private val expandedHeight = container.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    init {
        updateView()
    }

    private fun updateView() {
        current = selectPanel()
        container.removeAllViews()
        container.addView(current?.getView())
        when {
            FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_BOTTOM_LAYOUT).not() && current is ActionPanel -> {
                container.layoutParams.height = 0
            }
            else -> {
                container.layoutParams?.height = expandedHeight
                container.visibility = View.VISIBLE
            }
        }
        current?.refresh()
    }

    private fun selectPanel() = when {
        // Checked in order, e.g. dutyStatus 1 with dispatchMode 2 skips the first case and gets
        // meterPanel.
        GlobalState.dutyStatus == 1 && GlobalState.dispatchMode == 0 -> dphPanel
        GlobalState.dutyStatus == 1 -> meterPanel
        GlobalState.isDutyReady() && GlobalState.isOrderStageIdle() -> meterPanel
        else -> dphPanel
    }

    interface Listener {
        fun onPanelChanged()
    }

    fun setListener(listener: Listener) {
        // Only the action panel receives the listener.
        dphPanel.setPresenter(listener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uiRefresh(command: ExtraCommand) {
        updateView()
    }
}
