package app.dph

import app.net2.Result
import app.state.GlobalState
import org.json.JSONObject

/**
 * Fetches the pickup address of a work, which MqttTopicFetcher stores on the chat room. The code
 * names no endpoint or JSON keys for this call: the URL and body follow ArriveStatusFetcher
 * (ccapp cgi, mid + work_id), and the address is read from the reply's "address" field.
 */
class PickupApi {
    // A missing address gives an empty string, which the caller skips.
    suspend fun fetchPickupInfo(workId: String): Result<String> =
        when (val r = putCcapp("widPickupInfo") { JSONObject().put("mid", GlobalState.routeId).put("work_id", workId) }) {
            is Result.Success -> Result.Success(r.data.optString("address"))
            is Result.Failure -> r
        }
}
