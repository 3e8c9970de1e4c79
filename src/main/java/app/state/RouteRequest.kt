/*
 * Requests a driving route between two points and converts the first returned route into a
 * RouteInfo. fetchRoute builds the request body from the constructor's points, bid type and work
 * id, plus an optional route_api. It sends the request synchronously and passes the parsed reply
 * to parseResponse. That method reads the geometry, distance, duration, way name and execution
 * time.
 */
package app.state

import route.RouteInfo
import com.google.android.gms.maps.model.LatLng
import app.net2.HttpUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RouteRequest(
    private val startLocation: LatLng,
    private val destLocation: LatLng,
    private val bidType: String,
    private val workId: String
) {
    private fun buildRequestJson(
        start: LatLng,
        dest: LatLng,
        bid: String,
        work: String,
        routeApi: String
    ): JSONObject {
        val json = JSONObject()
        try {
            json.put("work_id", work)
            json.put("bid_type", bid)
            json.put("gpsx", start.longitude)
            json.put("gpsy", start.latitude)
            json.put("long", dest.longitude)
            json.put("lati", dest.latitude)
            json.put("mid", GlobalState.driverMid)
            // An empty routeApi, which is the default, leaves the key out entirely.
            if (routeApi.isNotEmpty()) {
                json.put("route_api", routeApi)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Each element is a [longitude, latitude] pair, so [127.0, 37.5] becomes LatLng(37.5, 127.0);
     * a short or non-numeric pair throws JSONException.
     */
    private fun parseCoordinates(coordsArray: JSONArray): ArrayList<LatLng> {
        val result = ArrayList<LatLng>()
        for (i in 0 until coordsArray.length()) {
            val pair = coordsArray.getJSONArray(i)
            val lng = pair.getDouble(0)
            val lat = pair.getDouble(1)
            result.add(LatLng(lat, lng))
        }
        return result
    }

    @Throws(Exception::class)
    fun parseResponse(response: JSONObject): RouteInfo {
        val wayName = response.optString("way")
        // getJSONArray throws if routes is missing, and an empty array throws a bare Exception, so
        // the caller never receives a route without geometry.
        val routes = response.getJSONArray("routes")
        if (routes.length() <= 0) {
            throw Exception()
        }
        val firstRoute = routes.getJSONObject(0)
        val geometry = firstRoute.getJSONObject("geometry")
        val coordinates = geometry.getJSONArray("coordinates")
        val latlngList = parseCoordinates(coordinates)

        // The values are truncated toward zero, so 1234.9 becomes 1234.
        val distance = firstRoute.getDouble("distance").toInt()
        val duration = firstRoute.getDouble("duration").toInt()

        val routeInfo = RouteInfo(latlngList, duration, distance, wayName)
        // optDouble yields NaN when exec_sec is absent.
        routeInfo.setExecTime(response.optDouble("exec_sec"))
        return routeInfo
    }

    @Throws(Exception::class)
    fun fetchRoute(routeApi: String = ""): RouteInfo {
        val request = HttpUtils.buildJsonPutRequest(
            "https://routeApi.dispatch.example/bzyApi/cgi/get.do/midRouteGet",
            HttpUtils.toJsonBody(buildRequestJson(startLocation, destLocation, bidType, workId, routeApi))
        )
        // A missing body becomes "{}", which then fails in parseResponse because the routes array
        // is missing.
        val responseStr = HttpUtils.getClient().newCall(request).execute().body?.string() ?: "{}"
        return parseResponse(JSONObject(responseStr))
    }
}
