/*
 * Runs a restore on an IO-dispatcher coroutine: it builds a result with DeliveryTask and, when one
 * is produced, passes it to the UI callback on the main dispatcher, logging any failure.
 */
package app.dph

import app.delivery.DeliveryTask
import logging.Logger2
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class DphRestoreTask(
    dphTaskManager: DphTaskManager,
    json: JSONObject,
    private val mainActivityCallbacks: DphTaskManager.DphUiCallback
) : BaseTask(dphTaskManager, json) {

    override fun run() {
        val ioScope = CoroutineScope(Dispatchers.IO)
        val mainScope = CoroutineScope(Dispatchers.Main)
        ioScope.launch(Dispatchers.IO) {
            try {
                // A null result ends the coroutine without calling showResult.
                val result = DeliveryTask().build() ?: return@launch
                // showResult runs in a separate coroutine, so an exception it throws is not caught
                // by this try.
                mainScope.launch(Dispatchers.Main) {
                    mainActivityCallbacks.showResult(result)
                }

            } catch (e: Exception) {
                Logger2.log("Executing Restore Book Reassign Failed.")
                Logger2.logException(e)
            }
        }
    }
}
