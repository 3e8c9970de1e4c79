package tasks

import app.dph.DelayOrderInfoFetcher
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Book "Mlist": a delayed booking is offered. Its details are fetched (DelayOrderInfoFetcher) and
 * its "MList" popup is queued through processTask; a failed fetch shows nothing.
 */
class MeterListTask(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {

    override fun run() {
        // The Mlist command's "book_id", "wid" and "expiration_time" go to the fetch and the MList popup.
        show(manager, params.optString("book_id"), params.optString("wid"), params.optLong("expiration_time"))
    }

    companion object {
        /** Also shows an MList entry that waited in DispatchListState's queue (MlistTask). */
        fun show(manager: DphTaskManager, bookId: String, workId: String, expired: Long) {
            CoroutineScope(Dispatchers.IO).launch {
                DelayOrderInfoFetcher().fetchDelayOrderInfo(bookId, workId, expired).getOrNull()
                    ?.let { manager.processTask(it.toJson()) }
            }
        }
    }
}
