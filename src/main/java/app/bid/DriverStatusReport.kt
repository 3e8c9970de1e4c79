/*
 * Builds and sends driver progress reports with cmd "A2", "A3" or "A5". Each report carries a GPS
 * snapshot taken at call time: the hemisphere and formatted coordinates of the current position,
 * plus a time and date. After building the report, each one sets fareType to 1 and cancels pending
 * tasks. It then sends the report upstream, schedules a 20 wait named after the report, shows a
 * hint and sends "STS". The outer object exposes only A2 and A5. A3 is reached through Reporter
 * directly, and A5 also plays a voice prompt and broadcasts a start_record command.
 */
package app.bid

import org.greenrobot.eventbus.EventBus

import app.net2.DateFormats
import app.net2.GpsDegreeUtil
import app.net2.JsonMessages
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject

object DriverStatusReport {

    // ======================== 對外入口 ========================

    /** 抵達回報 A2 */
    fun reportA2(dphTaskManager: DphTaskManager, workId: String, mode: String, helpFlag: String) {
        Reporter.reportA2(dphTaskManager, workId, mode, helpFlag)
    }

    /** 上車回報 A5 */
    fun reportA5(dphTaskManager: DphTaskManager, workId: String, mode: String, helpFlag: String) {
        Reporter.reportA5(dphTaskManager, workId, mode, helpFlag)
    }

    // ======================== 實作 ========================

    object Reporter {

        /**
         * A2 - 回報抵達（按『抵達鍵』）
         */
        fun reportA2(
            dphTaskManager: DphTaskManager,
            workId: String,
            mode: String,
            helpFlag: String
        ) {
            val jsonObj = JSONObject()
            // The snapshot reads latitude and longitude from GlobalState and the device's local
            // clock once. As a result, gps_hhmmss and gps_ddmmyy come from this timestamp, while
            // "datetime" comes from a separate DateFormats call.
            val gps = GpsDegreeUtil(
                GlobalState.getCurrentLatitude(),
                GlobalState.getCurrentLongitude(),
                java.time.LocalDateTime.now()
            )
            jsonObj.put("cmd",         "A2")
            jsonObj.put("workid",      workId)
            jsonObj.put("datetime",    DateFormats.formatCompactNow())
            // Each coordinate is sent as two keys: the hemisphere from the snapshot, then the
            // formatted value.
            jsonObj.put("gps_N",       gps.latHemisphere)
            jsonObj.put("gps_y_60",    gps.formatLatitude())
            jsonObj.put("gps_E",       gps.lonHemisphere)
            jsonObj.put("gps_x_60",    gps.formatLongitude())
            jsonObj.put("gps_hhmmss",  gps.formatTime())
            jsonObj.put("gps_ddmmyy",  gps.formatDate())
            jsonObj.put("mode",        mode)
            // "mode" and "help" are passed through unchanged. A3 sends neither of them.
            jsonObj.put("help",        helpFlag)

            // All three reports set the same fareType value of 1.
            GlobalState.fareType = 1
            // Pending tasks are cleared before the send, and the wait is scheduled after it.
            dphTaskManager.cancelPendingTasks()
            dphTaskManager.sendUpCmdJson("dph", "ggs", jsonObj)
            // The wait name differs per report ("waitBA2", "waitBA3", "waitBA5"), and the length
            // of 20 is the same for all.
            dphTaskManager.scheduleWait(20L, "waitBA2")
            dphTaskManager.showEventMessage("按『抵達鍵』")  // 顯示操作提示
            dphTaskManager.sendStatusCmd("STS", "")
        }

        /**
         * A3 - 回報催客（按『催客鍵』）
         */
        fun reportA3(dphTaskManager: DphTaskManager, workId: String) {
            // A3 builds the same GPS fields as A2 but has no mode or help parameters.
            val jsonObj = JSONObject()
            val gps = GpsDegreeUtil(
                GlobalState.getCurrentLatitude(),
                GlobalState.getCurrentLongitude(),
                java.time.LocalDateTime.now()
            )
            jsonObj.put("cmd",        "A3")
            jsonObj.put("workid",     workId)
            jsonObj.put("datetime",   DateFormats.formatCompactNow())
            jsonObj.put("gps_N",      gps.latHemisphere)
            jsonObj.put("gps_y_60",   gps.formatLatitude())
            jsonObj.put("gps_E",      gps.lonHemisphere)
            jsonObj.put("gps_x_60",   gps.formatLongitude())
            jsonObj.put("gps_hhmmss", gps.formatTime())
            jsonObj.put("gps_ddmmyy", gps.formatDate())

            GlobalState.fareType = 1
            dphTaskManager.cancelPendingTasks()
            dphTaskManager.sendUpCmdJson("dph", "ggs", jsonObj)
            // This uses the wait name "waitBA3", with the same length as A2's.
            dphTaskManager.scheduleWait(20L, "waitBA3")
            dphTaskManager.showEventMessage("按『催客鍵』")
            dphTaskManager.sendStatusCmd("STS", "")
        }

        /**
         * A5 - 回報上車（按『上車鍵』）
         */
        fun reportA5(
            dphTaskManager: DphTaskManager,
            workId: String,
            mode: String,
            helpFlag: String
        ) {
            val jsonObj = JSONObject()
            val gps = GpsDegreeUtil(
                GlobalState.getCurrentLatitude(),
                GlobalState.getCurrentLongitude(),
                java.time.LocalDateTime.now()
            )
            jsonObj.put("cmd",        "A5")
            jsonObj.put("workid",     workId)
            jsonObj.put("datetime",   DateFormats.formatCompactNow())
            jsonObj.put("gps_N",      gps.latHemisphere)
            jsonObj.put("gps_y_60",   gps.formatLatitude())
            jsonObj.put("gps_E",      gps.lonHemisphere)
            jsonObj.put("gps_x_60",   gps.formatLongitude())
            jsonObj.put("gps_hhmmss", gps.formatTime())
            jsonObj.put("gps_ddmmyy", gps.formatDate())
            jsonObj.put("mode",       mode)
            jsonObj.put("help",       helpFlag)

            GlobalState.fareType = 1
            dphTaskManager.cancelPendingTasks()
            dphTaskManager.sendUpCmdJson("dph", "ggs", jsonObj)
            dphTaskManager.scheduleWait(20L, "waitBA5")
            dphTaskManager.showEventMessage("按『上車鍵』")
            dphTaskManager.sendStatusCmd("STS", "")
            // A5 alone adds the voice prompt and the EventBus broadcast that follow the status
            // command.
            dphTaskManager.playOnCarVoice()
            // 廣播 start_record 指令
            val eventMessage = JsonMessages.buildCommand("system", "start_record", "")
            // The command is built with group "system", action "start_record" and an empty
            // payload, and posted to the default EventBus.
            EventBus.getDefault().post(eventMessage)
        }
    }
}
