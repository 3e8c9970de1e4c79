/*
 * Builds a dialog where the driver picks one of two options to ask for an arrival to be marked for
 * them, then confirms or cancels. Each option view is tied to a MissionReportBean. Selecting one
 * pushes its bean into stateData, and an observer on stateData enables or greys out the confirm
 * button and the reason field. On confirm, an Alert claim shows a message instead of submitting;
 * any other selection is submitted in the activity's lifecycle scope and an A2 status is reported.
 * The handlers live in the companion object and take the dialog as a parameter.
 */
package app.dph.ui

import app.dph.ui.ServiceType as AssignSource
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.bid.DriverStatusReport
import app.binding.EditFormBinding2
import app.dialog.ConfirmDialog
import app.dialog.MessageDialogs
import logging.Logger2
import app.net2.ResourceUtils
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.launch

class ArriveReportDialog(private val activity: AppCompatActivity, dphTaskManager: DphTaskManager, workId: String, workIdType: AssignSource) :
    ConfirmDialog(activity) {
    /**
     * Holds the selected option's bean with any typed reason copied in. It is null until
     * selectOption runs, which keeps the confirm button disabled.
     */
    private val stateData = MutableLiveData<MissionReportBean?>(null)
    /**
     * Maps every added option view to its bean. selectOption walks the keys to uncheck them all
     * before checking the target.
     */
    private val checkedOptions = HashMap<ReassignView, MissionReportBean>()
    private val binding = EditFormBinding2.inflate(LayoutInflater.from(activity))

    init {
        setTitle("請客服幫忙按到達")
        setCancelable(true)
        setCloseButtonVisible(false)
        addContent(binding.root)
        setMode(Mode.MODE_VERTICAL)
        setLogoVisible(false)
        val finishBtn = createTextView(activity, "同意罰則，請幫我按到達", ResourceUtils.getColor(activity, R.color.button_text_blue))
        val cancelBtn = createTextView(activity, "不要按到達了", ResourceUtils.getColor(activity, R.color.button_text_blue))
        addButton(finishBtn) { dialog, view ->
            onConfirmClick(this, dphTaskManager, workId, workIdType, dialog, view)
        }
        addButton(cancelBtn) { dialog, view ->
            onCancelClick(dialog, view)
        }
        // The bean carrying ResponsibilityType.Alert is the one onConfirmClick refuses to submit.
        // The other bean is submitted when confirmed.
        val noResponsibilityBean = MissionReportBean(workId, workIdType, HelpType.HelpArrive, ResponsibilityType.Alert, "", false)
        addOption("我未到現場。", noResponsibilityBean, true)
        val hasResponsibilityBean = MissionReportBean(workId, workIdType, HelpType.HelpArrive, ResponsibilityType.NoResponsibility, "司機說已到現場", false)
        addOption("請客服先幫我按到達，如稽核發現我有責任，願付處理費50元。我會保留車輛在現場照片。", hasResponsibilityBean)
        binding.bodyEdit.visibility = View.GONE
        binding.bodyEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Copies the text into the selected bean as claimReason. While nothing is
                // selected, the null-safe copy leaves stateData null.
                stateData.value = stateData.value?.copy(claimReason = s.toString())
            }
        })
        // Uses the activity as lifecycle owner, so button updates run only while it is at least
        // started and stop when it is destroyed.
        stateData.observe(activity) {
            updateButtons(finishBtn, this, it)
        }
    }

    private fun addOption(label: String, reassignBean: MissionReportBean, isChecked: Boolean = false) {
        val optionView = ReassignView(activity)
        optionView.bind(label, reassignBean)
        optionView.setLifecycleOwner(activity)
        optionView.setOnClickListener { view ->
            onOptionClick(this, optionView, view)
        }
        optionView.setChecked(isChecked)
        checkedOptions[optionView] = reassignBean
        binding.cornerRoot.addView(optionView)
    }

    private fun selectOption(targetOption: ReassignView) {
        for (option in checkedOptions) {
            option.key.setChecked(false)
        }
        targetOption.setChecked(true)
        stateData.value = targetOption.reassignBean
    }
    companion object {
        /**
         * Show request dialog
         *
         */
        fun showRequestDialog(arriveReportDialog: ArriveReportDialog, dphTaskManager: DphTaskManager, workId: String, workIdType: AssignSource) {
            // Opens a new ArrivalConfirmDialog on the same activity with the given work data. The
            // passed dialog supplies only its activity.
            ArrivalConfirmDialog(arriveReportDialog.activity, dphTaskManager, workId, workIdType).show()
        }

        private fun onOptionClick(arriveReportDialog: ArriveReportDialog, reasonView: ReassignView, view: View) {
            arriveReportDialog.selectOption(reasonView)
        }

        private fun onConfirmClick(arriveReportDialog: ArriveReportDialog, dphTaskManager: DphTaskManager, workId: String, workIdType: AssignSource, dialog: Dialog, view: View) {
            // An Alert bean is turned away here. The message's button reopens the request flow
            // through showRequestDialog, and this dialog is dismissed either way.
            if (arriveReportDialog.stateData.value?.claimType == ResponsibilityType.Alert) {
                MessageDialogs.showMessageWithButton(arriveReportDialog.activity, "提示", "請到現場，再按到達，避免乘客找不您，客訴。", "回上一步") {
                    showRequestDialog(arriveReportDialog, dphTaskManager, workId, workIdType)
                }.show()
                dialog.dismiss()
                return
            }

            // The submit runs asynchronously, so the A2 report and dismiss below do not wait for
            // it, and its failures are only logged.
            arriveReportDialog.activity.lifecycleScope.launch {
                try {
                    DphCancelReporter().submit(arriveReportDialog.stateData.value)
                } catch (ex: Exception) {
                    Logger2.log("Execute MissionProtestApi Failed")
                    Logger2.log("Wid = $workId")
                    Logger2.logException(ex)
                }
            }
            DriverStatusReport.reportA2(dphTaskManager, workId, "A2", "1")
            dialog.dismiss()
        }

        private fun onCancelClick(dialog: Dialog, view: View) {
            dialog.dismiss()
        }

        /**
         * With no selection or an Alert claim, both the button and the reason field are disabled
         * at 0.35 alpha. An option needing another reason enables the field, and enables the
         * button only once claimReason is non-empty. Any other option enables the button and
         * disables the field. For example, needOtherReason true with claimReason "" leaves the
         * button disabled at 0.35.
         */
        private fun updateButtons(finishBtn: TextView, arriveReportDialog: ArriveReportDialog, stateData: MissionReportBean?) {
            if (stateData == null) {
                finishBtn.isEnabled = false
                finishBtn.alpha = 0.35f
                arriveReportDialog.binding.bodyEdit.isEnabled = false
                arriveReportDialog.binding.bodyEdit.alpha = 0.35f
                return
            }

            if (stateData.claimType == ResponsibilityType.Alert) {
                finishBtn.isEnabled = false
                finishBtn.alpha = 0.35f
                arriveReportDialog.binding.bodyEdit.isEnabled = false
                arriveReportDialog.binding.bodyEdit.alpha = 0.35f
                return
            }

            if (stateData.needOtherReason) {
                finishBtn.isEnabled = (stateData.claimReason.isNotEmpty())
                finishBtn.alpha = (if (stateData.claimReason.isNotEmpty()) 1f else 0.35f)

                arriveReportDialog.binding.bodyEdit.isEnabled = true
                arriveReportDialog.binding.bodyEdit.alpha = 1f
            } else {
                finishBtn.isEnabled = true
                finishBtn.alpha = 1f

                arriveReportDialog.binding.bodyEdit.isEnabled = false
                arriveReportDialog.binding.bodyEdit.alpha = 0.35f
            }
        }
    }
}
