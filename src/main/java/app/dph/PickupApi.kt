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
 * Fetches the pickup address of a work, which MqttTopicFetcher stores on the chat room. The code
 * names no endpoint or JSON keys for this call: the URL and body follow ArriveStatusFetcher
 * (ccapp cgi, mid + work_id), and the address is read from the reply's "address" field.
 */
class PickupApi {
    private val url = "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/widPickupInfo"

    suspend fun fetchPickupInfo(workId: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("mid", GlobalState.routeId).put("work_id", workId)
            val request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))
            parse(HttpUtils.getClient().newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    // Only status "OK" counts; a missing address gives an empty string, which the caller skips.
    private fun parse(response: Response): Result<String> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))
        if (json.optString("status") != "OK") return Result.Failure("發生格式錯誤，請稍後再試")
        return Result.Success(json.optString("address"))
    }
}
