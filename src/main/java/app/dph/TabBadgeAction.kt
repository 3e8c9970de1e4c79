/*
 * Builds TAB_BADGE_SET events and applies them to one of three tab badge counters. The tab id
 * selects a LiveData counter in GlobalState. A count value sets the counter directly, and a
 * missing count adds one on the main thread.
 */
package app.dph

import app.event.EventMessage
import app.state.GlobalState
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject

class TabBadgeAction(
    dphTaskManager: DphTaskManager,
    json: JSONObject
) : BaseTask(dphTaskManager, json)
{
    companion object {

        private val TAB_ID_THIRD: Int = R.id.tab_msg
        private val TAB_ID_FIRST: Int = R.id.tab_home
        private val TAB_ID_SECOND: Int = R.id.tab_order

        val thirdTabId:Int
            get() = TAB_ID_THIRD

        val firstTabId:Int
            get() = TAB_ID_FIRST

        val secondTabId: Int
            get() = TAB_ID_SECOND

        /**
         * count defaults to -1, and any negative count leaves the key out. updateTabBadge then
         * reads the missing key as -1 and treats it as an increment.
         */
        fun buildBadgeSet(tab: Int, count: Int = -1): EventMessage {
            val data = JSONObject()
            val preInfo = JSONObject()
            val bodyMessage = JSONObject()
            preInfo.put("svcid", "system")
            bodyMessage.put("cmd", "TAB_BADGE_SET")
            bodyMessage.put("tab", tab)
            if (count >= 0) {
                bodyMessage.put("count", count)
            }
            data.put("info", preInfo)
            data.put("data", bodyMessage)
            return EventMessage(data)
        }

    }
    /**
     *{
     * "info": {
     * "svcid": "system"
     * },
     * "data": {
     * "cmd": "TAB_BADGE_SET",
     * "tab": 2131296401,
     * "count": 4
     * }
     * }
     */
    fun updateTabBadge() {
        val tab = params.optInt("tab")
        val count = params.optInt("count", -1)

        // The badge of the tab currently shown is never changed. With no listener, the tab is
        // compared against 0.
        if (tab == (manager?.uiListener?.currentTabId ?: 0)) {
            return
        }
        var liveData: androidx.lifecycle.MutableLiveData<Int>? = null
        // The first tab id updates the order count, the second the wait count, and the third the
        // chat count. Any other id is ignored.
        when (tab) {
            TAB_ID_FIRST -> {
                liveData = GlobalState.getOrderCountLive() as androidx.lifecycle.MutableLiveData<Int>
            }
            TAB_ID_SECOND -> {
                liveData = GlobalState.getWaitCountLive() as androidx.lifecycle.MutableLiveData<Int>
            }
            TAB_ID_THIRD -> {
                liveData = GlobalState.getChatCountLive() as androidx.lifecycle.MutableLiveData<Int>
            }
            else -> {
                return
            }
        }

        // An increment reads and writes value on the main looper, where setValue must run: 3
        // becomes 4, and an unset value becomes 1. An explicit count uses postValue, which works
        // from any thread.
        if (count == -1) {
            val target: androidx.lifecycle.MutableLiveData<Int> = liveData
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                target.value = (target.value ?: 0) + 1
            }
        } else {
            liveData.postValue(count)
        }
    }
}
