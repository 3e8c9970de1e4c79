/*
 * Requests the reassign fee options for one work id and parses them into a title, a message, a
 * confirm button and a list of reason options. The GET URL is built once, at construction. execute
 * makes the blocking call on the calling thread and rejects any non-200 status with
 * ApiErrorException. It then feeds the body to BookReassignReasonResult, which builds
 * ReassignButton and ReassignReasonBean from nested objects.
 */
package app.delivery

import android.net.Uri
import app.api.ApiRequest
import app.net2.HttpUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONObject
import java.net.HttpURLConnection

class ReassignFeeRequest(workId: String) : ApiRequest() {

    private val url: String

    /**
     * GlobalState.driverMid and carNo are read here, so values changed after construction do not
     * reach the request.
     */
    init {
        url = buildUrl(workId)
    }

    private fun buildUrl(wid: String): String {
        return Uri.parse("https://service.example/api/driver/v1/Reassign/GetReassignFeeV2")
                .buildUpon()
                .appendQueryParameter("Wid", wid)
                .appendQueryParameter("Mid", GlobalState.driverMid)
                .appendQueryParameter("AppId", "YOUR_APP_ID")
                .appendQueryParameter("CarNo", GlobalState.carNo)
                .build()
                .toString()
    }

    @Throws(ApiErrorException::class)
    override fun execute(): BookReassignReasonResult {
        val client = HttpUtils.getClient()
        val request = HttpUtils.buildGetRequest(url)
        val response = client.newCall(request!!).execute()
        // Only exactly 200 passes, so other 2xx codes also throw.
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, "取得資料失敗")
        }
        val string = response.body?.string()
        // A null body is parsed as an empty JSON object instead of failing at this point.
        return BookReassignReasonResult(if (string != null) JSONObject(string) else JSONObject())
    }

    data class BookReassignReasonResult(private val json: JSONObject) {
        val title = json.getString("title") ?: ""
        val message = json.getString("message") ?: ""
        val confirmButton = ReassignButton(json.optJSONObject("confirmButton") ?: JSONObject())
        /**
         * A missing options array gives an empty list, and entries that are not JSON objects are
         * skipped.
         */
        val options = ArrayList<ReassignReasonBean>().also {
            json.optJSONArray("options")?.let {  optionsJson ->
                for (i in 0 until optionsJson.length()) {
                    optionsJson.optJSONObject(i)?.let {
                        optionJson ->
                        it.add(ReassignReasonBean(optionJson))
                    }
                }
            }
        }
    }

    data class ReassignButton(
        val label: String,
        val countdownSeconds: Int
    ) {
        constructor(buttonJson: JSONObject) : this(
            label = buttonJson.optString("text", ""),
            countdownSeconds = buttonJson.optInt("expirationSeconds", 300)
        )
    }

    data class ReassignReasonBean(
        val key: String,
        val message: String,
        val reassignFeeDesc: String,
        val reassignValue: String,
        val isChecked: Boolean
    ) {
        constructor(json: JSONObject) : this(
            key = json.optString("key") ?: "",
            message = json.optString("label") ?: "",
            reassignFeeDesc = json.optString("description") ?: "",
            reassignValue = json.optString("value"),
            isChecked = json.optBoolean("selected")
        )
    }
}
