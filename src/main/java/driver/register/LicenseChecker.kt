/*
 * Asks the registration server for a driver's current licence review state, identified by phone
 * and UUID. It posts a form and assembles the reply into a LicenseInfo. The upload state, driver
 * details and recommender details are each parsed from the same top-level JSON object, together
 * with the review message.
 */
package driver.register

import app.license.DriverInfo
import app.license.LicenseInfo
import app.license.RecommenderInfo
import app.license.UploadLicenseState
import okhttp3.FormBody
import okhttp3.RequestBody
import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class LicenseChecker {

    private fun buildCheckForm(ephone: String, uuid: String): RequestBody {
        return FormBody.Builder()
            .add("ephone", ephone)
            .add("type", "license")
            .add("openTarget", "")
            .add("UUID", uuid)
            .build()
    }

    private fun parseCheckResponse(response: Response): Result<LicenseInfo> {
        val responseBody = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))

        // optString gives an empty reviewMsg when review_msg is missing from the reply.
        val licenseInfo = LicenseInfo(
            UploadLicenseState.fromJson(responseBody),
            DriverInfo.fromJson(responseBody),
            RecommenderInfo.fromJson(responseBody),
            reviewMsg = responseBody.optString("review_msg")
        )

        return Result.Success(licenseInfo)
    }

    suspend fun checkLicense(ephone: String, uuid: String): Result<LicenseInfo> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()

            val form = buildCheckForm(ephone, uuid)

            // If buildMultipartRequest returns null, the !! throws, and checkLicense returns the
            // generic failure instead of crashing.
            val request = HttpUtils.buildMultipartRequest("https://drvreg-api.example/DriverImg/CheckImg.ashx", form)!!

            val response = client.newCall(request).execute()

            parseCheckResponse(response)
        }
        catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
        catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
