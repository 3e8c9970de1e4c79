/*
 * Builds an event message that carries a text and an integer color under the dph service id, as
 * command Z with sub-command 0, inside the same info/data envelope that the other builders in this
 * package use.
 */
package app.dph

import app.event.EventMessage
import app.task.BaseTask
import org.json.JSONObject

abstract class ColoredMessageAction() : BaseTask(null, null)
{
    companion object {

        fun buildColoredMessage(msg : String, color : Int): EventMessage {
            val data = JSONObject()
            val preInfo = JSONObject()
            val bodyMessage = JSONObject()
            preInfo.put("svcid", "dph")
            bodyMessage.put("cmd", "Z")
            bodyMessage.put("sub_cmd", "0")
            bodyMessage.put("msg", msg)
            bodyMessage.put("color", color)
            data.put("info", preInfo)
            data.put("data", bodyMessage)
            return EventMessage(data)
        }

    }
}
