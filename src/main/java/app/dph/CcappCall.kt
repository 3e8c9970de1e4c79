package app.dph

import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

/**
 * The one call PickupApi, ApproachApi, SpeedLogApi and WorkTopicApi make, as ArriveStatusFetcher
 * makes it: the body PUT as JSON to the ccapp cgi path, the reply counted only with status "OK",
 * and its failures (building the body included) given the same messages.
 */
internal suspend fun putCcapp(path: String, body: () -> JSONObject): Result<JSONObject> = withContext(Dispatchers.IO) {
    try {
        val request = HttpUtils.buildJsonPutRequest(
            "https://ccapi.cabdispatch.example/ccapp/cgi/get.do/$path", HttpUtils.toJsonBody(body())
        )
        val text = HttpUtils.getClient().newCall(request!!).execute().body?.string()
        val json = if (text == null) null else JSONObject(text)
        if (json?.optString("status") == "OK") Result.Success(json) else Result.Failure("發生格式錯誤，請稍後再試")
    } catch (e: IOException) {
        Result.Failure("請確認是否有網路連線能力")
    } catch (e: Exception) {
        Result.Failure("發生非預期錯誤，請稍後再試")
    }
}
