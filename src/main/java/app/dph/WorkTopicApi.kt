package app.dph

import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Fetches the MQTT chat topics of a work. The code names no endpoint or request keys for this
 * call: the URL and body follow ArriveStatusFetcher (ccapp cgi, mid + work_id), and the reply is
 * read by TopicResult (pub_list, sub_list, client_id_list).
 */
class WorkTopicApi {
    private val url = "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/widMqttTopic"

    suspend fun fetchChatTopic(workId: String): Result<TopicResult> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("mid", GlobalState.routeId).put("work_id", workId)
            val request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))
            parse(workId, HttpUtils.getClient().newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    // Only status "OK" counts; the topics may sit under "data" or at the top level.
    private fun parse(workId: String, response: Response): Result<TopicResult> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))
        if (json.optString("status") != "OK") return Result.Failure("發生格式錯誤，請稍後再試")
        return Result.Success(TopicResult(workId, json.optJSONObject("data") ?: json))
    }
}
