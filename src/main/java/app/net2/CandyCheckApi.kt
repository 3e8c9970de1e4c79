package app.net2

import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Reports the candy check for the current GlobalState.driverMid and turns the reply into a Result.
 */
class CandyCheckApi {
    val url = "https://booking-api.example/bookCarApi/cgi/get.do/candyMidChkSend"

    private fun buildCandyJson(wid: String, bookId: String): JSONObject =
        JSONObject()
            .put("mid", GlobalState.driverMid)
            .put("wid", wid)
            .put("book_id", bookId)

    /**
     * Status "OK" yields a BookIdAvailableResultJumpTab, and a missing para becomes an empty object. "ERR" counts
     * as success only with a non-empty alert_msg. Any other status, or a missing one, is a format
     * failure.
     */
    private fun parseCandyResponse(response: Response): Result<LinkResult> {
        val json = response.body?.string()?.let { JSONObject(it) }
            ?: return Result.Failure("發生格式錯誤，請稍後再試")
        return if (json.optString("status", "err") == "OK") {
            Result.Success(BookIdAvailableResultJumpTab(json.optString("page").orEmpty(), json.optJSONObject("para") ?: JSONObject()))
        } else if (json.optString("status", "err") == "ERR") {
            val tips = json.optString("alert_msg").orEmpty()
            if (tips.isNotEmpty()) Result.Success(CandyAlert(tips)) else Result.Failure("發生格式錯誤，請稍後再試")
        } else {
            Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    /**
     * Runs on the IO dispatcher. IOException and every other exception, including JSON parse
     * errors, become Result.Failure instead of propagating.
     */
    suspend fun fetchCandy(wid: String, bookId: String): Result<LinkResult> =
        withContext(Dispatchers.IO) {
            try {
                val client = HttpUtils.getClient()
                val request =
                    HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(buildCandyJson(wid, bookId)))
                parseCandyResponse(client.newCall(request).execute())
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
}
