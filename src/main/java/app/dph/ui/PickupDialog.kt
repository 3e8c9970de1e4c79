/*
 * Shows a warning that the car must be at the pickup point before pressing on-board. It offers one
 * action button chosen by isAppPickup, plus a cancel button. For app orders, the action starts
 * OnCarRequestTask for the work id. Otherwise it opens ArrivalReportDialog, whose not-on-site path
 * can reopen this dialog.
 */
package app.dph.ui

import app.dph.ui.ServiceType as AssignSource

import com.zalsalix.onedrv.onedrive.R

import androidx.appcompat.app.AppCompatActivity
import app.dialog.ConfirmDialog
import app.net2.ResourceUtils
import app.task3.OnCarRequestTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager

class PickupDialog(
    activity: AppCompatActivity,
    dphTaskManager: DphTaskManager,
    workId: String,
    workIdType: AssignSource,
    isAppPickup: Boolean
) : ConfirmDialog(activity) {

    init {
        setTitle("車需在上車地，才能按上車")
        setCancelable(true)
        setCloseButtonVisible(false)
        setMode(Mode.MODE_VERTICAL)

        // The same flag picks both the message and the action button, so the text always names the
        // button that is shown.
        if (isAppPickup) {
            setMessage(
                        "建議您以後在上車地，就按上車鍵，才能節省時間。\n\n" +
                        "未按上車，會以接單未到，停機處理。\n\n" +
                        "這是APP叫車，如乘客已上車了，按『我請APP乘客按上車』或回上頁於『救援』鍵內打電話，請客服按上車。")
        } else {
            setMessage(
                        "建議您以後在上車地，就按上車鍵，才能節省時間。\n\n" +
                        "未按上車，會以接單未到，停機處理。\n\n" +
                        "如乘客已上車了，可按『請客服幫按上車』。")
        }
        
        if (isAppPickup) {
            addButton(
                createTextView(
                    activity, "我請APP乘客按上車", ResourceUtils.getColor(activity, R.color.colorTextGreen)
                )
            ) { pickupDialog, _ ->
                pickupDialog.dismiss()
                // Runs after this dialog is dismissed; only the work id is passed on.
                OnCarRequestTask(activity, workId).execute()
            }
        } else {
            addButton(
                createTextView(
                    activity, "請客服幫按上車", ResourceUtils.getColor(activity, R.color.colorTextGreen)
                )
            ) { pickupDialog, _ ->
                pickupDialog.dismiss()
                // Passes on every argument except isAppPickup, which ArrivalReportDialog reads
                // again from GlobalState when it reopens this dialog.
                ArrivalReportDialog(activity, dphTaskManager, workId, workIdType).show()
            }
        }
        addButton(
            createTextView(
                activity, "取消", ResourceUtils.getColor(activity, R.color.colorTextGreen)
            )
        ) { pickupDialog, _ ->
            pickupDialog.dismiss()
        }
    }
}
