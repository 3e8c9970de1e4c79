/*
 * Fetches an alarm message for the current driver. fetchAlarmMsg sends func plus
 * GlobalState.driverMid as a JSON PUT on the IO dispatcher, and parseAlarmMsgResult turns an OK
 * reply into ZListDialogData. Every failure path returns Result.Failure with a fixed message
 * instead of throwing.
 */
package app.dph

import okhttp3.Request
import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import org.json.JSONObject

class AlarmMsgFetcher {

    suspend fun fetchAlarmMsg(func: String): Result<ZListDialogData> =
        withContext(Dispatchers.IO) {
            try {
                val client = HttpUtils.getClient()
                val url = "https://feservice.fleetportal.example/api/Driver/v1/DrvAlarmMsg"
                val request: Request? = HttpUtils.buildJsonPutRequest(
                    url,
                    HttpUtils.toJsonBody(buildRequestJson(func))
                )
                val response: Response = client.newCall(request!!).execute()
                parseAlarmMsgResult(response)
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }

    private fun buildRequestJson(func: String): JSONObject = JSONObject()
        .put("func", func)
        .put("drv_mid", GlobalState.driverMid)

    private fun parseAlarmMsgResult(response: Response): Result<ZListDialogData> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生非預期錯誤，請稍後再試"))

        if (json.optString("status") == "OK") {
            val result = ZListDialogData(json)
            return Result.Success(result)
        } else {
            return Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
