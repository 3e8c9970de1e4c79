/*
 * Shows a dialog where the driver picks one of three radio options about the arrival, then either
 * confirms the on-board request or backs out. Each option's generated view id maps to a prepared
 * MissionReportBean, which becomes the value of stateLiveData. An observer on that value enables
 * or disables the confirm button and the reason field. Confirming either sends a driver who has
 * not arrived back to PickupDialog, or submits the chosen bean in a coroutine and sends a status
 * report.
 */
package app.dph.ui

import app.dph.ui.ServiceType as AssignSource

import com.zalsalix.onedrv.onedrive.R

import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.bid.DriverStatusReport
import app.binding.RadioFormBinding
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import logging.Logger2
import app.net2.ResourceUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.launch

/**
 * 請客服幫忙按上車的回報對話框
 */
class ArrivalReportDialog(
    private val activity: AppCompatActivity,
    private val dphTaskManager: DphTaskManager,
    val workId: String,
    private val workIdType: AssignSource,
) : ConfirmDialog(activity) {

    /**
     * Inflated once at construction; init adds its root to the dialog content and fills its
     * optionGroup with the options.
     */
    private var binding: RadioFormBinding = RadioFormBinding.inflate(LayoutInflater.from(activity))

    /**
     * Null until an option is checked; while it is null, the observer keeps the confirm button
     * disabled.
     */
    val stateLiveData = MutableLiveData<MissionReportBean?>(null)

    init {
        setTitle("請客服幫忙按上車")
        setCancelable(true)
        setCloseButtonVisible(false)
        binding.option1.visibility = View.GONE
        addContent(binding.root)
        setMode(Mode.MODE_VERTICAL)
        setLogoVisible(false)
        val button1 = createTextView(
            activity, "同意罰則，請幫我按上車", ResourceUtils.getColor(
                activity, R.color.colorTextGreen
            )
        )
        val button2 = createTextView(
            activity, "不要按上車了", ResourceUtils.getColor(
                activity, R.color.colorTextGreen
            )
        )
        addButton(button1) { positiveButton, _ ->
            val state = stateLiveData.value
            // The not-on-site option carries Alert. Nothing is submitted: a message is shown whose
            // button reopens PickupDialog, and this dialog closes.
            if (state?.claimType == ResponsibilityType.Alert) {
                MessageDialogs.showMessageWithButton(
                    activity, "提示", "請到現場，載客再按上車，避免乘客客訴。", "回上一步"
                ) { pickupDialog(this@ArrivalReportDialog) }.show()
                positiveButton.dismiss()
                return@addButton
            }

            activity.lifecycleScope.launch {
                try {
                    // Reads the state when the coroutine runs. A thrown exception is only logged
                    // with the work id, and the dismiss below runs regardless.
                    DphCancelReporter().submit(stateLiveData.value)
                } catch (ex: Exception) {
                    Logger2.log("Execute MissionProtestApi Failed")
                    Logger2.log("Wid = $workId")
                    Logger2.logException(ex)
                }
            }
            // Runs right after the submission is launched, without waiting for it to finish or
            // succeed.
            DriverStatusReport.reportA2(dphTaskManager, workId,"",  "1")
            positiveButton.dismiss()
        }
        addButton(button2) { positiveButton, _ ->
            positiveButton.dismiss()
        }

        // Keys are the view ids returned by createRadioButton, which are the same ids the group
        // listener receives, so a check maps straight to its bean.
        val mapping = HashMap<Int, MissionReportBean>()

        val eventType = HelpType.HelpOnCar

        // The order of these calls is the display order, because each call appends its button to
        // the group.
        mapping[createRadioButton("我在現場，是叫車地址GPS不準。我要回報，請修改系統GPS。")] = MissionReportBean(
            workId, workIdType, eventType, ResponsibilityType.NoResponsibility, "司機說已到現場", false
        )

        mapping[createRadioButton("我已載客，離開了現場了。")] = MissionReportBean(
            workId, workIdType, eventType, ResponsibilityType.Responsibility, "司機說已載客離開", false
        )

        mapping[createRadioButton("我未到現場。")] = MissionReportBean(
            workId, workIdType, eventType, ResponsibilityType.Alert, "", false
        )

        // The field is hidden, and every bean in mapping has needOtherReason false, so the
        // observer keeps it disabled.
        binding.bodyEdit.visibility = View.GONE
        binding.bodyEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Copies the typed text into claimReason of the current bean, replacing its preset
                // reason; with no option checked, the safe call leaves the state null.
                stateLiveData.value = stateLiveData.value?.copy(
                    claimReason = s.toString()
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Example: checking the first option sets a bean with needOtherReason false, so button1 is
        // enabled at full alpha and the field stays at 0.35.
        stateLiveData.observe(activity) {
            if (it == null) {
                button1.isEnabled = false
                button1.alpha = 0.35f
                binding.bodyEdit.isEnabled = false
                binding.bodyEdit.alpha = 0.35f
            } else {
                // A bean that needs its own reason allows confirm only once claimReason is
                // non-empty.
                if (it.needOtherReason) {
                    button1.isEnabled = it.claimReason.isNotEmpty()
                    button1.alpha = if (it.claimReason.isNotEmpty()) 1f else 0.35f
                    binding.bodyEdit.isEnabled = true
                    binding.bodyEdit.alpha = 1.0f
                } else {
                    button1.isEnabled = true
                    button1.alpha = 1f
                    binding.bodyEdit.isEnabled = false
                    binding.bodyEdit.alpha = 0.35f
                }
            }
        }

        // An id missing from mapping, such as -1 from a cleared group, yields null and disables
        // confirm again.
        binding.optionGroup.setOnCheckedChangeListener { _, i ->
            stateLiveData.value = mapping[i]
        }
    }

    /**
     * Gives the button a fresh view id, insets its check drawable by 32 horizontally and 10
     * vertically, appends it to optionGroup and returns the id.
     */
    private fun createRadioButton(text: String): Int {
        val radioButton = RadioButton(activity)
        radioButton.text = text
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        val id = View.generateViewId()
        radioButton.id = id

        radioButton.buttonDrawable = InsetDrawable(
            ResourceUtils.getDrawable(activity, R.drawable.ic_checkbox_normal), 32, 10, 32, 10
        )
        radioButton.setPadding(0, 10, 0, 10)
        binding.optionGroup.addView(radioButton)
        return id
    }

    companion object {
        /**
         * Rebuilds a PickupDialog from this dialog's fields. A null orderInfo counts as false.
         */
        private fun pickupDialog(dialog: ArrivalReportDialog) {
            val isApp = GlobalState.getOrderInfo()?.isApp ?: false
            PickupDialog(dialog.activity, dialog.dphTaskManager, dialog.workId, dialog.workIdType, isApp).show()
        }
    }
}
