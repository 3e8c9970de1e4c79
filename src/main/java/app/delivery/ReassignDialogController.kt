/*
 * Runs a non-cancelable progress dialog while a booking reassign is pending. It polls BookStateApi
 * every 3 seconds, shows the returned content text, and keeps the cancel button locked until a
 * countdown reaches zero. Construction starts both the poll loop and ReassignCountdownTimer, while
 * show() only displays the dialog. Every dismissal stops the polling and the timer, and posts
 * Restore_Book_Reassign on EventBus unless the close button was used. A companion flag shared by
 * all instances records whether such a dialog is showing.
 */
package app.delivery

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.binding.ProgressButtonsBinding
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import app.event.EventMessage
import app.net2.JsonMessages
import com.zalsalix.onedrv.onedrive.MainActivity
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class ReassignDialogController(
    private val activity: AppCompatActivity,
    private val bookWorkId: String,
    remainSec: Int
) {
    companion object {
        private var isDialogShowing = false

        fun isDialogShowing(): Boolean = isDialogShowing

        fun clearDialogShowing() {
            isDialogShowing = false
        }
    }

    private val dialog = ConfirmDialog(activity)

    /**
     * The value is clamped so that a negative remainSec starts at 0, which leaves the cancel
     * button enabled at once.
     */
    internal val countdownSeconds = MutableLiveData(max(remainSec, 0))
    private val messageLive = MutableLiveData("改派中...")

    private val binding = ProgressButtonsBinding.inflate(LayoutInflater.from(activity))
    private var countDownTimer: CountDownTimer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var reassignJob: Job? = null
    /**
     * This is the gate for the poll loop. Each poll checks it before launching and again before
     * scheduling the next round, so setting it false ends the loop after the current request.
     */
    private var reassignEnabled = false
    /**
     * Only the close button sets this, to suppress the restore event when the dialog is dismissed.
     */
    private var cancelledByUser = false

    init {
        dialog.setTitle("預約改派中...")
        dialog.setCancelable(false)
        dialog.addContent(binding.root)
        dialog.setLogoVisible(false)
        dialog.setCloseButtonVisible(true)
        dialog.closeButton.setOnClickListener {
            cancelledByUser = true
            dialog.dialog.dismiss()
        }

        dialog.dialog.setOnShowListener {
            isDialogShowing = true
        }

        // This runs on every dismissal path, including the success message and the secondary
        // button, so all cleanup lives here. Clearing the handler also drops a first poll that is
        // still queued from init.
        dialog.dialog.setOnDismissListener {
            isDialogShowing = false
            handler.removeCallbacksAndMessages(null)
            reassignEnabled = false
            reassignJob?.cancel()
            countDownTimer?.cancel()
            // 只有非用戶主動關閉時才發送還原消息
            if (!cancelledByUser) {
                EventBus.getDefault().post(
                    EventMessage(
                        JsonMessages.buildCommand(
                            "system",
                            "Restore_Book_Reassign",
                            ""
                        )
                    )
                )
            }
        }

        dialog.setMessage("改派中...")
        messageLive.observe(activity) { dialog.setMessage(it) }

        // Polling stops before the cancel request is sent, so a state reply cannot change the
        // buttons mid-request. On failure, both the button and the poll loop are restored.
        binding.primaryButton.setOnClickListener {
            reassignJob?.cancel()
            binding.primaryButton.isEnabled = false
            binding.primaryButton.alpha = 0.35f
            reassignEnabled = false
            activity.lifecycleScope.launch(Dispatchers.Main) {
                CancelReassignRepository().cancelReassign(bookWorkId).fold(
                    onSuccess = { canReassign ->
                        MessageDialogs.showMessageWithButton(
                            activity,
                            "提示訊息",
                            canReassign.getMessage(),
                            "關閉"
                        ) { dialog.dialog.dismiss() }.show()
                        reassignEnabled = false
                    },
                    onFailure = { failMessage ->
                        MessageDialogs.showMessageWithLabel(
                            activity,
                            "錯誤",
                            failMessage,
                            "了解"
                        ).show()
                        binding.primaryButton.isEnabled = true
                        binding.primaryButton.alpha = 1f
                        reassignEnabled = true
                        pollReassignState()
                    }
                )
            }
        }

        // While seconds remain, the cancel button stays disabled and shows the count; at 0 or
        // below it becomes clickable.
        countdownSeconds.observe(activity) {
            if (it > 0) {
                binding.primaryButton.text = String.format(Locale.TAIWAN, "取消改派 (%d秒)", it)
                binding.primaryButton.isEnabled = false
                binding.primaryButton.alpha = 0.35f
            } else {
                binding.primaryButton.text = "取消改派"
                binding.primaryButton.isEnabled = true
                binding.primaryButton.alpha = 1f
            }
        }

        binding.secondaryButton.setOnClickListener {
            dialog.dialog.dismiss()
            (activity as? MainActivity)?.onReassignCompleted()
        }
        binding.secondaryButton.visibility = View.GONE

        reassignEnabled = true
        // The first poll is posted rather than called, so it starts on the main looper only after
        // construction finishes.
        handler.post { pollReassignState() }
        startCountdown(remainSec)
    }

    private fun pollReassignState() {
        if (!reassignEnabled) return
        reassignJob = activity.lifecycleScope.launch(Dispatchers.Main) {
            BookStateApi().queryState(bookWorkId)
                .fold(
                    onSuccess = {
                        messageLive.value = it.content
                        when (it.state) {
                            "query" -> reassignEnabled = true
                            else -> {
                                // Any state other than "query" is treated as final: polling stops,
                                // and the progress bar and cancel button give way to the secondary
                                // button.
                                reassignEnabled = false
                                binding.primaryButton.visibility = View.GONE
                                binding.secondaryButton.visibility = View.VISIBLE
                                binding.progressBar.visibility = View.GONE
                            }
                        }
                    },
                    onFailure = {}
                )
            // A failed query leaves reassignEnabled unchanged, so the loop keeps retrying every 3
            // seconds until a final state or a dismissal.
            if (reassignEnabled) {
                delay(3000)
                pollReassignState()
            }
        }
    }

    private fun startCountdown(remainSec: Int) {
        // endTime is fixed here so that each tick measures against the wall clock; for example,
        // remainSec 30 gives a 30,000 ms timer ending 30 s from now.
        val endTime = System.currentTimeMillis() + remainSec * 1000L
        countDownTimer = ReassignCountdownTimer(
            endTime,
            this,
            remainSec * 1000L
        ).start()
    }

    fun show() {
        dialog.dialog.show()
    }
}
