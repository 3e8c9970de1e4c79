package app.bid

import app.log.MarqueeDbHelper
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class DispatchOrderCommand(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {

    override fun run() {
        val sid = json.getString("sid")
        val msg = json.getString("msg")
        val area = json.getString("area")
        val areaId = json.getString("area_id")
        val sdt = json.getString("sdt")
        // duration_mins is required. Zero or less deletes the entry with this sid instead of
        // saving it.
        val i = json.getInt("duration_mins")
        val page = json.optString("page")
        val optPara = json.optJSONObject("para")
        // An absent para becomes an empty object, so the saved bean never gets a null para.
        val para = optPara ?: JSONObject()
        
        val buttonText = json.optString("button_text")
        
        val marqueeDbHelperMarqueeDao =
            MarqueeDbHelper.MarqueeDao(MarqueeDbHelper(manager))
        if (i <= 0) {
            marqueeDbHelperMarqueeDao.deleteById(sid)
        } else {
            marqueeDbHelperMarqueeDao.save(
                MarqueeDbHelper.MarqueeBean(
                    sid,
                    msg,
                    area,
                    areaId,
                    sdt,
                    i,
                    page,
                    para,
                    buttonText
                )
            )
        }
        // The listener is told after the store changes, whether the entry was saved or deleted. It
        // is skipped if null.
        val rideListener = manager.rideListener
        if (rideListener != null) {
            rideListener.onCleared()
        }
    }
}
