/*
 * Fetches the driver's recommendation success count over HTTP on the IO dispatcher and turns the
 * JSON reply into a Result. Network errors and all other errors map to fixed failure messages.
 */
package app.ui

import android.net.Uri
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

class RecommendCountRepository {
    suspend fun fetchCount(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val driverId = GlobalState.nickname
            val url = Uri.parse("https://api.example/api/driver/v1/GetDrvRecomList/Count").buildUpon()
                .appendQueryParameter("pin12", driverId)
                .toString()
            // A null request throws here and falls to the generic Exception branch.
            val request = HttpUtils.buildGetRequest(url)!!
            @Suppress("BlockingMethodInNonBlockingContext")
            val response = client.newCall(request).execute()
            parseResponse(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    fun parseResponse(response: Response): Result<Int> {
        response.body?.string()?.let { bodyString ->
            val jsonObj = JSONObject(bodyString)
            val status = jsonObj.optString("status")
            // Status is compared case-insensitively, so "OK" also succeeds.
            if (status.lowercase(Locale.ROOT) == "ok") {
                // A missing or non-numeric count gives 0 rather than a failure.
                val count = jsonObj.optInt("recomSuccessCount")
                return Result.Success(count)
            }
        }
        // A null body or a non-ok status ends here, while malformed JSON instead throws out to
        // fetchCount.
        return Result.Failure("發生格式錯誤，請稍後再試")
    }
}
