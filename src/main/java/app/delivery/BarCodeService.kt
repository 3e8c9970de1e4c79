/*
 * Sends a courier's barcode scan for a work order to the server as a JSON PUT and turns the reply
 * into a Result. requestBarCode builds the body, runs the call on the calling thread, and parses
 * the reply. Any thrown exception becomes a Failure, and a Status other than "OK" returns the
 * server's Message as the failure.
 */
package app.delivery

import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import java.io.IOException
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class BarCodeService {
    fun requestBarCode(
        workId: String,
        barCode: String,
        stGroup: String
    ): Result<BarCodeResult> {
        return try {
            val client = HttpUtils.getClient()
            val json = buildRequestJson(workId, barCode, stGroup)
            val body = HttpUtils.toJsonBody(json)
            val request = HttpUtils.buildJsonPutRequest(SERVER_URL, body)!!
            // execute() blocks until the reply arrives, so callers must stay off the Android main
            // thread.
            val response = client.newCall(request).execute()
            parseResponse(response)
        } catch (e: IOException) {
            // Connection errors and body read errors end here with a network-check message.
            Result.Failure("請確認是否已開啟行動網")
        } catch (e: Exception) {
            // Anything else also ends here with a generic message: a null request from the !!
            // above, JSON errors from parseResponse, or the IllegalArgumentException from
            // buildRequestJson.
            Result.Failure("發生未知錯誤")
        }
    }

    private fun buildRequestJson(
        workId: String,
        barCode: String,
        stGroup: String
    ): JSONObject {
        return try {
            JSONObject().apply {
                // The courier id comes from shared global state, not from the arguments.
                put("courierMid", GlobalState.driverMid)
                put("wrkorderId", workId)
                put("barCode", barCode)
                put("stGroup", stGroup)
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException()
        }
    }

    /**
     * A reply with no Status or Message key makes getString throw, and the caller turns that into
     * the generic failure.
     */
    @Throws(JSONException::class)
    private fun parseResponse(response: Response): Result<BarCodeResult> {
        val body = response.body ?: return Result.Failure("發生格式錯誤，請稍後再試")
        val text = body.string() ?: return Result.Failure("發生格式錯誤，請稍後再試")
        val json = JSONObject(text)
        val status = json.getString("Status")
        val message = json.getString("Message")
        return if (status == "OK") {
            Result.Success(
                BarCodeResult(
                    message = message,
                    stGroup = json.optString("stGroup")
                )
            )
        } else {
            Result.Failure(message)
        }
    }

    /**
     * Only stGroup can be read by callers, because message is private.
     */
    data class BarCodeResult(
        private val message: String,
        public val stGroup: String
    )

    companion object {
        private const val SERVER_URL =
            "https://api.courier.example/api/v1/CourierService/GetBarcode"
    }
}
