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
        // The code names no keys for the Mlist command: "book_id", "wid" and "expiration_time"
        // are guessed after the fetch's request and the MList popup.
        val bookId = params.optString("book_id")
        val workId = params.optString("wid")
        val expired = params.optLong("expiration_time")
        CoroutineScope(Dispatchers.IO).launch {
            DelayOrderInfoFetcher().fetchDelayOrderInfo(bookId, workId, expired).getOrNull()
                ?.let { manager.processTask(it.toJson()) }
        }
    }
}
