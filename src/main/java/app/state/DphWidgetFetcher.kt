/*
 * Fetches the next dph widget, turns it into a bid task and, for most bar values, attaches a route
 * from the driver's position to the pickup. loadWidget drives the flow. fetchDphWidget sends the
 * driver parameters, updates the shared dph flag from "more" and maps "cmd" to NormalOrder or
 * SpecialOrder. fetchRouteToPassenger then asks RouteRequest for the route. The push flag given at
 * construction is sent with every request.
 */
package app.state

import app.bid3.BidTask
import app.bid3.NormalOrder
import app.bid3.SpecialOrder
import app.net2.HttpUtils
import com.google.android.gms.maps.model.LatLng
import route.RouteInfo
import org.json.JSONException
import org.json.JSONObject

class DphWidgetFetcher(private val pushEnabled: Boolean) {

    /**
     * push is "1" when enabled and an empty string otherwise; exceptions while building are
     * printed, and the partial object is still returned.
     */
    private fun buildParams(push: Boolean): JSONObject {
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
            json.put("push", if (push) "1" else "")
            json.put("meter", if (GlobalState.isOrderStageIdle()) "1" else "0")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    @Throws(Exception::class)
    private fun fetchRouteToPassenger(bid: BidTask): RouteInfo {
        // The route runs from the current position to bid.getLatLng().
        val start = LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude())
        val dest = bid.getLatLng()
        // cmd and wid become the route request's bid type and work id.
        val cmd = bid.getCmd()
        val wid = bid.getWid()
        return RouteRequest(start, dest, cmd, wid).fetchRoute()
    }

    @Throws(JSONException::class)
    private fun fetchDphWidget(): BidTask? {
        val request = HttpUtils.buildJsonPutRequest(
            "https://dphApi.dispatch.example/dphApi/cgi/get.do/listDphWidGetV2",
            HttpUtils.toJsonBody(buildParams(pushEnabled))
        )

        val responseStr = HttpUtils.getClient().newCall(request).execute().body?.string() ?: "{}"
        val response = JSONObject(responseStr)
        // Any status other than "OK", including a missing body parsed as "{}", returns null before
        // the dph flag is touched.
        if (response.optString("status") != "OK") return null

        val cmd = response.optString("cmd")
        if (response.optString("more") == "1") {
            GlobalState.listManager.startDph()
        } else {
            GlobalState.listManager.endDph()
        }
        // "baby" and "bid" both map to NormalOrder and "award" maps to SpecialOrder; any other
        // command yields null, even though the dph flag has already been updated.
        return when (cmd) {
            "baby", "bid" -> NormalOrder(response)
            "award" -> SpecialOrder(response)
            else -> null
        }
    }

    @Throws(Exception::class)
    fun loadWidget(): BidTask {
        // Both a non-OK status and an unknown cmd become a bare Exception here, so callers get
        // either a task or an exception, never null.
        val bidTask = fetchDphWidget() ?: throw Exception()
        val bar = bidTask.getBar()
        // Bar values 1, 2 and 3 skip routing, while any other value, for example 0, fetches the
        // route.
        if (bar != 1 && bar != 2 && bar != 3) {
            // A routing failure leaves the task without route info but still returns it.
            try {
                bidTask.bindBidInfo(fetchRouteToPassenger(bidTask))
            } catch (e: Exception) {
                // ignore routing failure
            }
        }
        return bidTask
    }
}
