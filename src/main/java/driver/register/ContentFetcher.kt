/*
 * Fetches a piece of static content for a main and sub category. It sends a JSON body as a PUT
 * request; the body holds the two categories and an app-info block filled partly from GlobalState.
 * The reply is wrapped in a StaticContentMsg, and the blocking call runs on the IO dispatcher.
 * Every outcome, including network and parsing errors, comes back as a Result instead of a thrown
 * exception.
 */
package driver.register

import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class ContentFetcher {

    private fun buildPayload(mainCategory: String, subCategory: String): JSONObject {
        val payload = JSONObject()

        payload.put("mainCategory", mainCategory)
        payload.put("subCategory", subCategory)

        val appInfo = JSONObject()

        appInfo.put("openTarget", "")
        appInfo.put("appId", "YOUR_APP_ID")
        // These values are read from GlobalState on every call, so they reflect whatever that
        // state holds at send time.
        appInfo.put("vOpenTarget", GlobalState.virtualOpenTarget)
        appInfo.put("vAppId", GlobalState.virtualAppId)
        appInfo.put("gprsno", GlobalState.gprsNo)
        appInfo.put("pin12", GlobalState.nickname)

        val versionName = "1.11.52"

        appInfo.put("os", "android")
        appInfo.put("appVer", versionName)
        appInfo.put("appCode", "1115213")

        payload.put("appInfo", appInfo)

        return payload
    }

    private fun parseContentResponse(response: Response): Result<StaticContentMsg> {
        // A missing body returns the format-error failure at once. A body that is not valid JSON
        // throws here instead, and fetchContent turns that into its generic failure.
        val responseBody = JSONObject(response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試"))

        val content = StaticContentMsg(responseBody)

        return Result.Success(content)
    }

    internal suspend fun fetchContent(mainCategory: String, subCategory: String): Result<StaticContentMsg> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()

            val payload = buildPayload(mainCategory, subCategory)

            val request = HttpUtils.buildJsonPutRequest("https://wallet-trail.example/api/v1/driver/common/content",
                HttpUtils.toJsonBody(payload)
            )!!

            val response = client.newCall(request).execute()

            parseContentResponse(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
        catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }
}
