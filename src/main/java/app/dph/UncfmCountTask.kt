package app.dph

import app.net2.HttpUtils
import app.state.GlobalState
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger2
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * GET_BOOK_UNCFM_COUNT: asks how many bookings wait for the driver's confirmation and puts the
 * count on the order tab's badge (TAB_BADGE_SET).
 */
class UncfmCountTask(
    dphTaskManager: DphTaskManager,
    json: JSONObject,
    private val serviceScope: CoroutineScope
) : BaseTask(dphTaskManager, json) {

    fun start() {
        serviceScope.launch {
            try {
                // Sends the driver's mid; the reply's count is the bookings waiting.
                val body = JSONObject().put("mid", GlobalState.driverMid)
                val request = HttpUtils.buildJsonPutRequest(
                    "https://bookapi.dispatch.example/bookCarApi/cgi/get.do/midUncfmCountGet",
                    HttpUtils.toJsonBody(body)
                )!!
                val reply = JSONObject(HttpUtils.getClient().newCall(request).execute().body?.string() ?: "{}")
                if (reply.optString("status") == "OK") {
                    EventBus.getDefault().post(TabBadgeAction.buildBadgeSet(TabBadgeAction.secondTabId, reply.optInt("count")))
                }
            } catch (e: Exception) {
                Logger2.logException(e)
            }
        }
    }
}
