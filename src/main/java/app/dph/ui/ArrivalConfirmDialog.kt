/*
 * Builds a vertical, cancelable confirmation dialog with two primary-colored text buttons and no
 * close icon. The first button closes this dialog and opens an ArriveReportDialog for the same
 * task manager, work id and work type. The second button only closes it, so the driver goes back
 * to the previous step.
 */
package app.dph.ui

import androidx.appcompat.app.AppCompatActivity
import app.net2.ResourceUtils
import com.zalsalix.onedrv.onedrive.R
import app.dph.ui.ServiceType
import com.zalsalix.onedrv.onedrive.services.DphTaskManager

class ArrivalConfirmDialog(
    activity: AppCompatActivity,
    private val dphTaskManager: DphTaskManager,
    private val workId: String,
    private val workIdType: ServiceType
) : app.dialog.ConfirmDialog(activity) {

    init {
        setTitle("車需在上車地，才能按到達")
        setCancelable(true)
        setCloseButtonVisible(false)
        setMode(app.dialog.ConfirmDialog.Mode.MODE_VERTICAL)
        setMessage("如乘客已上車，請回上一步直接按上車。\n\n如還沒到，請到回上一步。\n\n如地址GPS有誤差，請按『請客服幫按到達』。")
        val btnPassengerArrived = createTextView(
            activity,
            "請客服幫按到達",
            ResourceUtils.getColor(activity, R.color.colorPrimary)
        )
        val btnGoBack = createTextView(
            activity,
            "回上一步",
            ResourceUtils.getColor(activity, R.color.colorPrimary)
        )
        addButton(btnPassengerArrived) { dialog, _ ->
            dialog.dismiss()
            // Dismiss runs first, so the report dialog replaces this one rather than opening on
            // top of it.
            ArriveReportDialog(activity, dphTaskManager, workId, workIdType).show()
        }
        addButton(btnGoBack) { dialog, _ -> dialog.dismiss() }
    }
}
