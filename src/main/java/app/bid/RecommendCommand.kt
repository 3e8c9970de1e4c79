/*
 * Handles a recommendation push only when the stored "refEnable" preference is "Y". It plays
 * "recommend_beep" once and posts a tab jump built from "page" and "para" on the EventBus. When
 * the app is not in the foreground, it also shows a notification that opens MainActivity.
 */
package app.bid

import com.zalsalix.onedrv.onedrive.R
import org.greenrobot.eventbus.EventBus

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import app.dph.PageRouter
import app.net2.PrefsHelper
import app.support.ActivityLifecycleTracker
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import org.json.JSONObject
import app.task.BaseTask

class RecommendCommand(dphTaskManager: DphTaskManager, json: JSONObject?) : BaseTask(dphTaskManager, json) {
    override fun run() {
        // The default "N" means the feature stays off until "Y" has been stored.
        if ((PrefsHelper.readString(manager, PrefsHelper.dphVarsPrefs, "refEnable", "N")) != "Y") return
        // A missing "page" or "para" throws here, before any sound or jump.
        val page = params.getString("page")
        val para = params.getJSONObject("para")
        manager.playSound("recommend_beep", 1)
        EventBus.getDefault().post(PageRouter.buildJumpTab(page, para))
        if (!ActivityLifecycleTracker.isInForeground()) {
            showNotification()
        }
    }

    private fun showNotification() {
        val appName = manager.resources.getString(R.string.app_name)
        val intent = Intent(manager, MainActivity::class.java)
        intent.putExtras(Bundle())
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward when one is
        // already in the task.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        // Request code 0 with FLAG_IMMUTABLE yields a PendingIntent whose intent cannot be altered
        // by the component that fires it.
        val pendingIntent = PendingIntent.getActivity(manager, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        manager.showNotification(appName,
            "推薦乘客下載APP",
            "getWork", DphTaskManager.CODE_CANCEL, pendingIntent)
    }
}
