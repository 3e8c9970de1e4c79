/*
 * Handles a status command: it posts an extra command on the default EventBus, then notifies the
 * manager's ride, callback and state listeners in that order, skipping any that are null.
 * createStsEvent builds the matching status event.
 */
package app.dph

import app.analytics.CommandFactory
import org.greenrobot.eventbus.EventBus
import app.event.EventMessage
import app.task.BaseTask
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject

class DphStatusTask(
    dphTaskManager: DphTaskManager,
    json: JSONObject
) : BaseTask(dphTaskManager, json) {
    override fun run() {
        // post extra event
        EventBus.getDefault().post(CommandFactory.createExtraCommand())

        // dispatch ride listener
        manager.rideListener?.onStatusUpdate()

        // dispatch callback listener
        manager.callbackListener?.onAction()

        // dispatch state listener
        manager.stateListener?.onDone()
    }

    companion object {
        /**
         * Builds {"info":{"svcid":"dph"},"data":{"cmd":"STS"}} wrapped in an EventMessage.
         */
        fun createStsEvent(): EventMessage {
            val json = JSONObject()
            val info = JSONObject().apply {
                put("svcid", "dph")
            }
            val data = JSONObject().apply {
                put("cmd", "STS")
            }

            json.put("info", info)
            json.put("data", data)

            return EventMessage(json)
        }
    }
}
