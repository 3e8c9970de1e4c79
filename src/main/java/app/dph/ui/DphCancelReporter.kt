/*
 * Sends a cancellation claim for a dispatch work item as a JSON PUT request. buildJson merges the
 * report's work id, type codes and claim reason with driver identity and location from
 * GlobalState, plus fixed app and device fields. submit builds that body and sends the request on
 * the IO dispatcher, then discards the response.
 */
package app.dph.ui

import android.os.Build
import logging.Logger2
import app.net2.HttpUtils
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class DphCancelReporter {

    private fun buildJson(missionReport: MissionReportBean): JSONObject {
        val body = JSONObject()
        // A JSONException is logged, and the fields added before the failing put are still
        // returned.
        try {
            body.put("mid", GlobalState.driverMid)
            body.put("WorkId", missionReport.workId)
            body.put("WorkIdType", missionReport.workIdType.code)
            body.put("ClassSr", "DC")
            body.put("Type", missionReport.eventType.code)
            body.put("ClaimType", missionReport.claimType.code)
            body.put("ClaimReason", missionReport.claimReason)
            body.put("DrvPin", GlobalState.nickname)
            // Latitude goes into GpsY and longitude into GpsX.
            body.put("GpsY", GlobalState.getCurrentLatitude())
            body.put("GpsX", GlobalState.getCurrentLongitude())
            body.put("Os", "android")
            body.put("appVer", "1.11.52")
            body.put("appCOde", 1115213)
            body.put("appId", "178driver")
            body.put("virtualAppId", GlobalState.virtualAppId)
            body.put("AndroidVersion", Build.VERSION.RELEASE)
            body.put("AndroidSDK", Build.VERSION.SDK_INT)
            body.put("PhoneBrand", Build.BRAND)
            body.put("PhoneModel", Build.MODEL)
        } catch (e: JSONException) {
            Logger2.log("Build Dph Cancel Reassign Api Request Json Failed.")
            Logger2.logException(e)
        }
        return body
    }

    suspend fun submit(missionReport: MissionReportBean?) {
        withContext<Unit>(Dispatchers.IO) {
            val body = if (missionReport != null) {
                buildJson(missionReport)
            } else {
                JSONObject()
            }
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://complaints.example/api/v3.0/protest",
                HttpUtils.toJsonBody(body)
            )!!
            // The response is closed unread, and exceptions from execute propagate to the caller
            // of submit.
            client.newCall(request).execute().close()
        }
    }
}
