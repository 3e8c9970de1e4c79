/*
 * Handles each location fix for the active work. onLocationUpdate reads the fix from params, then
 * runs route recording, route sampling, arrival chat messages, the automatic A2 report, the
 * work-end check and the boarding alert, in that order. Each step compares the fix with targets
 * and thresholds held in GlobalState and returns early when its duty mode or flags do not match.
 * Network calls run as coroutines in serviceScope. arrivalJob and workCheckJob live in the
 * companion object, so every WorkTracker instance shares them, and a request of either kind blocks
 * a second one while it is active.
 */
package app.dph

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.bid.DriverStatusReport
import app.net2.GeoDistance
import app.net2.PrefsHelper
import app.state.GlobalState
import com.google.android.gms.maps.model.LatLng
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager
import com.zalsalix.onedrv.onedrive.services.DphTaskManager
import app.task.BaseTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.event.EventMessage
import app.debug.DebugFlag
import app.debug.DebugFlags
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.route.FeatureGate
import route.RoutePoint
import route.RouteRecord

class WorkTracker(
    dphTaskManager: DphTaskManager,
    json: JSONObject,
    private val serviceScope: CoroutineScope
) : BaseTask(dphTaskManager, json) {

    private fun notifyArrival(lat: Double, lng: Double) {
        // Once fetchApproachDest succeeds, the coroutine sets GlobalState.autoLogin. This guard
        // then skips every later fix until something else clears that flag.
        if (!GlobalState.hasValidLatLng() || !GlobalState.isDutyModeOne() || GlobalState.autoLogin) return

        // A previous arrival request is still running
        if (arrivalJob?.isActive == true) return

        val targetLng = GlobalState.longitudeText.toDouble()
        val targetLat = GlobalState.latitudeText.toDouble()
        val distM = GeoDistance.distanceMeters(lat, lng, targetLng, targetLat)

        // Proceeds only when soundEnabled is set and the distance is strictly under readTimeoutMs.
        // For example, a threshold of 500 passes at 320.4 m but not at exactly 500.0 m.
        val canProcess = GlobalState.soundEnabled &&
                GlobalState.readTimeoutMs.toDouble() > distM

        if (canProcess) {
            arrivalJob = serviceScope.launch {
                val approachApi = ApproachApi()
                val result = approachApi.fetchApproachDest(
                    GlobalState.activeWorkId,
                    distM
                )

                // A failed or null result ends the coroutine without setting autoLogin, so the
                // next fix in range tries again.
                result.getOrNull()
                    ?: return@launch

                GlobalState.autoLogin = true

                // The last work id that got a message is kept in the dphVarsPrefs store rather
                // than in memory, so the check below also holds across new WorkTracker instances.
                val lastGoChatWid = PrefsHelper.readString(
                    manager,
                    PrefsHelper.dphVarsPrefs,
                    "sendGoChatWid",
                    ""
                )

                // Each chat message is sent only once per work id
                if (GlobalState.activeWorkId != lastGoChatWid && GlobalState.isDutyModeOne()) {
                    // isDutyModeOne is tested again here because the duty mode may have changed
                    // while fetchApproachDest was suspended.
                    ChatManager.getInstance().publishTextMsg(
                        GlobalState.activeWorkId,
                        false,
                        "系統: 司機已前往接您，請往上車點候車"
                    )
                    // The key is written only after publishTextMsg returns. If publishing throws,
                    // the id is not stored and the message can be tried again.
                    PrefsHelper.writeString(
                        manager,
                        PrefsHelper.dphVarsPrefs,
                        "sendGoChatWid",
                        GlobalState.activeWorkId
                    )
                }

                val lastArriveChatWid = PrefsHelper.readString(
                    manager,
                    PrefsHelper.dphVarsPrefs,
                    "sendNotificationBidArriveChatWid",
                    ""
                )

                // This uses its own prefs key, so the arrival message is deduplicated separately
                // from the one above.
                if (GlobalState.activeWorkId != lastArriveChatWid && GlobalState.isDutyModeOne()) {
                    ChatManager.getInstance().publishTextMsg(
                        GlobalState.activeWorkId,
                        false,
                        "系統: 車輛即將抵達囉"
                    )

                    PrefsHelper.writeString(
                        manager,
                        PrefsHelper.dphVarsPrefs,
                        "sendNotificationBidArriveChatWid",
                        GlobalState.activeWorkId
                    )
                }
            }
        }
    }

    /**
     * Applies only in duty mode one with fareType 0 and a valid target position.
     */
    private fun autoStartWork(lat: Double, lng: Double) {
        if (!GlobalState.isDutyModeOne() || GlobalState.fareType != 0 || !GlobalState.hasValidLatLng()) return

        val targetLng = GlobalState.longitudeText.toDouble()
        val targetLat = GlobalState.latitudeText.toDouble()
        val distM = GeoDistance.distanceMeters(lat, lng, targetLng, targetLat)

        // Defaults to the current time. When no timestamp is stored, the three-minute test below
        // fails and nothing is reported.
        val lastBcTime = PrefsHelper.readLong(
            manager,
            PrefsHelper.dphVarsPrefs,
            "bc_timestamp",
            System.currentTimeMillis()
        )

        // Only when more than three minutes have passed since the stored timestamp
        val canProcess =
            GlobalState.soundEnabled &&
                    GlobalState.pageLength.toDouble() > distM &&
                    lastBcTime + 3 * 60_000 < System.currentTimeMillis()

        // Example: with a stored value of 1,000,000 ms, a current time of 1,180,001 passes, but
        // 1,180,000 does not, since 180,000 ms must be strictly exceeded.
        if (canProcess) {
            DriverStatusReport.reportA2(
                manager,
                GlobalState.activeWorkId,
                "auto",
                ""
            )
        }
    }

    /**
     * Needs a driver profile. Distance is measured from this fix to the profile's targetPoint
     * rather than to the GlobalState target used by the other steps.
     */
    private fun checkWorkEnd(lat: Double, lng: Double) {
        val listener = GlobalState.getDriverProfile() ?: return

        if (workCheckJob?.isActive == true) return

        val adr = listener.targetPoint()
        val distM = GeoDistance.distanceMeters(
            lat, lng,
            adr.latitude,
            adr.longitude
        )

        Log.d("DBG_Site_Distance", "Distance:$distM")

        // A distance equal to arrivalRadius counts as outside.
        if (distM >= listener.arrivalRadius()) return

        workCheckJob = serviceScope.launch {
            ArriveStatusFetcher()
                .fetchArriveStatus(listener.workId)
                .getOrNull()
                ?.let {
                    // Runs only for a non-null arrive status. If authListener is null, nothing
                    // happens.
                    manager.authListener?.onReady()
                }
        }
    }

    /**
     * Uploads the whole RouteRecord for the active work and clears it only on success. A failed
     * upload keeps the points, and the next in-range fix starts another upload.
     */
    private fun stopRouteRecord() {
        serviceScope.launch {
            val speedLogApi = SpeedLogApi()
            val result = speedLogApi.uploadSpeedLog(
                GlobalState.activeWorkId,
                RouteRecord
            )

            result.getOrNull()?.let {
                RouteRecord.clear()
            }
        }
    }

    private fun alertPassengerBoarded() {
        // The same prompt is shown on screen, played as a sound and posted as a system
        // notification.
        manager.notifyUser("乘客上車了嗎? 請按上車鍵")
        manager.playSound("beep_5_20", 1)
        showNotification()
    }

    private fun recordRoute(lat: Double, lng: Double) {
        // Nothing is recorded unless RouteRecord is already recording.
        if (!GlobalState.hasValidLatLng() || !RouteRecord.isRecording() || !GlobalState.isDutyModeOne()) {
            return
        }

        val targetLng = GlobalState.longitudeText.toDouble()
        val targetLat = GlobalState.latitudeText.toDouble()
        val distM = GeoDistance.distanceMeters(lat, lng, targetLng, targetLat)
        Log.d("Route_Record", "route record distance: $distM")

        // The radius depends on soundEnabled: readTimeoutMs when it is set, connectTimeoutMs when
        // it is not. A fix strictly inside that radius is added as the final point and triggers
        // the upload.
        if (GlobalState.soundEnabled && GlobalState.readTimeoutMs.toDouble() > distM) {
            RouteRecord.add(
                GlobalState.activeWorkId,
                RoutePoint(LatLng(lat, lng))
            )
            stopRouteRecord()
            return
        }

        if (!GlobalState.soundEnabled && GlobalState.connectTimeoutMs.toDouble() > distM) {
            RouteRecord.add(
                GlobalState.activeWorkId,
                RoutePoint(LatLng(lat, lng))
            )
            stopRouteRecord()
            return
        }

        // Outside the radius, the fix is only appended.
        RouteRecord.add(
            GlobalState.activeWorkId,
            RoutePoint(LatLng(lat, lng))
        )
    }

    private fun logRouteSample(lat: Double, lng: Double, accuracy: Double) {
        // Samples less accurate than 30 m are skipped
        if (!GlobalState.isDutyModeFive() || accuracy > 30) return

        val point = RoutePoint(
            LatLng(lat, lng),
            accuracy.toInt(),
            System.currentTimeMillis(),
        )
        // audioPlayer decides through accept whether the point enters its log. Only accepted
        // points are added, shown and counted.
        if (GlobalState.audioPlayer.accept(GlobalState.activeWorkId, point)) {
            GlobalState.audioPlayer.add(GlobalState.activeWorkId, point)
            // The debug overlay appears only for carpool work with the route-record log flag on.
            // It shows totals and removed amounts, with times converted from milliseconds to whole
            // seconds.
            if (GlobalState.isCarpool() && DebugFlags.isEnabled(DebugFlag.DEBUG_SHOW_ROUTE_RECORD_LOG)) {
                val sdf: DateFormat = SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault())
                val sb = StringBuilder()
                sb.append("累積距離:").append(GlobalState.audioPlayer.totalDistance().toInt())
                    .append(" m.\n")
                sb.append("累積時間:").append(GlobalState.audioPlayer.totalTime().div(1000L))
                    .append(" s.\n")
                sb.append("消失距離:").append(GlobalState.audioPlayer.removedDistance().toInt())
                    .append(" m.\n")
                sb.append("消失時間:").append(GlobalState.audioPlayer.removedTime().div(1000L))
                    .append(" s.\n")
                sb.append("精準度\u3000:").append(accuracy.toInt()).append(" m.\n")
                sb.append("時間戳記:").append(sdf.format(Date(System.currentTimeMillis())))

                manager.notifyUser(sb.toString())
                // The same text goes to the map listener with the raw fix, so the map can show it
                // beside the position.
                manager.mapListener?.onLocationUpdate(LatLng(lat, lng), accuracy, sb.toString())
            }

            Log.d("Route_Record", "Log Size: ${GlobalState.audioPlayer.size()}")
        }
    }

    private fun showNotification() {
        val clazz = MainActivity::class.java
        val msg = manager.resources.getString(R.string.work_alert)
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward instead of
        // stacking a new one.
        val notifyIntent = Intent(manager, clazz).apply {
            putExtras(Bundle())
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        // Request code 0 with FLAG_IMMUTABLE, which Android 12 and later require for a
        // PendingIntent to be created.
        val notifyPendingIntent = PendingIntent.getActivity(
            manager, 0,
            notifyIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        manager.showNotification(
            msg,
            "乘客上車了嗎? 請按上車鍵",
            "getWork",
            DphTaskManager.CODE_CANCEL,
            notifyPendingIntent
        )
    }

    private fun updateBidStatus(lat: Double, lng: Double) {
        if (!GlobalState.hasValidLatLng() || !GlobalState.isDutyModeOne()) {
            return
        }

        val lng1 = GlobalState.longitudeText.toDouble()
        val lat1 = GlobalState.latitudeText.toDouble()
        val distM = GeoDistance.distanceMeters(lat, lng, lng1, lat1)

        // FeatureGate holds the per-work state. This method only feeds it the work id,
        // soundEnabled and the distance truncated to whole metres, so 149.9 becomes 149.
        FeatureGate.update(
            GlobalState.activeWorkId,
            GlobalState.soundEnabled,
            distM.toInt()
        )

        // Each call that finds shouldAlert true replays the prompt, sound and notification.
        if (FeatureGate.shouldAlert()) {
            alertPassengerBoarded()
        }
    }

    override fun onLocationUpdate() {
        // These keys match the payload that buildPayload produces, under its "data". getDouble
        // throws if any of them is missing.
        val lng = params.getDouble("lon")
        val lat = params.getDouble("lat")
        val acc = params.getDouble("acc")
        // A fix from a mock provider bars the queue key (DphTaskManager.pressDispatchButton) until a real one comes.
        GlobalState.isRecording = params.optBoolean("isMock")

        // The map is refreshed before any step runs, whatever the later guards decide.
        manager.mapListener?.onMapRefresh()
        // Each step gets the same fix and returns on its own guards, so one step skipping does not
        // stop the ones after it.
        recordRoute(lat, lng)

        logRouteSample(lat, lng, acc)

        notifyArrival(lat, lng)
        autoStartWork(lat, lng)
        checkWorkEnd(lat, lng)
        updateBidStatus(lat, lng)
    }

    companion object {
        private var arrivalJob: Job? = null
        private var workCheckJob: Job? = null

        /**
         * Wraps a fix as a GPS_UPDATE event from the "system" service. Latitude and longitude come
         * from GlobalState rather than from the Location passed in; only accuracy, bearing, the
         * mock flag and time are read from it.
         */
        fun buildPayload(location: Location): EventMessage {
            val root = JSONObject()
            val info = JSONObject().apply { put("svcid", "system") }
            val data = JSONObject().apply {
                put("cmd", "GPS_UPDATE")
                put("lat", GlobalState.getCurrentLatitude())
                put("lon", GlobalState.getCurrentLongitude())
                put("acc", location.accuracy.toDouble())
                put("bearing", location.bearing.toDouble())
                // Location.isMock exists from API 31; older releases fall back to
                // isFromMockProvider.
                put("isMock", if (Build.VERSION.SDK_INT >= 31) location.isMock else location.isFromMockProvider)
                put("timestamps", location.time)
            }

            root.put("info", info)
            root.put("data", data)
            return EventMessage(root)
        }
    }
}
