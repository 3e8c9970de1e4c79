package app.dph

import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import app.dialog.AlarmDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.state.GlobalState

object TopicSyncHelper {

    fun startZListSync(manager: DphTaskManager, scope: CoroutineScope) {
        syncZList(manager,scope)
    }

    private fun syncZList(manager: DphTaskManager, scope: CoroutineScope) {

        // Without pending zlist data nothing is launched, so the sync does nothing.
        val current = GlobalState.listManager.pollZList() ?: return

        scope.launch {
            val fetcher = AlarmMsgFetcher()
            val result = fetcher.fetchAlarmMsg(current.func)

            // A failed fetch shows nothing. Only a successful result raises the warning, the
            // message and the dialog, all tagged "zList".
            result.getOrNull()?.let { data ->
                val dialog = AlarmDialog(data)

                manager.showWarningMessage(data.message)
                manager.uiListener?.showNotice("zList")
                // 顯示對話框
                manager.uiListener?.showDialogFragment(dialog, "zList")
            }
        }
    }
}
