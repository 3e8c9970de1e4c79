/*
 * Fetches the reassign fee details for one work id with a synchronous GET and parses the JSON
 * reply into ReassignFeeResult. The result's selectList holds the reason choices as
 * ReassignReasonBean items. The URL carries the work id as the Wid query parameter and is built
 * once at construction. A status other than 200 closes the response and throws ApiErrorException.
 */
package app.dialog3

import android.net.Uri
import app.api.ApiRequest
import app.net2.HttpUtils
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONObject

class ReassignFeeRequest(workId: String) : ApiRequest() {
    private val url = buildFeeUrl(workId)

    override fun execute(): ReassignFeeResult {
        val response = HttpUtils.getClient().newCall(
            HttpUtils.buildGetRequest(url)!!
        ).execute()
        if (response.code != 200) {
            response.close()
            throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, "取得資訊錯誤")
        }
        val json = response.body?.string()?.let { JSONObject(it) } ?: JSONObject()
        return ReassignFeeResult(json)
    }

    /**
     * appendQueryParameter percent-encodes the id, so characters such as spaces or & stay inside
     * the Wid value.
     */
    private fun buildFeeUrl(workId: String): String {
        return Uri.parse("https://feservice.driver-portal.example/api/driver/v1/RealTimeReassign/GetReassignFee")
            .buildUpon()
            .appendQueryParameter("Wid", workId)
            .build()
            .toString()
    }

    data class ReassignFeeResult(
        private val json: JSONObject
    ) {
        val title: String = json.getString("title") ?: ""
        val message: String = json.getString("message") ?: ""
        val notice: String = json.getString("notice") ?: ""
        val cancelFee: Int = json.getInt("cancelFee")
        /**
         * optInt gives 0 when clickIntervalSeconds is missing or not a number, unlike cancelFee,
         * which is read with getInt and has no default.
         */
        val clickIntervalSeconds: Int = json.optInt("clickIntervalSeconds")
        val cancelFeeStr: String = json.optString("cancelFeeStr") ?: ""
        val buttonStr: String = json.getString("buttonStr") ?: ""
        val selectList = ArrayList<ReassignReasonBean>()

        /**
         * A missing selectList leaves the list empty, and array entries that are not JSON objects
         * are skipped.
         */
        init {
            val selectArray = json.optJSONArray("selectList")
            if (selectArray != null) {
                for (i in 0..<selectArray.length()) {
                    val item = selectArray.optJSONObject(i)
                    if (item != null)
                        selectList.add(ReassignReasonBean(item))
                }
            }
        }
    }

    enum class ReassignReasonMode {
        REASON_OPTIONAL_FILL,
        REASON_NO_FILL,
        REASON_MUST_FILL
    }

    data class ReassignReasonBean(
        private val json: JSONObject
    ) {
        /**
         * isNull is true both for a missing key and for JSON null, so either gives an empty string
         * rather than whatever optString would return.
         */
        val text: String = if (json.isNull("text")) "" else json.optString("text")
        val reasonMode: Int = json.optInt("reasonMode", 0)
        /**
         * 1 maps to REASON_NO_FILL and 2 to REASON_MUST_FILL. Any other value, including the
         * default 0 for a missing key, falls to REASON_OPTIONAL_FILL, so reasonMode 5 gives
         * REASON_OPTIONAL_FILL.
         */
        val reasonType: ReassignReasonMode = when (reasonMode) {
            1 -> ReassignReasonMode.REASON_NO_FILL
            2 -> ReassignReasonMode.REASON_MUST_FILL
            else -> ReassignReasonMode.REASON_OPTIONAL_FILL
        }
        val notice: String = if (json.isNull("notice")) "" else json.optString("notice")
        val placeholder: String = if (json.isNull("placeholder")) "" else json.optString("placeholder")
        val type: String = if (json.isNull("type")) "" else json.optString("type")
        val value: String = if (json.isNull("value")) "" else json.optString("value")
    }
}
