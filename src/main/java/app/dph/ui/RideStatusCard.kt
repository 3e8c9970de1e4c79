/*
 * Builds the ride panel's row of three sub-choice buttons and one main button, and rebuilds it
 * from GlobalState on each refresh call. refresh picks one bind method: first by the duty and
 * order-stage check, then by dispatch mode 1, 2, 3 or 5. Each bind method styles buttons through
 * style, which shows, colors and wires a button. The click handlers read GlobalState again at
 * click time. They report status through DriverStatusReport.Reporter, call DphTaskManager, post
 * debug JSON on EventBus, or open dialogs and fragments on the activity. The only state the class
 * holds is rideSession, which the init observer keeps in step with the order stage.
 */
package app.dph.ui

import app.dph.ui.ServiceType as AssignSource
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.ButtonRowBinding
import app.bid.DriverStatusReport
import app.dialog.MessageDialogs
import app.dph.DphStatusTask
import app.route.FeatureGate
import app.menuconfig.ServiceConfig
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.net2.GeoDistance
import app.analytics.CommandFactory
import app.state.GlobalState
import com.google.android.material.button.MaterialButton
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.DriverScoreTask
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import reserve.AddressInputFragment
import reserve.DropoffFragment
import reserve.ReleaseDialogFragment
import org.greenrobot.eventbus.EventBus

/**
 * Button row of the ride panel. It is rebuilt on every [refresh] from the
 * current dispatch mode; each button is wired to a small named handler.
 */
