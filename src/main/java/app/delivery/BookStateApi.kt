/*
 * Asks the server for the current reassign state of one work id by PUTting {"wid": ...} as JSON,
 * and wraps the reply in a ReassignPollingResult. The call runs on the IO dispatcher, and network
 * errors and any other exception are mapped to Result.Failure messages.
 */
package app.delivery

import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class BookStateApi {
    private fun stateBody(wid: String): JSONObject {
        return JSONObject().put("wid", wid)
    }

    private fun parseStateReply(response: Response): Result<ReassignPollingResult> {
        val str = response.body?.string()
        return if (str != null) {
            val jo = JSONObject(str)
            // There is no status check here: any parseable JSON becomes Success, so callers read
            // state and content themselves. Malformed JSON throws and is caught in queryState.
            Result.Success(ReassignPollingResult(jo))
        } else {
            Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    suspend fun queryState(wid: String): Result<ReassignPollingResult> {
        return withContext(Dispatchers.IO) {
            try {
                val json = stateBody(wid)
                val jsonBody = HttpUtils.toJsonBody(json)
                val request = HttpUtils.buildJsonPutRequest(
                    "https://api.dispatch.example/api/driver/v1/Reassign/BookState",
                    jsonBody
                )!!
                val result = HttpUtils.getClient().newCall(request).execute()
                parseStateReply(result)
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }
}
