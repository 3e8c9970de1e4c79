package app.net2

import android.net.Uri
import com.zalsalix.onedrv.onedrive.Exception.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SmsPhoneApi {

    private fun buildListUrl(): String =
        Uri.parse("https://sms-service.example/api/sms/v1/RegisterSmsSetting")
            .buildUpon()
            .appendQueryParameter("appId", "YOUR_APP_ID")
            .appendQueryParameter("VersionName", "1.11.52")
            .appendQueryParameter("VersionCode", "1115213")
            .toString()

    /**
     * Throws if the body is absent or has no "phone" array. fetchPhoneList rethrows any such error
     * as a network error.
     */
    private fun parsePhoneList(response: Response): ArrayList<String> {
        val json = response.body?.string()?.let { JSONObject(it) }
            ?: throw ApiException.ParseJsonResponseError(false)
        val phoneArray = json.getJSONArray("phone")
        val list = ArrayList<String>()
        for (i in 0 until phoneArray.length()) {
            list.add(phoneArray.getString(i))
        }
        return list
    }

    /**
     * newSmsMsg defaults to false when absent. "phone" is required, and a missing array throws,
     * which fetchPhoneListAsync turns into a failure.
     */
    private fun parseSmsList(response: Response): Any {
        val json = response.body?.string()?.let { JSONObject(it) }
            ?: throw ApiException.ParseJsonResponseError(false)
        val isNewMessage = json.optBoolean("newSmsMsg", false)
        val jsonArray = json.getJSONArray("phone")
        val list = ArrayList<String>()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonArray.getString(i))
        }
        return Result.Success(SmsListResult(list, isNewMessage))
    }

    /**
     * Blocks on the network, so callers run it off the main thread, as PhoneRotation does on
     * Dispatchers.IO. Every exception, parse errors included, is rethrown as
     * ApiException.NetworkError(false).
     */
    fun fetchPhoneList(): ArrayList<String> {
        try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildGetRequest(buildListUrl())
            return parsePhoneList(client.newCall(request).execute())
        } catch (e: Exception) {
            throw ApiException.NetworkError(false)
        }
    }

    suspend fun fetchPhoneListAsync(): Any = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildGetRequest(buildListUrl())
            parseSmsList(client.newCall(request).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    data class SmsListResult(val list: ArrayList<String>, val isNewMessage: Boolean)
}