class RideStatusCard(
    private val activity: MainActivity,
    private val taskManager: DphTaskManager,
) : BasePanel() {

    /**
     * Inflated with no parent and attachToParent false, so the root has no LayoutParams until init
     * assigns them.
     */
    private val binding = ButtonRowBinding.inflate(LayoutInflater.from(activity), null, false)

    /** Session opened from the 救援 button; null until it is first opened. */
    private var rideSession: PhoneDialog? = null

    init {
        // Without this the root would carry no layout params. It fills the parent's width and
        // wraps its height.
        binding.root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Update the session's book button whenever the ride state changes.
        GlobalState.rideLiveData.observe(activity) { refreshRideSession() }
    }

    /**
     * The same inflated root is returned on every call; refresh restyles its buttons in place and
     * never inflates them again.
     */
    override fun getView(): View = binding.root

    /**
     * Branch order matters: the duty-ready and idle-stage check wins over any dispatch mode. Any
     * mode other than 1, 2, 3 or 5 matches nothing, so the buttons keep whatever the previous bind
     * left.
     */
    override fun refresh() {
        when {
            GlobalState.isDutyReady() && GlobalState.isOrderStageIdle() -> bindBabyModeButtons()
            GlobalState.getDispatchMode() == 1 -> bindStateOneButtons()
            GlobalState.getDispatchMode() == 2 -> bindStateTwoButtons()
            GlobalState.getDispatchMode() == 3 -> bindStateThreeButtons()
            GlobalState.getDispatchMode() == 5 -> bindStateFiveButtons()
        }
    }

    // ===== Shared helpers =====

    private fun style(
        button: MaterialButton, text: String, textColor: Int, bgColor: Int,
        listener: View.OnClickListener?
    ) {
        // Visibility is reset here because bind methods hide unused buttons with GONE, and a later
        // bind may reuse the same button.
        button.setVisibility(View.VISIBLE)
        button.setText(text)
        button.setTextColor(textColor)
        button.setBackgroundTintList(ColorStateList.valueOf(bgColor))
        // A button without a listener is shown dimmed.
        button.setAlpha(if (listener == null) 0.35f else 1.0f)
        // Replaces any listener set by an earlier bind, so a null listener leaves no handler from
        // a previous mode attached.
        button.setOnClickListener(listener)
    }

    /** Baby-mode toggle and the payment button. */
    private fun bindBabyModeButtons() {
        // All three sub choices are hidden first; only tvSubChoice2 may be shown again below.
        binding.tvSubChoice1.setVisibility(View.GONE)
        binding.tvSubChoice2.setVisibility(View.GONE)
        binding.tvSubChoice3.setVisibility(View.GONE)
        val sc = GlobalState.getServiceConfig()
        // With FUNCTION_GONE the method returns before the payment button is styled, so
        // tvMainChoice2 keeps its earlier look and listener.
        if (sc.enabledState === ServiceConfig.FunctionState.FUNCTION_GONE) return
        // Invite counts 0, 1 and 2 each get their own label and color, all with the same toggle.
        // Any other value leaves tvSubChoice2 hidden.
        when (GlobalState.getInviteCount()) {
            0 -> style(
                binding.tvSubChoice2, "不背娃", Color.parseColor("#6B6B6B"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { toggleBabyMode() }
            )
            1 -> style(
                binding.tvSubChoice2, "背娃", Color.parseColor("#009800"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { toggleBabyMode() }
            )
            2 -> style(
                binding.tvSubChoice2, "自動背娃", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { toggleBabyMode() }
            )
        }
        // The payment button starts the dispatch thread with false, the same call used by the
        // collect-payment branches of mode 5.
        style(
            binding.tvMainChoice2, "收款(乘客未綁支付)", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
            View.OnClickListener { taskManager.startDispatchThread(false) }
        )
    }

    // ===== Dispatch mode 1 =====

    private fun bindStateOneButtons() {
        style(
            binding.tvSubChoice1, "救援", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
            View.OnClickListener { switchRideSession() }
        )
        // In mode 1, sub choice 2 is hidden and sub choice 3 becomes the arrival button.
        binding.tvSubChoice2.setVisibility(View.GONE)
        style(
            binding.tvSubChoice3, "車抵達", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
            View.OnClickListener { reportGoalArrival() }
        )
        style(
            binding.tvMainChoice2, "乘客上車", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
            View.OnClickListener { onPickupClick() }
        )
    }

    /**
     * Distance decides whether arrival is reported directly or the confirm dialog opens. For
     * example, with soundEnabled true, getReadTimeoutMs returning 200 and a goal of 350, the
     * dialog opens. With no valid position the goal is 0, so A2 is reported unless a threshold is
     * negative. The isOnDutyNotice gate skips the distance check entirely.
     */
    private fun reportGoalArrival() {
        val goal = computeGoalDistance()
        // The PA2 debug event carrying the goal distance is posted before the decision, so it is
        // logged on every path.
        EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs", "PA2", buildGoalDistanceJson(goal), true, true))
        val reporter = DriverStatusReport.Reporter
        when {
            FeatureGate.isOnDutyNotice() -> reporter.reportA2(taskManager, GlobalState.activeWorkId, "A2", "")
            // soundEnabled picks the threshold: getReadTimeoutMs when it is set,
            // getConnectTimeoutMs otherwise.
            GlobalState.soundEnabled && goal > GlobalState.getReadTimeoutMs() -> openDispatchTask()
            !GlobalState.soundEnabled && goal > GlobalState.getConnectTimeoutMs() -> openDispatchTask()
            else -> reporter.reportA2(taskManager, GlobalState.activeWorkId, "A2", "")
        }
    }

    /** Too far from the pickup to press arrival: asks whether customer service should press it. */
    private fun openDispatchTask() {
        // The dialog receives the active work id and AssignSource.Dph, the aliased ServiceType
        // value.
        ArrivalConfirmDialog(activity, taskManager, GlobalState.activeWorkId, AssignSource.Dph).show()
    }

    /**
     * Checks run in order and the first match wins. When duty is busy: A5 and a "start,lock"
     * request for index "0". In duty mode one with the notice gate: A2 tagged "A5", then A5, with
     * no trip-point request. With sound, background and the goal below getReadTimeoutMs: A2, A5
     * and the request. With sound and background but farther away: PickupDialog. Otherwise: A5 and
     * the request.
     */
    private fun onPickupClick() {
        val goal = computeGoalDistance()
        // Unlike PA2, the PA5 debug event carries no payload.
        EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs", "PA5", null, true, true))
        val reporter = DriverStatusReport.Reporter
        when {
            GlobalState.isDutyBusy() -> {
                reporter.reportA5(taskManager, GlobalState.activeWorkId, "", "")
                taskManager.requestTripPoints(GlobalState.activeWorkId, "start,lock", "0", true)
            }
            GlobalState.isDutyModeOne() && FeatureGate.isOnDutyNotice() -> {
                reporter.reportA2(taskManager, GlobalState.activeWorkId, "A5", "")
                reporter.reportA5(taskManager, GlobalState.activeWorkId, "", "")
            }
            GlobalState.soundEnabled && GlobalState.bgEnabled && goal < GlobalState.getReadTimeoutMs() -> {
                reporter.reportA2(taskManager, GlobalState.activeWorkId, "A5", "")
                reporter.reportA5(taskManager, GlobalState.activeWorkId, "", "")
                taskManager.requestTripPoints(GlobalState.activeWorkId, "start,lock", "0", true)
            }
            // isApp falls back to false when getOrderInfo returns null.
            GlobalState.soundEnabled && GlobalState.bgEnabled ->
                PickupDialog(activity, taskManager, GlobalState.activeWorkId, AssignSource.Dph, GlobalState.getOrderInfo()?.isApp ?: false).show()
            else -> {
                reporter.reportA5(taskManager, GlobalState.activeWorkId, "", "")
                taskManager.requestTripPoints(GlobalState.activeWorkId, "start,lock", "0", true)
            }
        }
    }

    // ===== Dispatch mode 2 =====

    private fun bindStateTwoButtons() {
        // Sub choice 1 opens or reuses the ride session, the same as in modes 1, 3 and 5.
        style(
            binding.tvSubChoice1, "救援", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
            View.OnClickListener { switchRideSession() }
        )
        // An unread count of 0 shows the button dimmed with no handler, and 1 wires
        // sendCancelRequest. Any other count leaves tvSubChoice2 as the previous bind styled it.
        if (GlobalState.getChatUnread() == 0) {
            style(binding.tvSubChoice2, "催客", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"), null)
        } else if (GlobalState.getChatUnread() == 1) {
            style(
                binding.tvSubChoice2, "催客", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { sendCancelRequest() }
            )
        }
        // In mode 2 the give-up button is always dimmed and does nothing.
        style(binding.tvSubChoice3, "放棄", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"), null)
        style(
            binding.tvMainChoice2, "乘客上車", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
            View.OnClickListener { onPickupClick() }
        )
    }

    // ===== Dispatch mode 3 =====

    private fun bindStateThreeButtons() {
        style(
            binding.tvSubChoice1, "救援", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
            View.OnClickListener { switchRideSession() }
        )
        if (GlobalState.getChatUnread() == 0) {
            style(binding.tvSubChoice2, "催客", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"), null)
        } else if (GlobalState.getChatUnread() == 1) {
            style(
                binding.tvSubChoice2, "催客", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { sendCancelRequest() }
            )
        }
        // Same pattern as the chat check: a cancel reason of 0 dims the button, 1 wires the
        // distance check, and other values leave tvSubChoice3 untouched.
        if (GlobalState.getCancelReason() == 0) {
            style(binding.tvSubChoice3, "放棄", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"), null)
        } else if (GlobalState.getCancelReason() == 1) {
            style(
                binding.tvSubChoice3, "放棄", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
                View.OnClickListener { checkDropOffDistance() }
            )
        }
        style(
            binding.tvMainChoice2, "乘客上車", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
            View.OnClickListener { onPickupClick() }
        )
    }

    /**
     * Logs PA8 with the goal distance, then warns when the goal is beyond the threshold; otherwise
     * it shows the give-up dialog. soundEnabled picks getPingTimeoutMs, else getWriteTimeoutMs.
     * With no valid position the goal is 0, so the give-up dialog opens whenever the threshold is
     * non-negative.
     */
    private fun checkDropOffDistance() {
        val goal = computeGoalDistance()
        val json = JSONObject()
        // A put failure is only printed, and the debug event is then posted with an empty object.
        try {
            json.put("goalDistance", goal)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        EventBus.getDefault().post(CommandFactory.buildDebugJson("dbg", "ggs", "PA8", json, true, true))
        if (GlobalState.soundEnabled && goal > GlobalState.getPingTimeoutMs()) {
            showArrivalWarning()
        } else if (!GlobalState.soundEnabled && goal > GlobalState.getWriteTimeoutMs()) {
            showArrivalWarning()
        } else {
            showGiveUpDialog()
        }
    }

    /**
     * The reach-out button sends only an A3 report for the active work id, with no dialog and no
     * local state change.
     */
    private fun sendCancelRequest() {
        DriverStatusReport.Reporter.reportA3(taskManager, GlobalState.activeWorkId)
    }

    /** Distance from the driver to the goal; 0 when there is no valid position. */
    private fun computeGoalDistance(): Int =
        if (GlobalState.hasValidLatLng())
            GeoDistance.distanceMeters(
                GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude(),
                GlobalState.longitudeText.toDouble(), GlobalState.latitudeText.toDouble()
            ).toInt()
        else 0

    /**
     * Same payload as in checkDropOffDistance, but returned; on a JSON failure an empty object is
     * returned instead.
     */
    private fun buildGoalDistanceJson(goal: Int): JSONObject = try {
        JSONObject().put("goalDistance", goal)
    } catch (e: JSONException) {
        e.printStackTrace(); JSONObject()
    }

    // ===== Dispatch mode 5 =====

    private fun bindStateFiveButtons() {
        style(
            binding.tvSubChoice1, "救援", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
            View.OnClickListener { switchRideSession() }
        )
        // Mode 5 hides sub choices 2 and 3 up front. They reappear only through the service-config
        // block at the end of this method.
        binding.tvSubChoice2.setVisibility(View.GONE)
        binding.tvSubChoice3.setVisibility(View.GONE)

        // A null result makes hasBev false, so the three hasBev branches are skipped.
        val chat = GlobalState.getAdditionService()
        val hasBev = chat != null && chat.hasCallFlag() && chat.needsMeter()
        // The first true branch wins, so the hasBev cases take precedence over the new-order,
        // stop-list and payment checks further down.
        when {
            hasBev && GlobalState.getListVersion() == 1 && GlobalState.getBoardingFlag() == 1 ->
                style(
                    binding.tvMainChoice2, "收款(客綁支付)", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
                    View.OnClickListener { taskManager.startDispatchThread(false) }
                )
            hasBev && GlobalState.getListVersion() == 1 && GlobalState.getBoardingFlag() == 0 ->
                style(
                    binding.tvMainChoice2, "收款(乘客未綁支付)", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
                    View.OnClickListener { taskManager.startDispatchThread(false) }
                )
            hasBev ->
                style(
                    binding.tvMainChoice2, "乘客下車", Color.parseColor("#FFFFFF"), Color.parseColor("#007AFF"),
                    View.OnClickListener { finishRide() }
                )
            // Applies only when the new-order flag is the string "Y" and the notify manager's fare
            // is exactly 0.
            GlobalState.getNewOrderFlag() == "Y" && GlobalState.getNotifyManager().getFare() == 0 ->
                style(
                    binding.tvMainChoice2, "無車錶需預告車資", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
                    View.OnClickListener { showCarpoolPrompt() }
                )
            // The stop list is read several times; the non-null check here guards the later !!
            // reads within this branch.
            GlobalState.getStopList() != null && !GlobalState.getStopList()!!.lastIsEnd &&
                GlobalState.getStopList()!!.multiple -> {
                val stopList = GlobalState.getStopList()!!
                // Number of the stop the button refers to; the last one is the drop-off.
                val arrived = if (stopList.hasLock) stopList.endIndex + 1 else stopList.endIndex
                // Example: hasLock true, endIndex 1 gives arrived 2; with visibleCount 3 the label
                // is "前往下車地". With hasLock false, endIndex 1 and visibleCount 4, the label is
                // "抵達中途點1".
                val label = if (arrived == stopList.visibleCount - 1) {
                    "前往下車地"
                } else {
                    (if (stopList.hasLock) "前往中途點" else "抵達中途點") + arrived
                }
                style(
                    binding.tvMainChoice2, label, Color.parseColor("#FFFFFF"), Color.parseColor("#007AFF"),
                    View.OnClickListener { toggleLockState() }
                )
            }
            // Chosen only when the stop list has exactly one stop and no refresh is pending; a
            // null stop list compares as null and fails this check.
            GlobalState.getStopList()?.stops?.size == 1 && !GlobalState.isPendingRefresh ->
                style(
                    binding.tvMainChoice2, "填寫下車地", Color.parseColor("#FFFFFF"), Color.parseColor("#007AFF"),
                    View.OnClickListener { showRatingPage() }
                )
            // Reached only without hasBev; unlike the hasBev variant, this collect-payment button
            // uses the blue background.
            GlobalState.getListVersion() == 1 && GlobalState.getBoardingFlag() == 1 ->
                style(
                    binding.tvMainChoice2, "收款(客綁支付)", Color.parseColor("#FFFFFF"), Color.parseColor("#007AFF"),
                    View.OnClickListener { taskManager.startDispatchThread(false) }
                )
            GlobalState.getListVersion() == 1 && GlobalState.getBoardingFlag() == 0 ->
                style(
                    binding.tvMainChoice2, "收款(乘客未綁支付)", Color.parseColor("#FFFFFF"), Color.parseColor("#F68A29"),
                    View.OnClickListener { taskManager.startDispatchThread(false) }
                )
            else ->
                style(
                    binding.tvMainChoice2, "乘客下車", Color.parseColor("#FFFFFF"), Color.parseColor("#007AFF"),
                    View.OnClickListener { finishRide() }
                )
        }

        // The baby toggle goes on sub choice 3 for ENABLED and ALERT. Under ALERT, a tap shows the
        // notice instead of toggling. In any other state, sub choice 3 stays GONE from earlier in
        // this method.
        val sc = GlobalState.getServiceConfig()
        if (sc.enabledState === ServiceConfig.FunctionState.FUNCTION_ENABLED ||
            sc.enabledState === ServiceConfig.FunctionState.FUNCTION_ALERT
        ) {
            when (GlobalState.getInviteCount()) {
                0 -> style(
                    binding.tvSubChoice3, "不背娃", Color.parseColor("#6B6B6B"), Color.parseColor("#F4F4F4"),
                    View.OnClickListener { toggleBabyMode() }
                )
                1 -> style(
                    binding.tvSubChoice3, "背娃", Color.parseColor("#009800"), Color.parseColor("#F4F4F4"),
                    View.OnClickListener { toggleBabyMode() }
                )
                2 -> style(
                    binding.tvSubChoice3, "自動背娃", Color.parseColor("#007AFF"), Color.parseColor("#F4F4F4"),
                    View.OnClickListener { toggleBabyMode() }
                )
            }
            // The rating-up button appears only inside the enabled/alert block, and only when both
            // flags hold; otherwise tvSubChoice2 stays hidden.
            if (GlobalState.isDisconnecting && GlobalState.getNotifyManager().isApp()) {
                style(
                    binding.tvSubChoice2, "升評分", ResourceUtils.getColor(activity, R.color.rating_up_text),
                    Color.parseColor("#FFEF00"), View.OnClickListener { showRatingTips() }
                )
            }
        }
    }

    /**
     * Expired chat messages are cleared only when the points text is exactly "1". After
     * taskManager.finishRide, a lock request is sent for a nonzero index: currentIndex for
     * multi-stop lists, 1 for a two-stop list, and none otherwise. Example: a non-multiple list
     * with 2 stops sends "lock" with index "1".
     */
    private fun finishRide() {
        if (GlobalState.getPointsText() == "1") ChatManager.getInstance().clearExpireChatMsg()
        taskManager.finishRide()
        val stopList = GlobalState.getStopList()
        if (stopList != null) {
            val index = when {
                stopList.multiple -> stopList.currentIndex
                stopList.stops.size == 2 -> 1
                else -> 0
            }
            if (index != 0) taskManager.requestTripPoints(GlobalState.activeWorkId, "lock", index.toString(), true)
        }
    }

    /**
     * Requires a non-null stop list at click time, or the !! throws. The action alternates:
     * "start" when the list holds a lock, "lock" otherwise, always for currentIndex.
     */
    private fun toggleLockState() {
        val action = if (GlobalState.getStopList()!!.hasLock) "start" else "lock"
        taskManager.requestTripPoints(
            GlobalState.activeWorkId, action,
            GlobalState.getStopList()!!.currentIndex.toString(), true
        )
    }

    /**
     * A null stop list counts as 0 orders, so the fragment receives true; it receives false only
     * from 2 stops upward.
     */
    private fun showCarpoolPrompt() {
        val orderCount = GlobalState.getNotifyManager().getStops()?.size ?: 0
        activity.showFragment(DropoffFragment.newInstance(orderCount < 2))
    }

    private fun showRatingPage() {
        activity.showFragment(AddressInputFragment.newInstance(true))
    }

    private fun showGiveUpDialog() {
        // The stored message under giveUpAlert1 defaults to an empty string and is passed to the
        // fragment under the "data" key.
        val message = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "giveUpAlert1", "")
        val dialog: Fragment = ReleaseDialogFragment()
        dialog.arguments = Bundle().apply { putString("data", message) }
        activity.showFragment(dialog)
    }

    /** Shows the rating tips and fills in the driver's score once it is loaded. */
    private fun showRatingTips() {
        // The title and the four-point text are defaults used only when rateSuggestPrefs holds no
        // value for the key.
        val title = PrefsHelper.readString(activity, PrefsHelper.rateSuggestPrefs, "title", "如何讓乘客給高評分")
        val message = PrefsHelper.readString(
            activity, PrefsHelper.rateSuggestPrefs, "text",
            "1.服務好、順著乘客、少生爭執，節省司機時間去賺更多。\n" +
                "2.一樣米養百樣人，各種乘客都有，賺乘客錢，我們只能讓客人滿意不要客訴。\n" +
                "3.下車前，記得請乘客給司機好評價。\n" +
                "4.介紹一位新乘客成功下載App，就獲得一趟5顆星，提升評分。"
        )
        // The dialog is shown at once with the stored text. DriverScoreTask's result is then
        // passed to showMessageWithButton along with the same dialog, so the score is added once
        // it loads.
        val dialog: Dialog = MessageDialogs.showMessage(activity, title, message)
        dialog.show()
        // Each call runs the task on a newly created single-thread executor.
        DriverScoreTask(activity) { result ->
            MessageDialogs.showMessageWithButton(activity, dialog, result as SpannableStringBuilder?)
        }.executeOnExecutor(Executors.newSingleThreadExecutor())
    }

    private fun showArrivalWarning() {
        // Used by checkDropOffDistance when the goal is beyond its threshold; the dialog is built
        // and shown in one step.
        MessageDialogs.showMessageWithLabel(activity, "提示", "您車子尚未在上車地附近，請到達後再按，以避免被客訴降低星等。", "了解").show()
    }

    // ===== Ride session and baby mode =====

    /** Disables the session's book button while the order stage is idle, enables it otherwise. */
    private fun refreshRideSession() {
        // Both calls use safe calls, so nothing happens until switchRideSession has created a
        // session.
        if (GlobalState.isOrderStageIdle()) rideSession?.disableBookButton()
        else rideSession?.enableBookButton()
    }

    /**
     * A session is reused only when its workId matches the active work id. Otherwise the old
     * dialog is dismissed before a new one replaces it, so one session dialog is held per work id.
     */
    private fun switchRideSession() {
        if (rideSession?.workId == GlobalState.activeWorkId) {
            rideSession?.show()
        } else {
            rideSession?.dismissDialog()
            rideSession = PhoneDialog(activity, GlobalState.activeWorkId)
            rideSession?.show()
        }
    }

    /**
     * Under FUNCTION_ALERT the notice is shown and the method returns before the count changes or
     * is saved. Otherwise the count cycles 0 → 2 → 1 → 0, with a beep message at each step.
     */
    private fun toggleBabyMode() {
        val sc = GlobalState.getServiceConfig()
        if (sc.enabledState === ServiceConfig.FunctionState.FUNCTION_ALERT) {
            activity.showDialogFragment(ServiceConfig.createNotice(sc.noFuncAlert), "enabledFunctionAlert")
            return
        }
        when (GlobalState.getInviteCount()) {
            0 -> {
                taskManager.showBeepMessage("自動背娃")
                GlobalState.setInviteCount(2)
                // Only the move into state 2 posts a status event; the other two steps enter or
                // leave background mode instead.
                EventBus.getDefault().post(DphStatusTask.createStsEvent())
            }
            1 -> {
                taskManager.showBeepMessage("不背娃")
                GlobalState.setInviteCount(0)
                taskManager.exitBackgroundMode()
            }
            2 -> {
                taskManager.showBeepMessage("要背娃")
                GlobalState.setInviteCount(1)
                taskManager.enterBackgroundMode()
            }
        }
        // The count is persisted after every non-alert tap. An unexpected count is left unchanged
        // but is still written back.
        PrefsHelper.writeInt(activity, PrefsHelper.dphVarsPrefs, "sts_baby_mode", GlobalState.getInviteCount())
    }
}
