/*
 * Loads the details of a delayed booking. fetchDelayOrderInfo PUTs the driver mid with the book id
 * and wid, and parseDelayOrderResult maps the orderInfo object of an OK reply into
 * BookDelayOrderResult. The caller's bookId and expiredTimestamps are copied into the result
 * rather than read from the reply. Network errors, a non-OK status and missing required fields all
 * end as Result.Failure.
 */
package app.dph

import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import org.json.JSONObject

class DelayOrderInfoFetcher {

    private val url: String = "https://feservice.fleetportal.example/api/Driver/v1/GetDelayOrderInfo"

    /**
     * expiredTimestamps is not sent to the server; it only passes through into the result.
     */
    suspend fun fetchDelayOrderInfo(bookId: String, bookWid: String, expiredTimestamps: Long): Result<BookDelayOrderResult> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildRequestJson(bookId, bookWid))
            )
            val response: Response = client.newCall(request!!).execute()
            parseDelayOrderResult(bookId, expiredTimestamps, response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun buildRequestJson(bookId: String, bookWid: String): JSONObject {
        return JSONObject()
            .put("Drv_mid", GlobalState.driverMid)
            .put("book_wid", bookWid)
            .put("book_id", bookId)
            .put("Book_type", "")
    }

    private fun parseDelayOrderResult(bookId: String, expiredTimestamps: Long, response: Response): Result<BookDelayOrderResult> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))

        if (json.optString("status") == "OK") {
            // getJSONObject and getString throw JSONException when orderInfo, wid or to_msg is
            // missing, and the generic catch in fetchDelayOrderInfo turns that into a Failure. The
            // optString fields fall back to empty strings.
            val orderInfo = json.getJSONObject("orderInfo")

            val workId = orderInfo.getString("wid")
            val mdtMsg = orderInfo.optString("mdt_msg")
            val onCarAddress = orderInfo.optString("msg")
            val offCarAddress = orderInfo.getString("to_msg")
            val fareText = orderInfo.optString("fare_str")
            val bookTime = orderInfo.optString("book_time")
            val showTime = orderInfo.optString("show_time")
            // A missing countdown defaults to 15, which toJson later adds to the current second
            // count.
            val countdown = orderInfo.optInt("countdown", 15)
            val key1Text = orderInfo.optString("key1_txt")
            // action_link is read from the top-level reply, not from orderInfo.
            val actionUrl = json.optString("action_link")

            val result = BookDelayOrderResult(
                workId,
                bookId,
                expiredTimestamps,
                mdtMsg,
                onCarAddress,
                offCarAddress,
                fareText,
                bookTime,
                showTime,
                countdown,
                key1Text,
                actionUrl
            )

            return Result.Success(result)

        } else {
            return Result.Failure("伺服器發生問題，請稍後再試")
        }
    }
}
