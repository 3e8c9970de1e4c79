/*
 * Asks a remote JSON endpoint whether a newer client version exists and returns help and terms
 * URLs. fetchHelpAndPolicyUrls builds the request body from buildLoginPayload, performs a blocking
 * PUT on the IO dispatcher, and passes the response to parseHelpAndPolicyResult. Any exception
 * becomes a Result.Failure with a user-facing message instead of propagating.
 */
package app.versioncheck

import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import okhttp3.Response
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class VersionChecker {

    /**
     * 版本檢查結果
     *
     * @property isNew 是否有新版本
     * @property version 版本字串
     * @property helpUrl 說明頁連結
     * @property policyUrl 服務條款連結
     */
    data class HelpAndPolicyUrlResult(
        val isNew: Boolean,
        val version: String,
        val helpUrl: String,
        val policyUrl: String
    )

    /**
     * Besides the given version, the payload carries fixed app identifiers and the virtual open
     * target and app id read from GlobalState at call time.
     */
    private fun buildLoginPayload(version: String): JSONObject {
        return JSONObject()
                .put("version" , version)
                .put("open_target", "")
                .put("appId", "<app-id>")
                .put("os_type" , "android")
                .put("name" , "login_json")
                .put("virtualOpenTarget" , GlobalState.virtualOpenTarget)
                .put("virtualAppId" , GlobalState.virtualAppId)
    }

    /**
     * check new version and get help/terms url from the OneWeb API
     *
     * @param version the current client version, if you want just to get url then use empty string
     */
    suspend fun fetchHelpAndPolicyUrls(
        version: String = ""
    ): Result<HelpAndPolicyUrlResult> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://api.example/oneWeb/cgi/get.do/oneDrvJsonGet"
            val body = HttpUtils.toJsonBody(buildLoginPayload(version))
            val request = HttpUtils.buildJsonPutRequest(url, body)
            val call = client.newCall(request!!)
            // execute blocks until the reply arrives, which is why the whole call runs inside
            // withContext(Dispatchers.IO).
            val response = call.execute()
            parseHelpAndPolicyResult(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * 解析ONE WEB回應
     */
    private fun parseHelpAndPolicyResult(
        response: Response
    ): Result<HelpAndPolicyUrlResult> {
        val bodyText = response.body?.string() ?: return Result.Failure("發生格式錯誤，請稍後再試")

        val json = JSONObject(bodyText)

        val verStatus = json.getString("ver_status")
        val isNew = verStatus == "new"
        val version = json.getString("version")
        val helpUrl = json.optString("HelpUrl")
        val policyUrl = json.optString("ServiceTermsUrl")

        // Any ver_status other than new, for example current, yields empty version and URL strings
        // even when the reply held them.
        return if (isNew) {
            Result.Success(HelpAndPolicyUrlResult(isNew, version, helpUrl, policyUrl))
        } else {
            Result.Success(HelpAndPolicyUrlResult(isNew, "", "", ""))
        }

    }
}
