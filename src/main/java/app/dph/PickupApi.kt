package app.dph

import app.net2.Result
import app.state.GlobalState
import org.json.JSONObject

/**
 * Fetches the pickup address of a work, which MqttTopicFetcher stores on the chat room: a ccapp
 * cgi PUT like ArriveStatusFetcher's (mid, work_id); the address is the reply's "address".
 */
class PickupApi {
    // A missing address gives an empty string, which the caller skips.
    suspend fun fetchPickupInfo(workId: String): Result<String> =
        when (val r = putCcapp("widPickupInfo") { JSONObject().put("mid", GlobalState.driverMid).put("work_id", workId) }) {
            is Result.Success -> Result.Success(r.data.optString("address"))
            is Result.Failure -> r
        }
}
