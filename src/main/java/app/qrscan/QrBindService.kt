/*
 * Removes a driver's QR binding on a remote service and reports the outcome as a Result carrying a
 * user-facing message. process switches to the IO dispatcher and picks a path by the code's form:
 * a code matching QrUrlValidator gets one PUT to the unbind endpoint, while any other code gets
 * two PUTs in order, deleting the QR id first and then the link. Each request method builds a JSON
 * body, executes the call synchronously and passes the response to its matching parser.
 * IOException and any other exception become fixed failure messages, and the service keeps no
 * state between calls.
 */
package app.qrscan

import app.net2.HttpUtils
import app.net2.Result
import okhttp3.Response
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64
import org.json.JSONObject

class QrBindService {

    private fun buildUnbindBody(userData: UserData): JSONObject {
        return JSONObject()
            .put("qrcode", userData.qrcode)
            .put("mvpn", userData.mvpn)
    }

    /**
     * The qrid is the Base64 form of the raw QR text with every slash replaced by an underscore,
     * the same encoding QrVerifier uses for non-URL codes.
     */
    private fun buildDeleteQridBody(userData: UserData): JSONObject {
        return JSONObject()
            .put("token", "sp_mem_del_qrid_s")
            .put("target", "pay_sgw")
            .put("mid", "")
            .put("mvpn", userData.mvpn)
            .put("qrid", Base64.encode(userData.qrcode).replace("/", "_"))
            .put("payload", "")
            .put("version", "1.11.52")
    }

    /**
     * Sends the same encoded qrid as the delete-id body, plus pin12, while the remaining identity
     * fields go out as empty strings.
     */
    private fun buildDeleteLinkBody(userData: UserData): JSONObject {
        return JSONObject()
            .put("target", "pay_sgw")
            .put("colsetid", "qrlink_del")
            .put("token", "sp_mid_upd_drv_info_s")
            .put("mvpn", userData.mvpn)
            .put("pin12", userData.pin12)
            .put("qrid", Base64.encode(userData.qrcode).replace("/", "_"))
            .put("mid", "")
            .put("grpid", "")
            .put("carno", "")
            .put("payload", "")
            .put("mobileid", "")
            .put("version", "1.11.52")
    }

    /**
     * Only a status of exactly "OK" succeeds, with msg as the payload, and a missing msg yields an
     * empty string. A body that is not JSON throws JSONException, which unbind turns into its
     * generic failure.
     */
    private fun parseUnbindResponse(response: Response): Result<String> {
        val bodyText = response.body?.string()
            ?: return Result.Failure("發生格式錯誤，請稍後再試")

        val json = JSONObject(bodyText)
        val msg = json.optString("msg")

        return if (json.optString("status") == "OK") {
            Result.Success(msg)
        } else {
            Result.Failure("發生錯誤: ${json.optString("msg")}")
        }
    }

    /**
     * Unlike the unbind parser, this uses getString and getJSONArray, so a missing status, a
     * missing pkt_json, an empty array or a missing rtid throws and becomes the caller's
     * unexpected-error failure. Success needs status "OK" and the first packet's rtid equal to
     * "1"; for example, rtid "0" fails.
     */
    private fun parseDeleteQridResponse(response: Response): Result<String> {
        val bodyText = response.body?.string()
            ?: return Result.Failure("發生格式錯誤，請稍後再試")

        val json = JSONObject(bodyText)
        if (json.getString("status") != "OK") {
            return Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
        }

        val rt = json.getJSONArray("pkt_json").getJSONObject(0)
        if (rt.getString("rtid") != "1") {
            return Result.Failure("伺服器發生問題，請稍後再試(未找到 RT_MSG)")
        }

        return Result.Success(rt.getString("rt_usermsg"))
    }

    /**
     * Applies the same status, pkt_json and rtid checks as the delete-id parser, but to the
     * link-deletion response.
     */
    private fun parseDeleteLinkResponse(response: Response): Result<String> {
        val bodyText = response.body?.string()
            ?: return Result.Failure("發生格式錯誤，請稍後再試")

        val json = JSONObject(bodyText)
        if (json.getString("status") != "OK") {
            return Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
        }

        val rt = json.getJSONArray("pkt_json").getJSONObject(0)
        if (rt.getString("rtid") != "1") {
            return Result.Failure("伺服器發生問題，請稍後再試(未找到 RT_MSG)")
        }

        return Result.Success(rt.getString("rt_usermsg"))
    }

    /**
     * Runs the call synchronously on the calling thread, so it is reached through process on the
     * IO dispatcher. If the request is null, request!! throws a NullPointerException, which lands
     * in the generic failure branch.
     */
    private fun unbind(userData: UserData): Result<String> {
        return try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://driver-api.example/api/driver/v1/DrvQrBind/Unbind",
                HttpUtils.toJsonBody(buildUnbindBody(userData)),
            )

            parseUnbindResponse(client.newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun deleteQrId(userData: UserData): Result<String> {
        return try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://redir-api.example/redir/get.do/redir",
                HttpUtils.toJsonBody(buildDeleteQridBody(userData)),
            )

            parseDeleteQridResponse(client.newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun deleteQrLink(userData: UserData): Result<String> {
        return try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://redir-api.example/redir/get.do/redir",
                HttpUtils.toJsonBody(buildDeleteLinkBody(userData)),
            )

            parseDeleteLinkResponse(client.newCall(request!!).execute())
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * Link deletion runs only after the id deletion succeeded. A failed id deletion returns its
     * own failure and skips the second request.
     */
    private fun deleteQrBinding(userData: UserData): Result<String> {
        val deleteQridResult = deleteQrId(userData)
        if (deleteQridResult.isFailure) {
            return deleteQridResult
        }

        val deleteLinkResult = deleteQrLink(userData)
        // Both branches return the link result
        if (deleteLinkResult.isFailure) {
            return deleteLinkResult
        }
        return deleteLinkResult
    }

    suspend fun process(userData: UserData): Result<String> = withContext(Dispatchers.IO) {
        if (QrUrlValidator.matchesQrUrl(userData.qrcode)) {
            unbind(userData)
        } else {
            deleteQrBinding(userData)
        }
    }
}
