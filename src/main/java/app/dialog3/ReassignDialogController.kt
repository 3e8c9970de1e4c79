/*
 * Drives a non-cancelable reassignment dialog. startReassign posts a state, and handleState reacts
 * to it by showing the dialog, starting a countdown and launching a polling loop. The loop posts
 * SUCCESS or FAILED once the server result settles. State and countdown are merged in
 * resultLiveData, so the action button's label, opacity and enablement are redrawn whenever either
 * changes. The button's click handler is swapped per state, and texts come from prefs JSON read
 * once at construction. Dismissal cancels the scopes and timer, so polling and the countdown do
 * not restart on the same instance.
 */
package app.dialog3

import android.app.Activity
import android.app.Dialog
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.binding.LoadingButtonBinding
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import indicator.LoadingIndicator
import app.net2.PrefsHelper
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ReassignDialogController(
    activity: Activity,
    val workId: String,
    private val countdownSeconds: Int,
    private val reassignReasonDialog: Dialog
) {
    /**
     * DISMISS is both the initial state and the fallback when a LiveData value is null;
     * handleState dismisses the dialog for it.
     */
    enum class ReassignState { POLLING, SUCCESS, FAILED, DISMISS }

    /**
     * Wall-clock end of the countdown, set once in startCountdown. Ticks measure against it
     * instead of trusting millisUntilFinished.
     */
    private var deadlineMillis: Long? = null
    private val stateLiveData = MutableLiveData(ReassignState.DISMISS)
    private var countdownTimer: CountDownTimer? = null
    private val countdownLiveData = MutableLiveData(countdownSeconds)
    private val messageLiveData = MutableLiveData<String>()
    private val jobScope = CoroutineScope(Dispatchers.IO)
    private val backgroundScope = CoroutineScope(Dispatchers.Main)
    /**
     * Filled only by loadScriptTexts with the three keys used by handleState and renderButton.
     * Lookups of any other key yield null.
     */
    private val scriptTexts = hashMapOf<String, ScriptText>()

    /**
     * Pairs the latest state with the latest remaining seconds. Either source changing re-emits
     * the pair, so renderButton always sees both. For example, a countdown tick of 7 during
     * POLLING emits POLLING to 7.
     */
    private val resultLiveData =
        MediatorLiveData<Pair<ReassignState, Int?>>(ReassignState.DISMISS to countdownSeconds)
            .apply {
                addSource(stateLiveData) {
                    postValue(it to (countdownLiveData.value ?: 0))
                }
                addSource(countdownLiveData) {
                    postValue((stateLiveData.value ?: ReassignState.DISMISS) to it)
                }
            }

    private val reassignDialogHelper = ConfirmDialog(activity)
    private val binding = LoadingButtonBinding.inflate(LayoutInflater.from(activity))

    /**
     * Uses an empty workId and a zero countdown, so startReassign goes straight to FAILED without
     * polling.
     */
    constructor(activity: Activity, reassignReasonDialog: Dialog) : this(
        activity,
        "",
        0,
        reassignReasonDialog
    )

    /**
     * The observers require the activity to be an AppCompatActivity; any other Activity fails the
     * cast here.
     */
    init {
        loadScriptTexts(activity)

        stateLiveData.observe(activity as AppCompatActivity) {
            handleState(activity, it)
        }
        messageLiveData.observe(activity as LifecycleOwner) {
            setMessageText(it)
        }
        resultLiveData.observe(activity as LifecycleOwner) {
            renderButton(it)
        }

        reassignDialogHelper.addContent(binding.root)

        reassignDialogHelper.setLogoVisible(false)
        reassignDialogHelper.setCancelable(false)

        binding.loadingIndicator.setIndicator(LoadingIndicator())

        // Dismissal, whether by a click handler or by the DISMISS state, ends up in onDismiss.
        reassignDialogHelper.dialog.setOnDismissListener { onDismiss() }
    }

    /**
     * Disables the button synchronously before the request returns; both the success and the error
     * paths re-enable it on the main thread. This runs in a fresh scope, so onDismiss does not
     * cancel it.
     */
    private fun onReassignClick(activity: Activity, btn: View) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val success = CancelReassignRequest(workId).execute()
                withContext(Dispatchers.Main) {
                    binding.actionButton.apply {
                        isEnabled = true
                        alpha = 1f
                    }
                    // A true result from the cancel request moves the dialog to FAILED. False or
                    // an exception shows an error message instead and leaves the state unchanged.
                    if (success) {
                        stateLiveData.postValue(ReassignState.FAILED)
                    } else {
                        MessageDialogs.showMessageWithLabel(
                            activity,
                            "錯誤",
                            "改派取消失敗",
                            "確定"
                        ).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.actionButton.apply {
                        isEnabled = true
                        alpha = 1f
                    }
                    MessageDialogs.showMessageWithLabel(
                        activity,
                        "錯誤",
                        "改派取消失敗",
                        "確定"
                    ).show()
                }
            }
        }
        binding.actionButton.apply {
            isEnabled = false
            alpha = 0.35f
        }
    }

    private fun onCancelClick(btn: View) {
        // Closes the reason dialog as well as this one, unlike onCloseClick.
        reassignReasonDialog.dismiss()
        reassignDialogHelper.dialog.dismiss()
    }

    private fun onCloseClick(btn: View) {
        reassignDialogHelper.dialog.dismiss()
    }

    private fun handleState(activity: Activity, state: ReassignState?) {
        when (state) {
            // The click handler is rebound on each state change, so the same button performs a
            // different action per state.
            ReassignState.POLLING -> {
                // Called before show, and guarded inside so a repeated POLLING does not create a
                // second timer.
                startCountdown()
                reassignDialogHelper.dialog.show()
                reassignDialogHelper.setTitle("改派中")
                startPolling(workId)

                // A missing script entry gives an empty message rather than null.
                messageLiveData.postValue(scriptTexts["gaipaizhong"]?.content ?: "")
                binding.actionButton.setOnClickListener { onReassignClick(activity, it) }
            }

            ReassignState.SUCCESS -> {
                reassignDialogHelper.setTitle("改派成功")
                messageLiveData.postValue(scriptTexts["gaipaichenggong"]?.content ?: "")
                binding.loadingIndicator.visibility = View.INVISIBLE
                binding.actionButton.setOnClickListener { onCancelClick(it) }
            }

            ReassignState.FAILED -> {
                reassignDialogHelper.setTitle("改派失敗")
                messageLiveData.postValue(scriptTexts["gaipaishibai"]?.content ?: "")
                binding.loadingIndicator.visibility = View.INVISIBLE
                binding.actionButton.setOnClickListener { onCloseClick(it) }
            }

            else -> reassignDialogHelper.dialog.dismiss()
        }
    }

    private fun setMessageText(text: String?) {
        binding.statusText.text = text ?: ""
    }

    /**
     * Shadows the constructor field with the value carried in the pair, which is 0 when the pair
     * holds null.
     */
    private fun renderButton(v: Pair<ReassignState, Int?>) {
        val countdownSeconds = v.second ?: 0
        when (v.first) {
            ReassignState.POLLING -> {
                // The seconds suffix makes this text non-empty, so the button stays visible in
                // POLLING. For example, 5 seconds left renders the label followed by "(5秒)".
                val text = "${scriptTexts["gaipaizhong"]?.buttonText ?: ""} (${v.second}秒)"
                binding.actionButton.apply {
                    visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                    setText(text)
                    // The button stays dimmed and disabled until the countdown reaches 0. Only
                    // then can the reassign-cancel request be sent.
                    alpha = if (countdownSeconds > 0) 0.35f else 1f
                    isEnabled = countdownSeconds <= 0
                }
            }

            ReassignState.SUCCESS -> {
                val text = scriptTexts["gaipaichenggong"]?.buttonText ?: ""
                binding.actionButton.apply {
                    visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                    setText(text)
                    alpha = 1f
                    isEnabled = true
                }
            }

            ReassignState.FAILED -> {
                val text = scriptTexts["gaipaishibai"]?.buttonText ?: ""
                binding.actionButton.apply {
                    visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                    setText(text)
                    alpha = 1f
                    isEnabled = true
                }
            }

            else -> {

            }
        }
    }

    /**
     * jobScope and backgroundScope are cancelled permanently, so later launches in them do not
     * run.
     */
    private fun onDismiss() {
        jobScope.cancel()
        backgroundScope.cancel()
        countdownTimer?.cancel()
    }

    private fun startCountdown() {
        // The timer is never reset to null, so even after onDismiss cancels it, a later POLLING
        // does not start a new one.
        if (countdownTimer != null) return
        deadlineMillis = System.currentTimeMillis() + countdownSeconds * 1000L

        // Ticks every 200 ms. With countdownSeconds = 10, a tick with 9850 ms left posts 9, and
        // any tick under 1000 ms posts 0 through integer division, which enables the button.
        countdownTimer = object : CountDownTimer(countdownSeconds * 1000L, 200L) {
            override fun onTick(millisUntilFinished: Long) {
                // Falls back to now, which gives 0 remaining seconds if the deadline is unset.
                val deadline = deadlineMillis ?: System.currentTimeMillis()
                val remainMillis = deadline - System.currentTimeMillis()
                countdownLiveData.postValue((remainMillis / 1000).toInt())
            }

            override fun onFinish() {
            }
        }.apply { start() }
    }

    /**
     * Runs on jobScope, so dismissing the dialog cancels the loop at its next suspension point.
     */
    private fun startPolling(workId: String) {
        jobScope.launch(Dispatchers.IO) {
            // Polls until the reassignment is settled; a failed request is retried at once
            // with the last result, a searching state waits 3 seconds before the next poll.
            var result: ReassignPollingRequest.ReassignPollingResult? = null
            while (true) {
                val current = try {
                    // The first poll sends the constructor workId with an empty state. Later polls
                    // send the workId and state value of the last searching result.
                    ReassignPollingRequest(result?.workId ?: workId, result?.state?.value ?: "").execute()
                } catch (e: Exception) {
                    continue
                }

                try {
                    if (current.state.isActiveRide()) {
                        stateLiveData.postValue(ReassignState.SUCCESS)
                        break
                    } else if (current.state.isSearching()) {
                        result = current
                        delay(3000)
                    } else {
                        stateLiveData.postValue(ReassignState.FAILED)
                        break
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other error while checking the state keeps current and polls again
                    // immediately, without the 3-second wait.
                    result = current
                }
            }
        }
    }

    /**
     * Both branches show the dialog after posting, so the state observer applies the title and
     * button on the next main-thread pass.
     */
    fun startReassign() {
        if (workId.isEmpty()) {
            stateLiveData.postValue(ReassignState.FAILED)
            reassignDialogHelper.dialog.show()
            return
        }
        stateLiveData.postValue(ReassignState.POLLING)
        reassignDialogHelper.dialog.show()
    }

    private fun loadScriptTexts(activity: Activity) {
        // Defaults to "{}" when the pref is absent, which leaves every content and button text
        // empty. A malformed stored string makes the JSONObject constructor throw during init.
        val json = JSONObject(
            PrefsHelper.readString(
                activity,
                PrefsHelper.dphVarsPrefs,
                "gaiPai",
                "{}"
            )
        )
        scriptTexts["gaipaichenggong"] = ScriptText(json, "gaipaichenggong")
        scriptTexts["gaipaizhong"] = ScriptText(json, "gaipaizhong")
        scriptTexts["gaipaishibai"] = ScriptText(json, "gaipaishibai")
    }

    /**
     * Expects a shape like {key: {"content": ..., "button": [{"text": ...}]}}. Any missing level
     * falls back to an empty string through the opt calls.
     */
    data class ScriptText(
        val json: JSONObject,
        val key: String
    ) {
        val content: String = json.optJSONObject(key)?.optString("content") ?: ""
        val buttonText: String =
            json.optJSONObject(key)?.optJSONArray("button")?.optJSONObject(0)?.optString("text") ?: ""
    }
}
