/*
 * Asks the server for a count tied to the current driver's mid and returns that number. A non-OK
 * reply uses the server's own msg text as the failure message.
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

class DriverCountFetcher {

    suspend fun fetchDriverCount(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://bookapi.cabdispatch.example/bookCarApi/cgi/get.do/midWidCntGet"
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildRequestJson())
            )
            val response: Response = client.newCall(request!!).execute()
            parseDriverCountResult(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun buildRequestJson(): JSONObject {
        return JSONObject()
            .put("mid", GlobalState.driverMid)
    }

    private fun parseDriverCountResult(response: Response): Result<Int> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))

        // Unlike the other fetchers, getString throws when status is missing, so such a reply ends
        // with the generic failure message. optInt turns a missing or non-numeric cnt into 0.
        if (json.getString("status") == "OK") {
            val result = json.optInt("cnt")
            return Result.Success(result)
        } else {
            // optString gives an empty message if msg is absent.
            val errorMsg = json.optString("msg")
            return Result.Failure(errorMsg)
        }
    }
}
