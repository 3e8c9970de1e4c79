/*
 * Asks a remote parser service to turn a link into a Bundle of "page" and "param" strings.
 * requestParseResult builds a GET URL with the link as an encoded "link" query and runs the call,
 * blocking, on the IO dispatcher. parseResponse then reads page and parajson from the response's
 * "Injson" object. Network errors and any other exception, bad JSON included, become Failure
 * messages, so callers get a Result rather than an exception.
 */
package app.net2

import android.net.Uri
import android.os.Bundle
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject

class UrlParser {

    /**
     * 組 Parser URL
     * 外部 Request 時，需帶 ?link=xxxxxxxxxxx連結的參數
     * 回傳格式統一為Injson（包含 page / parajson）
     * */
    private fun buildParserUrl(uri: Uri): String {
        return Uri.parse("https://up.parser.example/api/urlparser")
            .buildUpon()
            .appendQueryParameter("link", uri.toString())
            .build()
            .toString()
    }

    /**
     * 解析回應，轉換為 DeepLink 結果
     * 成功：回傳 Result.Success，帶入 page / param 對應資訊字串
     * 失敗：回傳 Result.Failure，紀錄錯誤原因字串
     * */
    private fun parseResponse(response: Response): Result<Bundle> {
        val bodyStr: String? = response.body?.string()
        // A missing body gives the format-error Failure. A body without Injson, page or parajson
        // throws instead, and requestParseResult catches it.
        if (bodyStr != null) {
            val injObj = JSONObject(bodyStr).getJSONObject("Injson")
            val page: String = injObj.getString("page")
            // On Android getString coerces a JSON object to its text, so param holds parajson as a
            // JSON string either way.
            val param: String = injObj.getString("parajson")
            val bundle = Bundle()
            // param 以字串保存
            bundle.putString("page", page)
            bundle.putString("param", param.toString())
            return Result.Success(bundle)
        }
        return Result.Failure("發生格式錯誤，請稍後再試")
    }

    /**
     * 呼叫 API 解析連結為目標網址，並建立 [Bundle]
     * */
    suspend fun requestParseResult(uri: Uri): Result<Bundle> {
        return withContext(Dispatchers.IO) {
            try {
                val parserUrl: String = buildParserUrl(uri)
                val response = HttpUtils.getClient()
                    .newCall(HttpUtils.buildGetRequest(parserUrl))
                    .execute()

                parseResponse(response)
            } catch (e: IOException) {
                e.printStackTrace()
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }
}
