/*
 * Keeps the locally stored marquee rows in step with a server command keyed by "sid". A positive
 * "duration_mins" saves the row with all its fields, and zero or less deletes the row instead. The
 * ride listener is then told to clear after either case.
 */
package app.bid

import app.log.MarqueeDbHelper
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class DispatchOrderCommand(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {

    override fun run() {
        // These six fields are read with getString/getInt, which throw when a field is absent, so
        // the store is never touched in that case.
        val sid = params.getString("sid")
        val msg = params.getString("msg")
        val area = params.getString("area")
        val areaId = params.getString("area_id")
        val sdt = params.getString("sdt")
        val durationMins = params.getInt("duration_mins")
        val page = params.optString("page")
        val optPara = params.optJSONObject("para")
        // A missing or non-object "para" becomes an empty JSONObject, so the saved bean never
        // holds null here.
        val para = optPara ?: JSONObject()
        
        val buttonText = params.optString("button_text")
        
        val marqueeDbHelperMarqueeDao =
            MarqueeDbHelper.MarqueeDao(MarqueeDbHelper(manager))
        // For example, duration_mins 0 or -5 removes the row for sid, while 15 saves or overwrites
        // it.
        if (durationMins <= 0) {
            marqueeDbHelperMarqueeDao.deleteById(sid)
        } else {
            marqueeDbHelperMarqueeDao.save(
                MarqueeDbHelper.MarqueeBean(
                    sid,
                    msg,
                    area,
                    areaId,
                    sdt,
                    durationMins,
                    page,
                    para,
                    buttonText
                )
            )
        }
        // This runs after both delete and save, and is skipped when no listener is set.
        val rideListener = manager.rideListener
        if (rideListener != null) {
            rideListener.onCleared()
        }
    }
}
