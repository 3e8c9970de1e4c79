package app.dph

import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import route.RouteRecord
import java.io.IOException

/**
 * Uploads the points of RouteRecord for a work. The code names no endpoint or JSON keys for this
 * call: the URL and body follow ArriveStatusFetcher (ccapp cgi, mid + work_id), each point as
 * {x, y, dist, time}.
 */
class SpeedLogApi {
    private val url = "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/widSpeedLog"

    suspend fun uploadSpeedLog(workId: String, record: RouteRecord): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val points = JSONArray()
            for (p in record.getPoints()) {
                points.put(
                    JSONObject()
                        .put("x", p.position.longitude)
                        .put("y", p.position.latitude)
                        .put("dist", p.distance)
                        .put("time", p.time)
                )
            }
            val body = JSONObject().put("mid", GlobalState.routeId).put("work_id", workId).put("points", points)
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
