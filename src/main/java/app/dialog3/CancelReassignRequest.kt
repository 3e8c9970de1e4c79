/*
 * Sends a synchronous PUT request with a JSON body to cancel a reassignment for one work id, and
 * turns any status other than OK into an ApiErrorException. The body is built once in the
 * constructor from the given work id and driver fields read from GlobalState at that moment, so
 * later GlobalState changes do not reach an existing request.
 */
package app.dialog3

import app.api.ApiRequest
import logging.Logger2
import app.net2.HttpUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONException
import org.json.JSONObject

class CancelReassignRequest(workId: String) : ApiRequest() {
    private val url = "https://ccapi.cc-dispatch.example/ccapp/cgi/get.do/widRedoCancel"
    private val requestBody = buildRequestBody(workId)

    override fun execute(): Boolean {
        val response = HttpUtils.getClient().newCall(
            HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(requestBody))!!
        ).execute()
        val result = response.body?.string()?.let { JSONObject(it) } ?: JSONObject()
        val status = result.getString("status") ?: "ERR"
        // Only the exact status "OK" counts as success. Any other value throws with the response's
        // msg field, so true is the only value execute returns.
        if (status != "OK") {
            throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, result.getString("msg"))
        }
        return true
    }

    private fun buildRequestBody(workId: String): JSONObject {
        val requestBody = JSONObject()
        try {
            requestBody.put("mid", GlobalState.driverMid)
            requestBody.put("appVer", "1.11.52")
            requestBody.put("appId", "YOUR_APP_ID")
            requestBody.put("os_type", "android")
            requestBody.put("open_target", "")
            requestBody.put("drv_role", GlobalState.driverRole)
            requestBody.put("virtualOpenTarget", GlobalState.virtualOpenTarget)
            requestBody.put("virtualAppId", GlobalState.virtualAppId)
            requestBody.put("pin10", GlobalState.shiftId)
            requestBody.put("mvpn", GlobalState.driverMvpn)
            requestBody.put("drv_params", GlobalState.configJson)
            requestBody.put("pin12", GlobalState.nickname)
            requestBody.put("carid", GlobalState.carId)
            requestBody.put("work_id", workId)
        } catch (ex: JSONException) {
            Logger2.log("Build Dph Cancel Reassign Api Request Json Failed.")
            Logger2.logException(ex)
        }
        return requestBody
    }
}
