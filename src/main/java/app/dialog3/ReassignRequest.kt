/*
 * Asks the server to redo dispatch for a ride. The constructor collects the work id, the reason
 * text, the bean's type and value, and driver and car fields from GlobalState into one JSON body.
 * execute PUTs that body to a fixed endpoint. On an OK status it returns the reply's work_id;
 * otherwise it throws ApiErrorException carrying the server's msg, or a fixed message when msg is
 * empty.
 */
package app.dialog3

import app.api.ApiRequest
import logging.Logger2
import app.net2.HttpUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONException
import org.json.JSONObject

class ReassignRequest(workId: String, reason: String, bean: ReassignFeeRequest.ReassignReasonBean) : ApiRequest() {

    companion object {
        private const val ENDPOINT_URL = "https://ccapi.taxiapp.example/ccapp/cgi/get.do/dispatchRedo"
    }

    /**
     * The body is built at construction, so every GlobalState value is read then and not when
     * execute runs.
     */
    private val requestBody = buildRequestJson(workId, reason, bean)

    private fun buildRequestJson(workId: String, reason: String, bean: ReassignFeeRequest.ReassignReasonBean): JSONObject {
        val json = JSONObject()
        try {
            json.put("work_id", workId)
            json.put("mid", GlobalState.driverMid)
            // The app version, app id and OS type are fixed strings here rather than values taken
            // from GlobalState.
            json.put("appVer", "1.11.52")
            json.put("appId", "178driver")
            json.put("os_type", "android")
            json.put("open_target", "")
            json.put("drv_role", GlobalState.driverRole)
            json.put("virtualOpenTarget", GlobalState.virtualOpenTarget)
            json.put("virtualAppId", GlobalState.virtualAppId)
            json.put("pin10", GlobalState.shiftId)
            json.put("mvpn", GlobalState.driverMvpn)
            json.put("drv_params", GlobalState.configJson)
            json.put("pin12", GlobalState.nickname)
            json.put("carid", GlobalState.carId)
            json.put("reason", reason)
            json.put("carno", GlobalState.carNo)
            json.put("type", bean.type)
            json.put("value", bean.value)
        } catch (e: JSONException) {
            Logger2.log("Build Dph Reassign Api Request Json Failed.")
            Logger2.logException(e)
        }
        return json
    }

    @Throws(ApiErrorException::class, JSONException::class)
    override fun execute(): String {
        val client = HttpUtils.getClient()
        val requestJson = requestBody
        val body = HttpUtils.toJsonBody(requestJson)
        val request = HttpUtils.buildJsonPutRequest(ENDPOINT_URL, body)!!
        // The call is synchronous and blocks the calling thread until the reply arrives.
        val response = client.newCall(request).execute()
        val responseBody = response.body
        // A missing body yields an empty object
        val result = responseBody?.string()?.let { JSONObject(it) } ?: JSONObject()
        val status = result.getString("status") ?: "ERR"
        return if (status == "OK") {
            // The returned id is read from the reply rather than reusing the work id that was
            // sent.
            result.getString("work_id") ?: ""
        } else {
            // optString yields an empty string when msg is absent, so that case falls through to
            // the fixed message below.
            val msg = result.optString("msg")
            if (msg.isNotEmpty()) {
                throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, msg)
            } else {
                throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, "改派失敗")
            }
        }
    }
}
