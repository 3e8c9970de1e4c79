/*
 * Builds one JSON payload from the driver, a work item and the device, sends it as a JSON PUT to a
 * fixed endpoint, and turns the reply into a BookPhoneResult. requestBookPhone runs on the IO
 * dispatcher and reports every outcome as a Result carrying a user-facing message. queryPhoneList
 * blocks the caller and throws ApiErrorException on any failure. Both send the same payload.
 */
package app.phonecall

import android.os.Build
import logging.Logger2
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class BookPhoneRequest(
    workId: String,
    workIdType: BookType
) {
    val url = "https://payapi.example/talkdc/Talkdc.php"
    /**
     * Built once during construction, so GlobalState values are read at that moment and later
     * changes are not sent.
     */
    private val payload = buildPayload(workId, workIdType)

    private fun buildPayload(
        workId: String,
        workIdType: BookType
    ) = JSONObject().run {
        // If a put throws JSONException, the error is logged and the partly filled object is still
        // returned, so the fields after the failing one are left out.
        try {
            put("mid", GlobalState.driverMid)
            put("IdType", "DRV")
            put("Phone", GlobalState.gprsNo)

            put("Wid", workId)
            // Sends "1" for Dph and "2" for Book.
            put("WidType", workIdType.code)

            put("Appid", "YOUR_APP_ID")
            put("Os", "android")
            put("appVer", "1.11.52")
            put("appCOde", 1115213)

            put("AndroidVersion", Build.VERSION.RELEASE)
            put("AndroidSDK", Build.VERSION.SDK_INT)
            put("PhoneBrand", Build.BRAND)
            put("PhoneModel", Build.MODEL)
        } catch (e: JSONException) {
            Logger2.error("Build Book Phone Call Request Json Failed.")
            Logger2.exception(e)
        }
        this
    }

    @Throws(JSONException::class)
    private fun parseResult(response: Response): Result<BookPhoneResult> {
        response.body?.string()?.let { body ->
            val json = JSONObject(body)
            // Only an Api_ret of exactly "1" counts as success. A missing key gives "" from
            // optString and so fails. A body that is not JSON makes JSONObject throw, and
            // requestBookPhone's generic catch handles it.
            if (json.optString("Api_ret") != "1") {
                return Result.Failure("伺服器發生問題，請稍後再試")
            }
            return Result.Success(BookPhoneResult(json))
        }
        // Reached only when the response has no body.
        return Result.Failure("發生格式錯誤，請稍後再試")
    }

    enum class BookType(val code: String) {
        Dph("1"), Book("2")
    }

    suspend fun requestBookPhone(): Result<BookPhoneResult> =
        withContext(Dispatchers.IO) {
            try {
                val request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(payload))
                // execute() blocks until the reply arrives, which is why the call is wrapped in
                // withContext(Dispatchers.IO).
                val response = HttpUtils.getClient().newCall(request!!).execute()
                parseResult(response)
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("請確認是否有網路連線能力")
            }
        }

    fun queryPhoneList(): BookPhoneResult {
        try {
            val request = HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(payload))

            // A null body becomes "{}", which yields empty desc and phone and an empty list. This
            // path does not read Api_ret.
            val response = HttpUtils.getClient().newCall(request!!).execute().body?.string() ?: "{}"

            val result = BookPhoneResult(JSONObject(response))
            return result
        } catch (e: Exception) {
            throw ApiErrorException(message = "訂閱電話失敗")
        }
    }

    data class BookPhoneData(val msg: String, val phone: String) {
        /**
         * getString throws if btnTitle or phone is missing, and that aborts the whole
         * BookPhoneResult being built.
         */
        constructor(input: JSONObject) : this(input.getString("btnTitle"), input.getString("phone"))
    }

    data class BookPhoneResult(val desc: String, val phone: String, val phoneList: ArrayList<BookPhoneData>) {
        /**
         * Missing Hint or Dialno become "", and a missing Dialnolist gives an empty list. Entries
         * that are not objects are skipped, so [{"btnTitle":"A","phone":"1"}, 5] yields one
         * BookPhoneData.
         */
        constructor(input: JSONObject) : this(
            input.optString("Hint"),
            input.optString("Dialno"),
            input.optJSONArray("Dialnolist")?.let { array ->
                val result: ArrayList<BookPhoneData> = ArrayList()
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let {
                        result.add(BookPhoneData(it))
                    }
                }
                result
            } ?: ArrayList()
        )
    }

}
