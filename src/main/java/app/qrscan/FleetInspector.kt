/*
 * Asks a remote endpoint whether a given mvpn and phone pair is enabled, on the IO dispatcher, and
 * returns the answer as Result.Success holding true or false. fetchInspectorStatus builds the
 * query URL, runs the call synchronously and hands the response to parseIsEnabled. Every failure
 * along the way becomes false rather than a Failure.
 */
package app.qrscan

import android.net.Uri
import app.net2.HttpUtils
import app.net2.Result
import okhttp3.Response
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class FleetInspector {
    suspend fun fetchInspectorStatus(mvpn: String, phone: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                // Uri.Builder query-encodes both values, so characters such as spaces or '+' in
                // phone reach the server intact.
                val url = buildQueryUrl(mvpn, phone)
                val response = HttpUtils.getClient().newCall(HttpUtils.buildGetRequest(url)!!).execute()
                parseIsEnabled(response)
            } catch (e: IOException) {
                // Network errors and malformed JSON both end up as Success(false), so the caller
                // sees the same value for "disabled" and "unreachable".
                Result.Success(false)
            } catch (e: Exception) {
                Result.Success(false)
            }
        }
    }

    private fun buildQueryUrl(
        mvpn: String,
        phone: String,
    ): String {
        return Uri.parse("https://driver-api.example/api/v1/fleet-inspector")
            .buildUpon()
            .appendQueryParameter("Mvpn", mvpn)
            .appendQueryParameter("Phone", phone)
            .build()
            .toString()
    }

    private fun parseIsEnabled(response: Response): Result<Boolean> {
        val body = response.body?.string()
        if (body != null) {
            val json = JSONObject(body)
            // optBoolean gives false when IsEnabled is missing or not boolean-like; for example
            // {"IsEnabled":"true"} gives true, while {} gives false.
            val isEnabled = json.optBoolean("IsEnabled")
            return Result.Success(isEnabled)
        } else {
            return Result.Success(false)
        }
    }
}
