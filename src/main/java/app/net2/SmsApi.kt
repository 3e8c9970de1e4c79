/*
 * Produces the text of an SMS to send, plus its validity in seconds, for a phone number.
 * requestSms either builds the text locally from the encoded number or PUTs a JSON request to a
 * remote endpoint and reads "msg" and "expire_secs" from the reply. Every path returns a Result,
 * and failures carry a user-facing message instead of throwing.
 */
package app.net2

import M8.D_2
import app.codec.SignUtil
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SmsApi {
    data class SmsMessageResult(val message: String, val expiredSec: Int)

    suspend fun requestSms(remote: Boolean, phone: String): Result<SmsMessageResult> = withContext(Dispatchers.IO) {
        /**
         * The local path makes no network call and always reports 600 seconds of validity.
         */
        if (!remote) return@withContext buildLocalSms(phone)
        return@withContext fetchSmsSeqNo(phone)
    }

    private fun buildLocalSms(phone: String): Result<SmsMessageResult> {
        val encoded = SignUtil.encode(phone)
        val body = "#5*${encoded}***android**YOUR_APP_ID*1*按傳送再回APP"
        val sms = SmsMessageResult(body, 600)
        return Result.Success(sms)
    }

    private suspend fun fetchSmsSeqNo(phone: String): Result<SmsMessageResult> = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://open.dispatch.example/openApi/cgi/get.do/smsOpenRandomSeqNoGet"
            val body = HttpUtils.toJsonBody(buildRequestParams(phone))
            // A null request throws here and ends in the generic failure below.
            val request = HttpUtils.buildJsonPutRequest(url, body)!!
            val response = client.F(request).e()
            return@withContext parseSmsResponse(response)
        } catch (e: IOException) {
            return@withContext Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            return@withContext Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * The phone number passed in is sent under the "uuid" key.
     */
    private fun buildRequestParams(uuid: String): JSONObject {
        return JSONObject()
            .put("uuid", uuid)
            .put("open_target", "")
            .put("appId", "YOUR_APP_ID")
            .put("os_type", "android")
            .put("open_version", "")
            .put("enforce_open", "1")
            .put("pushid", "")
            .put("pkey_file_name", "")
            .put("install_source", "store")
            .put("version", "1.11.52")
    }

    private fun parseSmsResponse(response: D_2): Result<SmsMessageResult> {
        val body = response.b()?.m() ?: return Result.Failure("發生格式錯誤，請稍後再試")
        val obj = JSONObject(body)
        // A missing "msg" throws and becomes the generic failure in fetchSmsSeqNo; a missing
        // expiry reads as 0.
        val message = obj.getString("msg")
        val expiredSec = obj.optInt("expire_secs")
        val sms = SmsMessageResult(message, expiredSec)
        return Result.Success(sms)
    }
}
