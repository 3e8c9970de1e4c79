/*
 * Downloads hint texts and sample image links for each licence upload with a GET call and maps
 * them into a LicenseHintResult. The blocking request runs on the IO dispatcher, and errors are
 * reported as Result failures.
 */
package driver.register

import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class DriverHintFetcher {

    private fun parseHints(response: Response): Result<LicenseHintResult> {
        val resultJson = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))
        // A reply without a data object is treated as empty, and optString yields an empty string
        // for each absent key, so partial replies still succeed.
        val data = resultJson.optJSONObject("data") ?: JSONObject()

        val hints = LicenseHintResult(
            drvLicHint = data.optString("drvLicHint"),
            drvLicImageUrl = data.optString("drvLicSampleUrl"),
            taxiLicHint = data.optString("taxiLicHint"),
            taxiLicImageUrl = data.optString("taxiLicSampleUrl"),
            carLicHint = data.optString("vehiLicHint"),
            carLicImageUrl = data.optString("vehiLicSampleUrl"),
            drvIdHint = data.optString("drvIdHint")
        )

        return Result.Success(hints)
    }

    internal suspend fun fetchHints(): Result<LicenseHintResult> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()

            val request = HttpUtils.buildGetRequest("https://wallet-trail.example/api/v1/driver/join/upload-drvpic-info")!!

            val response = client.newCall(request).execute()

            parseHints(response)
        }
        catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
        catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
