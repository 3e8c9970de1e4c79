package booking

import app.bid.ShowMessageCommand
import app.net2.DateFormats
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

abstract class BookingPush {
    companion object {
        fun handleAction(dphTaskManagerService: DphTaskManager, json: JSONObject, eventCode: Int, serviceScope: CoroutineScope) {
            if (GlobalState.extraInfo == null) return

            val action = PopupHelper.normalizeKey(eventCode)
            val isCancel = PopupHelper.isCancelKey(eventCode)

            val data = json.optJSONObject("data") ?: JSONObject()
            val actionUrl = data.optString("actionUrl").orEmpty()
            val actionId = data.optString("workId").orEmpty()

            when {
                action == 1 && actionUrl.isNotEmpty() && actionId.isNotEmpty() -> {
                    serviceScope.launch {
                        BookingRepository().submitBooking(actionUrl, actionId)
                    }
                }

                action == 5 -> {
                    val time = DateFormats.formatHourMinute()
                    val text = "$time 預約單進入，請查看"
                    val extra = JSONObject()
                        .put("svcId", "bookCar")
                        .put("stGroup", "gpUncfm")
                    val showMessageCommand = ShowMessageCommand.factory.create(text, 1, "book", extra!!, "beep_5_20")
                    EventBus.getDefault().post(showMessageCommand)
                }
            }

            GlobalState.extraInfo = null
            PopupHelper.postBackgroundPopupFlag(isCancel)
        }
    }
}
