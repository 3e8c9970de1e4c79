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
 * Reports that the car is approaching the pickup point, with its distance in metres. The code
 * names no endpoint or JSON keys for this call: the URL and body follow ArriveStatusFetcher
 * (ccapp cgi, mid + work_id + x/y), with the distance as "dist".
 */
class ApproachApi {
    private val url = "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/widDrvApproach"

    suspend fun fetchApproachDest(workId: String, distM: Double): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("mid", GlobalState.routeId)
                .put("work_id", workId)
                .put("dist", distM.toInt())
                .put("x", GlobalState.getCurrentLongitude())
                .put("y", GlobalState.getCurrentLatitude())
            val request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))
            parse(HttpUtils.getClient().newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun parse(response: Response): Result<Unit> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))
        return if (json.optString("status") == "OK") Result.Success(Unit) else Result.Failure("發生格式錯誤，請稍後再試")
    }
}
