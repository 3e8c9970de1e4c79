/*
 * Fetches the driver's blacklist with a synchronous GET and turns it into Trips. fetchBlackList
 * puts GlobalState.driverMid into the mid query parameter and sends the request through HttpUtils.
 * parseResponse reads the body as JSON, and parseBlackList maps each entry of the BlackList array.
 */
package app.blacklist

import okhttp3.Response
import android.net.Uri
import app.net2.HttpUtils
import app.state.GlobalState
import org.json.JSONObject

internal class BlackListFetcher {
    private val url = "https://driver-api.example/BlackListAction/GetBlackListFromDriver.ashx"

    private fun parseResponse(response: Response): ArrayList<Trip> {
        val obj = response.body?.string()?.let { JSONObject(it) }

        return parseBlackList(obj)
    }

    private fun parseBlackList(obj: JSONObject?): ArrayList<Trip> {
        val array = ArrayList<Trip>()
        // A null body yields an empty list, but a reply without a BlackList key makes getJSONArray
        // throw JSONException.
        val jsonArray = obj?.getJSONArray("BlackList")
        if (jsonArray != null) {
            for (index in 0 until jsonArray.length()) {
                array.add(Trip(jsonArray.getJSONObject(index)))
            }
        }

        return array
    }

    fun fetchBlackList(): ArrayList<Trip> {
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
