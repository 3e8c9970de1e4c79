package app.dph

import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import dialog.AlarmDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.state.GlobalState

object TopicSyncHelper {

    fun startZListSync(manager: DphTaskManager, scope: CoroutineScope) {
        syncZList(manager,scope)
    }

    private fun syncZList(manager: DphTaskManager, scope: CoroutineScope) {

        // Without a current order nothing is launched, so the sync does nothing.
        val current = GlobalState.dataCollector.currentOrder ?: return

        scope.launch {
            val fetcher = AlarmMsgFetcher()
            val result = fetcher.fetchAlarmMsg(current.orderNo)

            // A failed fetch shows nothing. Only a successful result raises the warning, the
            // message and the dialog, all tagged "zList".
            result.getOrNull()?.let { data ->
                val dialog = AlarmDialog(data)

                manager.showWarningMessage(data.message)
                manager.uiListener?.showMessage("zList")
                // 顯示對話框
                manager.uiListener?.showDialogFragment(dialog, "zList")
            }
        }
    }
}
