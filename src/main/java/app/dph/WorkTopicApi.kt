package app.dph

import app.net2.Result
import app.state.GlobalState
import org.json.JSONObject

/**
 * Fetches the MQTT chat topics of a work: a ccapp cgi PUT like ArriveStatusFetcher's (mid,
 * work_id), whose reply TopicResult reads (pub_list, sub_list, client_id_list).
 */
class WorkTopicApi {
    // The topics may sit under "data" or at the top level.
    suspend fun fetchChatTopic(workId: String): Result<TopicResult> =
        when (val r = putCcapp("widMqttTopic") { JSONObject().put("mid", GlobalState.driverMid).put("work_id", workId) }) {
            is Result.Success -> Result.Success(TopicResult(workId, r.data.optJSONObject("data") ?: r.data))
            is Result.Failure -> r
        }
}
