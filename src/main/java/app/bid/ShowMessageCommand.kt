/*
 * Shows a message by adding it to the manager's log with its color, page, para and button label,
 * then playing a beep. When the message lacks a true "isSelf" flag, it first sends a "Yurl" reply
 * carrying the work id. MessageFactory builds the local form as an EventMessage with cmd "Zurl"
 * and isSelf true, which is the flag run checks to skip the reply.
 */
package app.bid

import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import app.event.EventMessage
import org.json.JSONException
import org.json.JSONObject
import app.task.BaseTask

class ShowMessageCommand(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {

    override fun run() {
        val text = params.getString("msg")
        // optString gives "" when "workid" is absent, so the reply can carry an empty "wid".
        val workId = params.optString("workid")
        val page = params.optString("page")
        val para = params.optJSONObject("para")
        // Missing "beep" falls back to "beep_5_20". Missing "color" falls back to 0.
        val beep = params.optString("beep", "beep_5_20")
        val color = params.optInt("color", 0)
        val buttonText = params.optString("buttonText")
        // An absent or empty "buttonText" becomes "點擊前往", the same default the factory uses.
        val buttonLabel = if (buttonText.isEmpty()) "點擊前往" else buttonText
        // optBoolean returns false when "isSelf" is absent, so server-sent messages get the reply.
        if (!params.optBoolean("isSelf")) {
            sendWorkId(workId)
        }
        val addLog = manager;
        addLog.addLog(text, color, 0, "", page, para, buttonLabel)
        manager.playSound(beep, 1)
    }

    private fun sendWorkId(workId: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("cmd", "Yurl")
            jsonObject.put("wid", workId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        manager.sendUpJson("dph", "ggs", false, jsonObject.toString())
    }

    class MessageFactory internal constructor() {
        @Throws(JSONException::class)
        fun create(msg: String, color: Int = 0, page: String, para: JSONObject = JSONObject(), beep: String?, buttonText: String = "點擊前往"): EventMessage {
            val root = JSONObject()
            val info = JSONObject()
            val data = JSONObject()

            info.put("svcid", "dph")
            data.put("cmd", "Zurl")
            data.put("msg", msg)
            data.put("color", color)
            data.put("page", page)
            data.put("para", para)
            data.put("buttonText", buttonText)
            data.put("isSelf", true)
            // A null or empty beep leaves the key out, so run falls back to "beep_5_20".
            if (beep != null && beep.isNotEmpty()) {
                data.put("beep", beep)
            }

            root.put("info", info)
            root.put("data", data)
            return EventMessage(root)
        }
    }

    companion object {
        @JvmField
        val factory = MessageFactory()
    }
}
