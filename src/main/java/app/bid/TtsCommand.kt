/*
 * Speaks the "tts" text "repeat" times (default 1) in one call, with each copy followed by a
 * newline. For example, repeat 2 gives "text\ntext\n". A repeat of 0 or less gives an empty range
 * and speaks an empty string.
 */
package app.bid

import app.net2.SpeechHelper
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class TtsCommand(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {
    override fun run() {
        var msg = ""
        var text = params.getString("tts")
        val repeat = params.optInt("repeat", 1)
        for (i in 0..<repeat) msg += text + "\n"
        SpeechHelper.speak(manager, msg)
    }
}
