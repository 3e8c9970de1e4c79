/*
 * Sends a PUT with the work id as JSON to cancel a reassignment and wraps the parsed reply in a
 * Result. cancelReassign runs the blocking call on the IO dispatcher, builds the payload, then
 * hands the response to parseResponse. Any thrown exception becomes a Failure carrying a
 * user-facing message.
 */
package app.delivery

import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CancelReassignRepository {

    suspend fun cancelReassign(wid: String): Result<CancelReassignApiResult> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val client = HttpUtils.getClient()
                val payloadJson = buildWidPayload(wid)
                val request = HttpUtils.buildJsonPutRequest("https://service.example/api/driver/v1/Reassign/BookCancel", HttpUtils.toJsonBody(payloadJson))
                val responseBody = client.newCall(request!!).execute()
                parseResponse(responseBody)
            } catch (ioE: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }

    private fun parseResponse(response: Response): Result<CancelReassignApiResult> {
        return response.body?.string()?.let {
            Result.Success(CancelReassignApiResult(JSONObject(it)))
        } ?: Result.Failure("發生格式錯誤，請稍後再試")
    }

    private fun buildWidPayload(wid: String): JSONObject {
        return JSONObject().put("wid", wid)
    }
}
