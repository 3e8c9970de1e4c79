/*
 * Handles an ETA command by always replying "Aeta_dur" with the given wid and the current active
 * work id. It applies the ETA only when wid is empty or matches GlobalState.activeWorkId. In that
 * case it stores secs as unsentCount and the absolute epoch-second deadline as lastSyncTime, and
 * replaces pending tasks with a "waitA2" wait of secs. It then persists all three values to
 * preferences.
 */
package app.bid

import app.net2.PrefsHelper
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class WorkEtaCommand(dphTaskManager: DphTaskManager, json: JSONObject) : BaseTask(dphTaskManager, json) {
    override fun run() {
        val secs = params.getInt("secs")
        val wid = params.getString("wid")
        sendDuration(wid)
        // 只套用未指定工作或目前工作的預估時間
        if (wid.isEmpty() || wid == GlobalState.activeWorkId) {
            // The stored work id is cleared first and written last, after the seconds and the
            // absolute time are saved.
            PrefsHelper.writeString(manager, PrefsHelper.dphVarsPrefs, "bid_eta_dur_work_id", "")
            GlobalState.unsentCount = secs
            // For example, if the clock reads 1,000,000 s and secs is 300, lastSyncTime becomes
            // 1,000,300.
            GlobalState.lastSyncTime = System.currentTimeMillis() / 1000 + GlobalState.unsentCount
            manager.cancelPendingTasks()
            manager.scheduleWait(secs.toLong(), "waitA2")
            PrefsHelper.writeInt(manager, PrefsHelper.dphVarsPrefs, "bid_eta_second", GlobalState.unsentCount)
            PrefsHelper.writeLong(manager, PrefsHelper.dphVarsPrefs, "bid_eta_abs_time", GlobalState.lastSyncTime)
            PrefsHelper.writeString(manager, PrefsHelper.dphVarsPrefs, "bid_eta_dur_work_id", wid)
        }
    }

    private fun sendDuration(wid: String) {
        val jsonObject = JSONObject()
        jsonObject.put("cmd", "Aeta_dur")
        jsonObject.put("wid", wid)
        jsonObject.put("cur_wid", GlobalState.activeWorkId)
        manager.sendUpJson("dph", "ggs", false, jsonObject.toString())
    }
}
