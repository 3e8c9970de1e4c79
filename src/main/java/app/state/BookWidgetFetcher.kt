/*
 * Requests the book widget from the server with the driver's identity, position and order-stage
 * flag, then sets or clears the shared dph flag from the reply's "more" field. It wraps the
 * reply's data and ext_dat objects into an event message tagged for the book service. buildParams
 * reads GlobalState at call time, so each request carries the current location. fetchBookWidget
 * makes a blocking network call and so must run off the main thread.
 */
package app.state

import app.analytics.JsonMessage
import app.net2.HttpUtils
import app.event.EventMessage
import org.json.JSONException
import org.json.JSONObject

class BookWidgetFetcher {

    /**
     * Any exception while filling the object is printed and swallowed, so the request still goes
     * out with whatever fields were added before the failure.
     */
    private fun buildParams(): JSONObject {
        val json = JSONObject()
        try {
            json.put("mid", GlobalState.driverMid)
            json.put("appVer", "1.11.52")
            json.put("appCode", 1115213)
            json.put("appId", "YOUR_APP_ID")
            json.put("os_type", "android")
            json.put("open_target", "")
            json.put("drv_role", GlobalState.driverRole)
            json.put("virtualOpenTarget", GlobalState.virtualOpenTarget)
            json.put("virtualAppId", GlobalState.virtualAppId)
            json.put("gpsx", GlobalState.getCurrentLongitude())
            json.put("gpsy", GlobalState.getCurrentLatitude())
            // meter is "1" only while the order stage is idle, otherwise "0".
            json.put("meter", if (GlobalState.isOrderStageIdle()) "1" else "0")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    @Throws(JSONException::class)
    fun fetchBookWidget(): EventMessage {
        val request = HttpUtils.buildJsonPutRequest(
            "https://bookapi.dispatch.example/bookCarApi/cgi/get.do/midWidGet",
            HttpUtils.toJsonBody(buildParams())
        )

        // A missing body becomes "{}", which parses to an empty object, so "more" reads as empty
        // and endDph is called; a malformed body still throws JSONException to the caller.
        val responseStr = HttpUtils.getClient().newCall(request).execute().body?.string() ?: "{}"
        val response = JSONObject(responseStr)
        // Any value other than "1", including a missing field, ends the dph list.
        if (response.optString("more") == "1") {
            GlobalState.listManager.startDph()
        } else {
            GlobalState.listManager.endDph()
        }

        // Missing or non-object fields fall back to empty objects, so the message always carries
        // both keys.
        val mxgData = response.optJSONObject("data") ?: JSONObject()
        val extDat = response.optJSONObject("ext_dat") ?: JSONObject()

        return EventMessage(JsonMessage().apply {
            try {
                info.put("svcid", "book")
                data.put("cmd", "Mxg")
                data.put("data", mxgData)
                data.put("ext_dat", extDat)
            } catch (e: JSONException) {
                // ignore
            }
        }.root)
    }
}
