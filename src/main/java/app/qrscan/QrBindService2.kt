/*
 * Binds or updates a scanned QR code for an mvpn through one of three HTTP paths, all run on the
 * IO dispatcher by executeAction. When the code passes QrUrlValidator, a single PUT goes to the
 * Bind endpoint if userData.pin12 is empty, and to the Update endpoint otherwise. Any other code
 * takes two calls in order: postRedirect sends the Base64-encoded code and parses a
 * BindResultUserData from the reply, then postUpdateInfo posts that data back. Each post method
 * turns an IOException or any other exception into a Failure with a user-facing message.
 */
package app.qrscan

import app.net2.HttpUtils
import app.net2.Result
import okhttp3.Response
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class QrBindService2 {
    /**
     * Holds values read from the first pkt_json entry of the redirect reply, with mvpn copied from
     * the caller; postUpdateInfo sends them on.
     */
    data class BindResultUserData(
        val pin12: String,
        val mid: String,
        val mvpn: String,
        val qrcode: String,
        val carNo: String,
        val grpId: String,
    )

    suspend fun executeAction(
        mvpn: String,
        userData: UserData,
    ): Result<Any> {
        return withContext(Dispatchers.IO) {
            // Fallback message, used only in the redirect branch when a failed step carries no
            // error text.
            val desc = "發生非預期錯誤，請稍後再試"
            // The empty-pin12 test must stay in the first branch, because the second condition is
            // a superset of it; swapping the two would send every matching code to Update.
            if (QrUrlValidator.matchesQrUrl(userData.qrcode) && userData.pin12.isEmpty()) {
                // 主流程(1/3): 初綁
                postBind(mvpn, userData.qrcode)
            } else if (QrUrlValidator.matchesQrUrl(userData.qrcode)) {
                // 主流程(1/3): 更新
                postUpdate(mvpn, userData.qrcode)
            } else {
                // QR 內容不符合網址格式

                // 呼叫(2/3): Redirect Post 取得資料包
                val redirectResult = postRedirect(mvpn, userData.qrcode)
                // Stops before the second call. For example, a reply with rtid "3" and some
                // rt_usermsg text returns that text here, and postUpdateInfo never runs.
                if (redirectResult.isFailure) {
                    return@withContext Result.Failure(redirectResult.errorOrNull() as String? ?: desc)
                }

                // 呼叫(3/3): 傳入 redirectResult 的個資進行綁定
                val updateResult = postUpdateInfo(redirectResult.getOrNull() as BindResultUserData?)
                if (updateResult.isFailure) {
                    return@withContext Result.Failure(updateResult.errorOrNull() as String? ?: desc)
                }
                // Both steps passed. Unlike Bind and Update, this path never reports
                // Success(false).
                Result.Success(true)
            }
        }
    }

    /**
     * Builds a JSON PUT from buildBindBody and executes it synchronously on the calling thread, so
     * it relies on executeAction having moved to Dispatchers.IO.
     */
    private fun postBind(
        mvpn: String,
        qrcode: String,
    ): Result<Any> {
        val url = "https://frontend-service.example/api/driver/v1/DrvQrBind/Bind"
        try {
            val body = buildBindBody(mvpn, qrcode)
            val response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))!!).execute()
            return parseBindResponse(response)
        } catch (e: IOException) {
            // Connection and timeout errors arrive as IOException and get the connectivity
            // message; JSON errors such as a missing status fall to the next catch.
            return Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            return Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * Same request shape as postBind, differing only in the endpoint; buildUpdateBody produces the
     * same two fields as buildBindBody.
     */
    private fun postUpdate(
        mvpn: String,
        qrcode: String,
    ): Result<Any> {
        val url = "https://frontend-service.example/api/driver/v1/DrvQrBind/Update"
        try {
            val body = buildUpdateBody(mvpn, qrcode)
            val response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))!!).execute()
            return parseUpdateResponse(response)
        } catch (e: IOException) {
            return Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            return Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun buildBindBody(
        mvpn: String,
        qrcode: String,
    ): JSONObject {
        return JSONObject()
            .put("qrcode", qrcode)
            .put("mvpn", mvpn)
    }

    /**
     * First step of the non-URL path. On success it returns the fields the server holds for this
     * code; when the server rejects the code, it fails with the server's own message.
     */
    private fun postRedirect(
        mvpn: String,
        qrcode: String?,
    ): Result<BindResultUserData> {
        val url = "https://redirect-service.example/redir/get.do/redir"
        try {
            val body = buildRedirectBody(mvpn, qrcode)
            val response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))!!).execute()
            return parseRedirectResponse(response, mvpn)
        } catch (e: IOException) {
            return Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            return Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * A null argument fails without sending any request. Otherwise this calls the same endpoint as
     * postRedirect, and only the body differs.
     */
    private fun postUpdateInfo(userData: BindResultUserData?): Result<Any> {
        if (userData == null) {
            return Result.Failure("發生非預期錯誤，請稍後再試")
        } else {
            val url = "https://redirect-service.example/redir/get.do/redir"
            try {
                val body = buildUpdateInfoBody(userData)
                val response = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(url, HttpUtils.toJsonBody(body))!!).execute()
                return parseUpdateInfoResponse(response)
            } catch (e: IOException) {
                return Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                return Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }

    /**
     * Every field is fixed except mvpn and the encoded qrcode.
     */
    private fun buildRedirectBody(
        mvpn: String,
        qrcode: String?,
    ): JSONObject {
        return JSONObject()
            .put("mvpn", mvpn)
            .put("target", "pay_sgw")
            .put("mid", "")
            .put("uid_ref", "ip")
            .put("token", "sp_mem_upd_qrid_s")
            .put("version", "1.11.52")
            // Base64 編碼後把 "/" 換成 "_"
            .put("qrcode", Base64.encode(qrcode).replace("/".toRegex(), "_"))
            .put("enforce", "1")
            .put("payload", "")
            .put("uid", "")
    }

    /**
     * Maps the redirect reply onto request fields: mid is sent as mobileid, and qrid carries the
     * server's rt_qrid, not the scanned text.
     */
    private fun buildUpdateInfoBody(userData: BindResultUserData): JSONObject {
        return JSONObject()
            .put("mid", "")
            .put("token", "sp_mid_upd_drv_info_s")
            .put("target", "pay_sgw")
            .put("colsetid", "qrlink_upd")
            .put("payload", "")
            .put("mobileid", userData.mid)
            .put("carno", userData.carNo)
            .put("grpid", userData.grpId)
            .put("mvpn", userData.mvpn)
            .put("pin12", userData.pin12)
            .put("qrid", userData.qrcode)
            .put("version", "1.11.52")
    }

    private fun buildUpdateBody(
        mvpn: String,
        qrcode: String,
    ): JSONObject {
        return JSONObject()
            .put("qrcode", qrcode)
            .put("mvpn", mvpn)
    }

    /**
     * A non-OK status gives Success(false) rather than Failure, so callers must check the value. A
     * body without status throws JSONException, which postBind reports with the unexpected-error
     * message.
     */
    private fun parseBindResponse(resp: Response): Result<Any> {
        val body = resp.body?.string()
        if (body != null) {
            val json = JSONObject(body)
            val status = json.getString("status")
            if (status == "OK") {
                return Result.Success(true)
            } else {
                return Result.Success(false)
            }
        } else {
            return Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    /**
     * Same rules as parseBindResponse: status "OK" gives Success(true), and any other status gives
     * Success(false).
     */
    private fun parseUpdateResponse(resp: Response): Result<Any> {
        val body = resp.body?.string()
        if (body != null) {
            val json = JSONObject(body)
            val status = json.getString("status")
            if (status == "OK") {
                return Result.Success(true)
            } else {
                return Result.Success(false)
            }
        } else {
            return Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    // 解析呼叫(2/3) 的回應
    private fun parseRedirectResponse(
        resp: Response,
        mvpn: String,
    ): Result<BindResultUserData> {
        val body = resp.body?.string()
        if (body != null) {
            val json = JSONObject(body)
            val status = json.getString("status")
            if (status != "OK") {
                return Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
            } else {
                // getJSONArray and getJSONObject(0) throw when pkt_json is absent or empty, and
                // postRedirect turns that into the unexpected-error Failure.
                val pktJson = json.getJSONArray("pkt_json")
                val firstPacket = pktJson.getJSONObject(0)
                val rtid = firstPacket.getString("rtid")

                // Case.1 回應失敗訊息
                if (rtid != "1") {
                    // optString returns an empty string for a missing rt_usermsg, which selects
                    // the generic message below.
                    val userMessage = firstPacket.optString("rt_usermsg")
                    return if (userMessage.isNotEmpty()) {
                        Result.Failure(userMessage)
                    } else {
                        Result.Failure("伺服器發生問題，請稍後再試")
                    }
                }

                // Case.2 回應成功資料
                val pin12 = firstPacket.getString("rt_pin12")
                val qrid = firstPacket.getString("rt_qrid")
                val mid = firstPacket.getString("rt_mid")
                val carNo = firstPacket.getString("rt_carno")
                val grpId = firstPacket.getString("rt_grpid")
                // mvpn is the caller's value, not read from the reply. The arguments follow the
                // data class order: pin12, mid, mvpn, qrcode, carNo, grpId.
                return Result.Success(
                    BindResultUserData(
                        pin12,
                        mid,
                        mvpn,
                        qrid,
                        carNo,
                        grpId,
                    ),
                )
            }
        } else {
            return Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    private fun parseUpdateInfoResponse(
        resp: Response,
    ): Result<Any> {
        val body = resp.body?.string()
        if (body != null) {
            val json = JSONObject(body)
            val status = json.getString("status")
            if (status != "OK") {
                return Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
            } else {
                val pktJson = json.getJSONArray("pkt_json")
                val firstPacket = pktJson.getJSONObject(0)
                val rtid = firstPacket.getString("rtid")
                // Only rtid "1" in the first packet counts as success. rt_usermsg is not read
                // here, so every other rtid gives the same fixed message.
                if (rtid != "1") {
                    return Result.Failure("伺服器發生問題，請稍後再試(未找到 RT_MSG)")
                }
                return Result.Success(true)
            }
        } else {
            return Result.Failure("發生格式錯誤，請稍後再試")
        }
    }
}
