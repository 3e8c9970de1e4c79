package app.request

import android.content.Context
import android.os.Handler
import app.net2.HttpUtils
import org.json.JSONObject

/**
 * GETs a URL that answers JSON and hands the parsed object to onSuccess on the main thread. A
 * failed call or a reply that is not JSON goes to onError, with an empty object.
 */
class JsonRequest(
    private val context: Context,
    private val url: String,
    private val onSuccess: (JSONObject) -> Unit,
    private val onError: (JSONObject) -> Unit,
) {
    fun send() {
        val main = Handler(context.mainLooper)
        Thread {
            val reply = try {
                HttpUtils.getClient().newCall(HttpUtils.buildGetRequest(url)).execute().use { response ->
                    if (response.isSuccessful) JSONObject(response.body?.string() ?: "") else null
                }
            } catch (e: Exception) {
                null
            }
            main.post { if (reply != null) onSuccess(reply) else onError(JSONObject()) }
        }.start()
    }
}
