/*
 * Reports that the driver has arrived for a given work_id. fetchArriveStatus PUTs a JSON body
 * built from GlobalState identity fields and the current coordinates, then checks only the reply's
 * status. Success carries no data; a non-OK status, missing body, parse error or I/O error becomes
 * Result.Failure.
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

class ArriveStatusFetcher {

    suspend fun fetchArriveStatus(workId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/widDrvArrive"
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildRequestJson(workId))
            )
            val response: Response = client.newCall(request!!).execute()
            parseArriveResult(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * GlobalState is read at call time, so position and driver fields reflect the moment of the
     * request; x is longitude and y is latitude.
     */
    private fun buildRequestJson(workId: String): JSONObject {
        return JSONObject()
            .put("mid", GlobalState.driverMid)
            .put("appVer", "1.11.52")
            .put("appCode", 1115213)
            .put("open_target", "")
            .put("appId", "your-app-id")
            .put("os_type", "android")
            .put("drv_role", GlobalState.driverRole)
            .put("virtualOpenTarget", GlobalState.virtualOpenTarget)
            .put("virtualAppId", GlobalState.virtualAppId)
            .put("mvpn", GlobalState.driverMvpn)
            .put("work_id", workId)
            .put("x", GlobalState.getCurrentLongitude())
            .put("y", GlobalState.getCurrentLatitude())
    }

    private fun parseArriveResult(response: Response): Result<Unit> {
        val json = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))
        // optString yields an empty string when status is absent, so a reply without it is treated
        // as a failure rather than throwing.
        return if (json.optString("status") == "OK") {
            Result.Success(Unit)
        } else {
            Result.Failure("發生格式錯誤，請稍後再試")
        }
    }
}
