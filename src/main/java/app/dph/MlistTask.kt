package app.dph

import app.state.GlobalState
import app.state.ListType
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tasks.MeterListTask

/**
 * Answers GET_LIST_BID_EVENT by the list that is pending (DispatchListState): the booking list is
 * pulled, the next queued delayed booking is shown, the zlist alarm is synced, and otherwise the
 * instant (DPH) list is pulled.
 */
class MlistTask(
    dphTaskManager: DphTaskManager,
    json: JSONObject,
    private val serviceScope: CoroutineScope
) : BaseTask(dphTaskManager, json) {

    fun dispatchByType() {
        when (GlobalState.listManager.getCurrentListType()) {
            ListType.LIST_BOOK -> manager.pullReservations()
            ListType.LIST_MLIST -> GlobalState.listManager.pollMList()
                ?.let { MeterListTask.show(manager, it.bookId, it.workId, it.expiredTimestamps) }
            ListType.LIST_ZLIST -> TopicSyncHelper.startZListSync(manager, serviceScope)
            else -> manager.pullInstantOrders(json)
        }
    }
}
