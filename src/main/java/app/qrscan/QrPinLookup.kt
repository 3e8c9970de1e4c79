/*
 * Exchanges a QR id for UserData by PUTting a gateway JSON body and reading the first pkt_json
 * object from the reply. queryPinAsync moves the blocking requestPin onto Dispatchers.IO.
 * requestPin builds the body, executes the call and hands the response to parseQrPinResponse,
 * turning thrown exceptions into Result.Failure.
 */
package app.qrscan

import okhttp3.Response
import app.net2.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class QrPinLookup {

    /**
     * Shares its token with the encoded bind lookup but sends the id under qrid, with encode set
     * to "2".
     */
    private fun buildQrPinJson(qrid: String): JSONObject {
        return JSONObject()
            .put("target", "pay_sgw")
            .put("mid", "")
            .put("token", "sp_mem_app_get_qrid2pin12_s_mirror")
            .put("version", "1.11.52")
            .put("payload", "")
            .put("qrid", qrid)
            .put("encode", "2")
    }

    private fun requestPin(qrid: String): app.net2.Result<UserData> {
        return try {
            val jsonParam = buildQrPinJson(qrid)
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://gateway.example/redir/get.do/redir",
                HttpUtils.toJsonBody(jsonParam)
            )
            val response = client.newCall(request).execute()
            parseQrPinResponse(response)
        } catch (e: IOException) {
            app.net2.Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            app.net2.Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * Any rtid other than "1", including "0", is a Failure here, whereas the encoded bind parser
     * treats "0" as an unbound code.
     */
    private fun parseQrPinResponse(response: Response): app.net2.Result<UserData> {
        val json = JSONObject(response.body?.string() ?: return app.net2.Result.Failure("發生格式錯誤，請稍後再試"))

        if (json.optString("status") != "OK") {
            return app.net2.Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
        }

        val node = json.getJSONArray("pkt_json").getJSONObject(0)
        if (node.getString("rtid") != "1") {
            return app.net2.Result.Failure("伺服器發生問題，請稍後再試(未找到 RT_MSG)")
        }

        val pin12 = node.getString("rt_pin12")
        val mvpn = node.getString("rt_mvpn")
        val mid = node.getString("rt_mid")
        // The reply carries no QR code, so that field is left empty.
        return app.net2.Result.Success(UserData(pin12, mid, mvpn, ""))
    }

    /**
     * Queries the server using a QR code ID to obtain the corresponding [UserData].
     * This is a thin wrapper around [requestPin] that dispatches the network call
     * on the shared Dispatchers.IO.
     */
    suspend fun queryPinAsync(qrid: String): app.net2.Result<UserData> =
        withContext(Dispatchers.IO) {
            return@withContext requestPin(qrid)
        }
}
