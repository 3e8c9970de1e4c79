/*
 * Handles a list command by first reporting the app's foreground state, duty status and order
 * stage upstream under cmd "AZlist". Only when both GlobalState.isDutyOn() and isOrderStageIdle()
 * return false does it build an OrderListData from the command's "func" string, store it in the
 * list manager and ask the manager to process popups.
 */
package app.bid

import app.net2.DateFormats
import app.state.GlobalState
import app.state.OrderListData
import app.support.ActivityLifecycleTracker
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class BookListCommand(dphTaskManager: DphTaskManager?, json: JSONObject?) : BaseTask(dphTaskManager, json) {
    private fun sendBookList() {
        val jsonObject = JSONObject()
        jsonObject.put("cmd", "AZlist")
        jsonObject.put("ts", DateFormats.formatCompactNow())
        // "bk" is "0" while the app is in the foreground and "1" otherwise.
        var bk: String = if ((ActivityLifecycleTracker.isInForeground())) "0" else "1"
        jsonObject.put("bk", bk)
        jsonObject.put("st", GlobalState.dutyStatus)
        jsonObject.put("mt", GlobalState.orderStage)
        manager.sendUpJson("book", "ggs", false, jsonObject.toString())
    }

    override fun run() {
        // getString throws JSONException when "func" is missing, so such a command sends no report
        // either.
        val func = params.getString("func")
        sendBookList()
        // The report above has already gone out at this point, so an early return skips only the
        // list update and popup.
        if (GlobalState.isDutyOn() || GlobalState.isOrderStageIdle()) {
            return
        }
        val bookListData = OrderListData(func)
        GlobalState.listManager.setZList(bookListData)
        manager.processPopup()
    }
}
