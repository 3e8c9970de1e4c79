/*
 * Fetches the driver's work list with a synchronous GET that carries GlobalState.driverMid as mid.
 * Each entry of the reply's WorkList array becomes a Trip, following the same request and parse
 * path as BlackListFetcher.
 */
package app.blacklist

import okhttp3.Response
import android.net.Uri
import app.net2.HttpUtils
import app.state.GlobalState
import org.json.JSONObject

internal class WorkListFetcher {
    private val url = "https://driver-api.example/BlackListAction/GetWorkList.ashx"

    private fun parseResponse(response: Response): ArrayList<Trip> {
        val obj = response.body?.string()?.let { JSONObject(it) }

        return parseWorkList(obj)
    }

    private fun parseWorkList(obj: JSONObject?): ArrayList<Trip> {
        val array = ArrayList<Trip>()
        // A null body gives an empty list, while a reply lacking WorkList makes getJSONArray throw
        // JSONException.
        val jsonArray = obj?.getJSONArray("WorkList")
        if (jsonArray != null) {
            for (index in 0 until jsonArray.length()) {
                array.add(Trip(jsonArray.getJSONObject(index)))
            }
        }

        return array
    }

    fun fetchWorkList(): ArrayList<Trip> {
        val client = HttpUtils.getClient()
        val builder = HttpUtils.buildGetRequest(
            Uri.parse(url).buildUpon()
                .appendQueryParameter("mid", GlobalState.driverMid)
                .toString()
        )
        val response = HttpUtils.executeSync(client, builder, true)
        return parseResponse(response)
    }
}
