package app.net2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Every request body carries uuid, osType and appId. Each call returns Result.Success(true) or
 * Result.Failure.
 */
class SmsLogApi {

    private fun buildStateJson(uuid: String, state: Boolean, failReason: String, phone: String): JSONObject =
        JSONObject()
            .put("uuid", uuid)
            .put("osType", "android")
            .put("appId", "YOUR_APP_ID")
            .put("state", state)
            .put("phone", phone)
            .put("failReason", failReason)

    private fun buildInitJson(
        uuid: String,
        targetPhone: String,
        initPhone: ArrayList<String>,
        smsMsg: String,
        pushid: String
    ): JSONObject {
        // initPhone numbers are copied into the JSON array in list order.
        val initArray = JSONArray()
        for (p in initPhone) initArray.put(p)
        return JSONObject()
            .put("uuid", uuid)
            .put("osType", "android")
            .put("appId", "YOUR_APP_ID")
            .put("initPhone", initArray)
            .put("targetPhone", targetPhone)
            .put("smsMsg", smsMsg)
            .put("pushid", pushid)
    }

    private fun buildSendJson(uuid: String, send: Boolean): JSONObject =
        JSONObject()
            .put("uuid", uuid)
            .put("osType", "android")
            .put("appId", "YOUR_APP_ID")
            .put("send", send)

    /**
     * Only status "OK" counts as success. Otherwise the server's msg becomes the failure text. A
     * missing body gives the generic unexpected-error text instead.
     */
    private fun parseSmsResponse(response: Response): Any {
        val j = response.body?.string()?.let { JSONObject(it) }
            ?: return Result.Failure("發生非預期錯誤，請稍後再試")
        val status = j.optString("status")
        val msg = j.optString("msg")
        return if (status == "OK") Result.Success(true) else Result.Failure(msg)
    }

    /**
     * A successful login is sent with state true and an empty failReason.
     */
    suspend fun reportLoginState(uuid: String, phone: String): Any =
        postLoginState(uuid, true, "", phone)

    suspend fun reportLoginFailure(uuid: String, failReason: String, phone: String): Any =
        postLoginState(uuid, false, failReason, phone)

    /**
     * Only IOException is caught here. A non-JSON body or any other exception propagates to the
     * caller. The same holds for postSmsInit and postSmsSend.
     */
    private suspend fun postLoginState(
        uuid: String,
        state: Boolean,
        failReason: String,
        phone: String
    ): Any = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://sms-service.example/api/sms/v1/SmsLog/LoginState"
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildStateJson(uuid, state, failReason, phone))
            )
            parseSmsResponse(client.newCall(request).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
    }

    /**
     * Registers one SMS attempt under uuid: the number to text, the candidate numbers, the message
     * and the push id.
     */
    suspend fun postSmsInit(
        uuid: String,
        targetPhone: String,
        initPhone: ArrayList<String>,
        smsMsg: String,
        pushid: String
    ): Any = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://sms-service.example/api/sms/v1/SmsLog/Init"
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildInitJson(uuid, targetPhone, initPhone, smsMsg, pushid))
            )
            parseSmsResponse(client.newCall(request).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
    }

    /**
     * Reports whether the SMS for this uuid was sent.
     */
    suspend fun postSmsSend(uuid: String, send: Boolean): Any = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val url = "https://sms-service.example/api/sms/v1/SmsLog/SmsSend"
            val request = HttpUtils.buildJsonPutRequest(
                url,
                HttpUtils.toJsonBody(buildSendJson(uuid, send))
            )
            parseSmsResponse(client.newCall(request).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        }
    }
}
