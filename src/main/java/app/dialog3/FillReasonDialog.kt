/*
 * Shows a reason-picking form inside a ConfirmDialog for one work item and submits the chosen
 * reason. The constructor copies the ReassignFeeResult into LiveData fields, and observers tied to
 * the activity's lifecycle draw those values into the EditFormBinding3 views. Picking a radio
 * button sets selectedReason, and both its observer and a text watcher enable or disable
 * cancelButton, which acts as the submit button, according to the reason's fill mode. A click runs
 * ReassignRequest on an IO coroutine and passes the outcome to ReassignDialogController on the
 * main thread. Dismissing the dialog cancels that coroutine scope.
 */
package app.dialog3

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.binding.EditFormBinding3
import app.dialog.ConfirmDialog
import app.dialog3.ReassignFeeRequest.ReassignFeeResult
import app.dialog3.ReassignFeeRequest.ReassignReasonBean
import app.dialog3.ReassignFeeRequest.ReassignReasonMode
import app.net2.ResourceUtils
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import com.zalsalix.onedrv.onedrive.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FillReasonDialog(activity: Activity, val workId: String, result: ReassignFeeResult) {

    private val confirmDialog = ConfirmDialog(activity)
    private val binding = EditFormBinding3.inflate(LayoutInflater.from(activity))
    /**
     * Holds the scope made by the latest click; each click replaces it, and the dismiss listener
     * cancels whatever it holds then.
     */
    private var job: CoroutineScope? = null

    /**
     * Null means no reason is picked, which greys out both the input field and the submit button.
     */
    private val selectedReason = MutableLiveData<ReassignReasonBean?>()

    /**
     * Maps each generated radio-button view id to its reason; the reasons observer clears and
     * rebuilds it.
     */
    private val reasonsById = HashMap<Int, ReassignReasonBean>()

    private val title = MutableLiveData<String>("")
    private val description = MutableLiveData<String>("")
    private val notice = MutableLiveData<String>("")
    private val hint = MutableLiveData<String>("")
    private val buttonText = MutableLiveData<String>("")

    private val reasons = MutableLiveData<ArrayList<ReassignReasonBean>>(ArrayList())

    init {
        setUp(activity, result)
    }

    private fun setUp(activity: Activity, result: ReassignFeeResult) {
        confirmDialog.setTitle(result.title)
        confirmDialog.setCancelable(false)

        setupViews(activity, result)

        confirmDialog.setLogoVisible(false)
        confirmDialog.setCloseButtonVisible(true)

        binding.cancelButton.setOnClickListener { v ->
            binding.cancelButton.setEnabled(false)

            // A new IO scope is made per click; the button is disabled first so repeated taps do
            // not start overlapping requests.
            job = CoroutineScope(Dispatchers.IO)
            job?.launch {
                // With no reason picked, no request is sent and the flow goes straight to
                // re-enabling the button.
                if (selectedReason.getValue() != null) {
                    try {
                        val service = ReassignRequest(workId, readEnteredText(), selectedReason.getValue()!!)
                        // The execute result is cast to String and becomes the parameter handed to
                        // ReassignDialogController.
                        val para = service.execute() as String
                        withContext(Dispatchers.Main) {
                            ReassignDialogController(activity, para, result.clickIntervalSeconds, confirmDialog.dialog).startReassign()
                        }

                    } catch (e: ApiErrorException) {
                        withContext(Dispatchers.Main) {
                            // On an API error the controller is built without a parameter or
                            // interval and still starts.
                            ReassignDialogController(activity, confirmDialog.dialog).startReassign()
                        }

                    }
                }

                // Re-enable the button shortly after the request has been handled
                withContext(Dispatchers.Main) {
                    // Runs on the main thread because it touches a view; the button comes back 300
                    // ms after either branch finishes.
                    delay(300)
                    binding.cancelButton.setEnabled(true)
                }

            }
        }

        // Only cancelButton is used in this form, so the save button is hidden.
        binding.saveButton.setVisibility(View.GONE)

        // The input field is only shown when at least one reason accepts text
        var hasInputFlow = false
        // Example: a NO_FILL and a MUST_FILL reason make the field visible; an empty list or only
        // NO_FILL reasons hide it.
        for (aReason in result.selectList) {
            if (!hasInputFlow && (aReason.reasonType == ReassignReasonMode.REASON_OPTIONAL_FILL || aReason.reasonType == ReassignReasonMode.REASON_MUST_FILL)) {
                hasInputFlow = true
            }
        }
        binding.inputField.setVisibility(if (!hasInputFlow) View.GONE else View.VISIBLE)

        // Cancelling on dismiss stops pending main-thread blocks from touching views of a closed
        // dialog.
        confirmDialog.dialog.setOnDismissListener { job?.let { it.cancel() } }
    }

    /**
     * Exposes the underlying Dialog so the caller can show it.
     */
    val dialog: Dialog get() = confirmDialog.dialog

    /**
     * Returns the typed text only for the OPTIONAL_FILL and MUST_FILL modes; NO_FILL or no
     * selection gives "".
     */
    private fun readEnteredText(): String {
        val reason = selectedReason.getValue() ?: return ""
        return if (
            (reason.reasonType == ReassignReasonMode.REASON_OPTIONAL_FILL ||
                    reason.reasonType == ReassignReasonMode.REASON_MUST_FILL)
            && binding.inputField.getText() != null
        ) {
            binding.inputField.getText().toString()
        } else {
            ""
        }
    }

    /**
     * setValue must run on the main thread, so the constructor has to be called there too.
     */
    private fun loadResult(result: ReassignFeeResult) {
        title.setValue(result.title)
        description.setValue(result.message)
        notice.setValue(result.notice)
        hint.setValue(result.cancelFeeStr)
        buttonText.setValue(result.buttonStr)
        reasons.setValue(result.selectList)
    }

    /**
     * Observers are bound first, then values are loaded, then the inflated root is added to the
     * dialog.
     */
    private fun setupViews(activity: Activity, result: ReassignFeeResult) {
        bindLiveData(activity)
        loadResult(result)
        confirmDialog.addContent(binding.root)
    }

    private fun bindLiveData(activity: Activity) {
        // The activity must implement LifecycleOwner or this cast throws; observers only fire
        // while it is at least started.
        title.observe(activity as LifecycleOwner, ObserverAdapter { confirmDialog.setTitle(it) })
        description.observe(activity, ObserverAdapter { binding.messageText.setText(it) })
        notice.observe(activity, ObserverAdapter {
            // An empty notice hides hintText instead of showing a blank line.
            binding.hintText.setVisibility(if (it.isEmpty()) View.GONE else View.VISIBLE)
            binding.hintText.setText(it)
        })
        // hint holds cancelFeeStr and drives titleText; an empty value hides it.
        hint.observe(activity, ObserverAdapter {
            binding.titleText.setVisibility(if (it.isEmpty()) View.GONE else View.VISIBLE)
            binding.titleText.setText(it)
        })
        buttonText.observe(activity, ObserverAdapter { binding.cancelButton.setText(it) })

        // Sets the field and button state for the new reason. None greys both, NO_FILL disables
        // the field, MUST_FILL needs existing text, and any other mode enables both.
        selectedReason.observe(activity, ObserverAdapter { reason ->
            val currentText = binding.inputField.getText()

            if (reason == null) {
                binding.inputField.setEnabled(false)
                binding.inputField.setAlpha(0.35f)
                binding.cancelButton.setEnabled(false)
                binding.cancelButton.setAlpha(0.35f)
            } else if (reason.reasonType == ReassignReasonMode.REASON_NO_FILL) {
                binding.inputField.setEnabled(false)
                binding.inputField.setAlpha(0.35f)
                binding.cancelButton.setEnabled(true)
                binding.cancelButton.setAlpha(1f)
            } else if (reason.reasonType == ReassignReasonMode.REASON_MUST_FILL) {
                binding.inputField.setEnabled(true)
                binding.inputField.setAlpha(1f)
                // Example: if "late" was typed under an earlier reason, switching to MUST_FILL
                // enables submit at once.
                binding.cancelButton.setEnabled(currentText != null && currentText.isNotEmpty())
                binding.cancelButton.setAlpha(if (currentText == null || currentText.isEmpty()) 0.35f else 1f)
            } else {
                binding.inputField.setEnabled(true)
                binding.inputField.setAlpha(1f)
                binding.cancelButton.setEnabled(true)
                binding.cancelButton.setAlpha(1f)
            }
        })

        // Rebuilds every option and resets the selection to null, so submit stays disabled until a
        // new pick.
        reasons.observe(activity, ObserverAdapter { list ->
            binding.optionGroup.removeAllViews()
            reasonsById.clear()
            binding.optionGroup.clearCheck()
            selectedReason.setValue(null)

            for (i in list.indices) {
                val aReason = list[i]
                val radioButton = RadioButton(activity)
                radioButton.setText(aReason.text)
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                // The generated id is the key that links a check event back to its reason through
                // reasonsById.
                val id = View.generateViewId()
                radioButton.setId(id)
                // InsetDrawable insets and setPadding values are in pixels, not dp.
                radioButton.setButtonDrawable(
                    InsetDrawable(ResourceUtils.getDrawable(activity, R.drawable.filter_fee_selected_background), 32, 10, 32, 10)
                )
                radioButton.setPadding(0, 10, 0, 10)
                binding.optionGroup.addView(radioButton)

                reasonsById.put(id, aReason)

                // The notice TextView sits right after its radio button. Its id is never put in
                // reasonsById, so it can't become a selection.
                if (aReason.notice != "") {
                    val tv = TextView(activity)
                    tv.setPadding(30, 10, 30, 10)
                    tv.setText(aReason.notice)
                    tv.setTextColor(ResourceUtils.getColor(activity, R.color.text_hint))
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                    binding.optionGroup.addView(tv)
                }
            }
        })

        // clearCheck reports id -1, which is not in the map, so it leaves selectedReason as the
        // observer set it.
        binding.optionGroup.setOnCheckedChangeListener { group, checkedId ->
            val selected = reasonsById.get(checkedId)
            if (selected != null) {
                selectedReason.setValue(selected)
                binding.inputField.setHint(selected.placeholder)
            }
        }

        binding.inputField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Repeats the observer's button rules on every edit. Example: deleting the last
            // character under MUST_FILL disables submit.
            override fun afterTextChanged(s: Editable) {
                val reason = selectedReason.getValue()
                if (reason == null) {
                    binding.cancelButton.setAlpha(0.35f)
                    binding.cancelButton.setEnabled(false)
                } else if (reason.reasonType == ReassignReasonMode.REASON_NO_FILL) {
                    binding.cancelButton.setEnabled(true)
                    binding.cancelButton.setAlpha(1f)
                } else if (reason.reasonType == ReassignReasonMode.REASON_MUST_FILL) {
                    binding.cancelButton.setEnabled(s.isNotEmpty())
                    binding.cancelButton.setAlpha(if (s.isEmpty()) 0.35f else 1f)
                } else {
                    binding.cancelButton.setEnabled(true)
                    binding.cancelButton.setAlpha(1f)
                }
            }
        })
    }

    /**
     * Wraps a Kotlin lambda as a LiveData Observer so each observe call can pass a block.
     */
    private class ObserverAdapter<T>(private val function: Function1<T, Unit>) : Observer<T> {
        override fun onChanged(value: T) {
            function(value)
        }
    }
}
