/*
 * Shows a confirm sheet where the courier picks a reassignment reason for a booked work order,
 * submits it, and can refresh the data once a countdown runs out. Values from a
 * BookReassignReasonResult go into LiveData fields, and observers tied to the activity write them
 * to the sheet's views. Each option key maps to one of two item views. Selecting an item moves the
 * confirm-state observer onto that item, so its condition enables or dims the confirm button. The
 * countdown rewrites the button label and, when it ends, swaps confirm for refresh. A successful
 * refresh restarts the countdown with the new data.
 */
package app.delivery

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.binding.EditDialogBinding
import app.delivery.ReassignFeeRequest.BookReassignReasonResult
import app.delivery.ReassignFeeRequest.ReassignReasonBean
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton.FriendMidReassignView
import com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton.ReasonOnlyReassignView
import com.zalsalix.onedrv.onedrive.Utils.ReserveUtils.reassign.radioButton.ReassignItemView
import java.util.Locale
import kotlinx.coroutines.launch

class ReassignDialog(
    private val activity: AppCompatActivity,
    private val bookWorkId: String,
    private val result: BookReassignReasonResult
) {

    private lateinit var binding: EditDialogBinding
    private var sheet = ConfirmDialog(activity)

    private val reasonLive = MutableLiveData("")
    private val detailLive = MutableLiveData("")
    private val messageLive = MutableLiveData("")

    private val optionsLive = MutableLiveData<List<ReassignReasonBean>>()
    /**
     * Holds the current selection. It stays null until an option is checked or clicked.
     */
    private val selectedLive = MutableLiveData<ReassignItemView>()

    /**
     * Maps each option view shown to its reason bean. populateOptions clears it before filling it.
     */
    private val itemMap = HashMap<ReassignItemView, ReassignReasonBean>()
    /**
     * The wall-clock time in milliseconds when the countdown ends. onTick computes the remaining
     * time from this value, not from millisUntilFinished.
     */
    private var deadline: Long = 0L

    private var countDownTimer: CountDownTimer? = null

    /**
     * A single shared instance, so selectOption can remove it from the previous item before adding
     * it to the new one.
     */
    private val confirmStateObserver = FunctionObserver(::updateConfirmState)

    init {
        // Must run first: it assigns the lateinit binding that the listeners below use.
        initViews()
        startCountDown(result)
        binding.positiveButton.setOnClickListener(this::onConfirmClick)
        binding.negativeButton.setOnClickListener(this::onRefreshClick)
        // A countdown of zero seconds starts no timer.
        if (result.confirmButton.countdownSeconds != 0) {
            countDownTimer = startCountDown(result)
            countDownTimer?.start()
        }

        // The observers registered in initViews receive these values and update the title, the
        // hint text and the button label.
        bindResult(result)
    }

    private fun bindResult(result: BookReassignReasonResult) {
        reasonLive.setValue(result.title)
        detailLive.setValue(result.message)
        optionsLive.setValue(result.options)
        messageLive.setValue(result.confirmButton.label)
    }

    private fun initViews() {
        binding = EditDialogBinding.inflate(LayoutInflater.from(activity))
        sheet.addContent(binding.root)

        reasonLive.observe(activity, FunctionObserver(::onReasonChanged))
        detailLive.observe(activity, FunctionObserver(TextViewBinder(binding.hintView)))
        messageLive.observe(activity, FunctionObserver(ButtonTextBinder(binding.positiveButton)))

        // The sheet can't be dismissed by cancelling. The confirm button starts disabled and
        // dimmed until the selected item reports that its condition is met.
        sheet.setCancelable(false)
        sheet.setCloseButtonVisible(true)
        sheet.setLogoVisible(false)
        binding.positiveButton.isEnabled = false
        binding.positiveButton.alpha = 0.35f

        populateOptions()
    }

    //Get Dailog
    fun getDialog(): Dialog {
        return sheet.dialog
    }

    //BUild Radio! Button
    private fun populateOptions() {
        // Option keys outside the four listed are skipped by return@forEach, which ends only that
        // iteration. For example, an unknown key adds no view.
        itemMap.clear()
        result.options.forEach { option ->
            val view: ReassignItemView = when (option.key) {
                "no_penalty", "fee_no_suspend", "penalty_and_suspend" ->
                    ReasonOnlyReassignView(activity)

                "assign_to_friend" ->
                    FriendMidReassignView(activity)

                else -> return@forEach
            }
            view.bind(bookWorkId, option, activity.lifecycleScope)
            view.setLifecycleOwner(activity)
            itemMap[view] = option
            // A checked option is selected while the views are being built. Since selectOption
            // unchecks every view mapped so far, the last checked option wins.
            if (option.isChecked) selectOption(view)
            view.setOnClickListener { onOptionClick(view, it) }
            binding.buttonContainer.addView(view)
        }
    }

    private fun selectOption(selected: ReassignItemView) {
        // Unchecks every mapped view, then checks the chosen one, so only one view is ever
        // checked.
        itemMap.keys.forEach { it.setChecked(false) }
        selected.setChecked(true)
        // The observer moves from the previous item to the new one, so only the current
        // selection drives the confirm state.
        selectedLive.getValue()?.conditionMetLiveData?.removeObserver(confirmStateObserver)
        selected.conditionMetLiveData
            .observe(activity, confirmStateObserver)
        // Stored after the observer moves, so the next call can detach it from this item.
        selectedLive.setValue(selected)
    }

    //Update State
    private fun updateConfirmState(ready: Boolean) {
        binding.positiveButton.isEnabled = ready
        binding.positiveButton.alpha = if (ready) 1f else 0.35f
    }

    private fun onReasonChanged(reason: String) {
        sheet.setTitle(reason)
    }

    private fun onConfirmClick(view: View) {
        submitReassign()
    }

    private fun onRefreshClick(view: View) {
        startFetch(activity, bookWorkId)
    }

    private fun onOptionClick(item: ReassignItemView, view: View) {
        selectOption(item)
    }

    /**
     * Cancels any running timer, sets a new deadline and builds a timer that ticks every 200 ms.
     * The timer is not started, so the caller must call start().
     */
    private fun startCountDown(result: BookReassignReasonResult): CountDownTimer {
        countDownTimer?.cancel()
        // The seconds are multiplied by a Long, so the product is computed as a Long. For example,
        // 90 seconds gives a deadline 90,000 ms from now.
        deadline = System.currentTimeMillis() + result.confirmButton.countdownSeconds * 1000L

        countDownTimer = object : CountDownTimer(
            result.confirmButton.countdownSeconds.toLong() * 1000L, 200
        ) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates. For example, 75 seconds remaining gives min 1 and
                // sec 15, so the label shows "label (01:15)".
                val remain = ((deadline - System.currentTimeMillis()) / 1000).toInt()
                val sec = remain % 60
                val min = remain / 60
                messageLive.setValue(
                    String.format(
                        Locale.TRADITIONAL_CHINESE, "%s (%02d:%02d)", result.confirmButton.label,
                        min, sec
                    )
                )
            }

            // When time runs out, the confirm button is hidden and the refresh button is shown.
            override fun onFinish() {
                binding.positiveButton.isVisible = false
                binding.negativeButton.isVisible = true
            }
        }
        return countDownTimer as CountDownTimer
    }

    private fun submitReassign() {
        // Disabled to block repeat taps. Both the success handler and the failure handler enable
        // it again.
        binding.positiveButton.isEnabled = false

        activity.lifecycleScope.launch {
            val api = BookReassignApi()
            val selectItem = selectedLive.getValue() ?: return@launch
            val suggestName =
                if (selectItem is FriendMidReassignView) selectItem.fetchMid else ""
            val reassignBean = selectItem.reassignBean
            val result = api.reassignBook(bookWorkId, "", reassignBean, suggestName)
            // The success handler and the failure handler each receive a String.
            result.fold(::onSubmitSuccess, ::onSubmitFailure)
        }
    }

    private fun onSubmitSuccess(message: String) {
        sheet.dialog.dismiss()
        val reassignDialog = ReassignDialogController(activity, bookWorkId, 0)
        // Opens the follow-up dialog only when one isn't already showing.
        if (!ReassignDialogController.isDialogShowing()) {
            reassignDialog.show()
        }
        binding.positiveButton.isEnabled = true
        binding.positiveButton.alpha = 1f
        sheet.closeButton.isEnabled = true
        sheet.closeButton.alpha = 1f
    }

    private fun onSubmitFailure(error: String) {
        binding.positiveButton.isEnabled = true
        // Shows the server's error text in a message dialog, then enables the confirm and close
        // buttons again so the courier can retry.
        MessageDialogs.showMessage(activity, "改派失敗", error).show()
        binding.positiveButton.isEnabled = true
        binding.positiveButton.alpha = 1f
        sheet.closeButton.isEnabled = true
        sheet.closeButton.alpha = 1f
    }

    private fun startFetch(context: Context, bookWorkId: String) {
        val request = ReassignFeeRequest(bookWorkId)
        // The request runs on a new background thread. The refresh button stays disabled until
        // runFetch posts a result back.
        Thread { runFetch(request, context) }.start()
        binding.negativeButton.isEnabled = false
        binding.negativeButton.alpha = 0.35f
    }

    private fun runFetch(
        request: ReassignFeeRequest,
        context: Context
    ) {
        try {
            val result = request.execute()
            // The results go to the main looper because both handlers change views.
            Handler(Looper.getMainLooper()).post {
                onFetchSuccess(result)
            }
        } catch (e: ApiErrorException) {
            Handler(Looper.getMainLooper()).post {
                showRefreshError(context, e)
            }
        }
    }

    private fun showRefreshError(
        context: Context,
        e: ApiErrorException
    ) {
        MessageDialogs.showMessageWithLabel(
            context,
            "錯誤",
            "刷新失敗" + e.formatCode(),
            "了解"
        ).show()
        // Enables refresh again so the courier can retry.
        binding.negativeButton.isEnabled = true
        binding.negativeButton.alpha = 1f
    }

    private fun onFetchSuccess(reassignResult: BookReassignReasonResult) {
        binding.negativeButton.isEnabled = true
        binding.negativeButton.alpha = 1f
        // Restarts the countdown with the new seconds, swaps the buttons back, and rebinds the
        // title, the hint and the label.
        countDownTimer = startCountDown(reassignResult)
        countDownTimer?.start()
        binding.negativeButton.isVisible = false
        binding.positiveButton.isVisible = true
        bindResult(reassignResult)
    }

}
