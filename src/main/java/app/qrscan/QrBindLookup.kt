/*
 * Resolves a scanned QR code into UserData through one of two server paths. lookupBind uses
 * QrUrlValidator to choose. Codes containing a recognised QR URL go to requestBindQr, which GETs
 * the lookup API with the code as a query parameter. All others go to requestBindEncoded, which
 * Base64-encodes the code and PUTs it inside a gateway JSON body. Each path has its own parser
 * because the two replies differ in shape, yet both report an unbound code as Success with empty
 * identity fields rather than as Failure.
 */
package app.qrscan

import okhttp3.Response
import android.net.Uri
import app.net2.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64
import org.json.JSONObject
import java.io.IOException

class QrBindLookup {

    /**
     * appendQueryParameter percent-encodes the value, so a full URL containing '/' or '?' survives
     * as one parameter.
     */
    private fun buildLookupUrl(qrcode: String): String {
        return Uri.parse("https://lookup.example/api/driver/v1/DrvQrBind/Lookup")
            .buildUpon()
            .appendQueryParameter("qrcode", qrcode)
            .build().toString()
    }

    /**
     * Uses the same target and token as the QR pin lookup, but sends the value under qrcode
     * instead of qrid.
     */
    private fun buildLookupJson(qrcode: String): JSONObject {
        return JSONObject()
            .put("target", "pay_sgw")
            .put("mid", "")
            .put("token", "sp_mem_app_get_qrid2pin12_s_mirror")
            .put("version", "1.11.52")
            .put("payload", "")
            .put("qrcode", qrcode)
    }

    /**
     * Connection failures map to the connectivity message; JSON errors such as a missing key fall
     * into the generic branch.
     */
    private fun requestBindQr(qrcode: String): app.net2.Result<UserData> {
        return try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildGetRequest(buildLookupUrl(qrcode))
            val response = client.newCall(request).execute()
            parseBindQrResponse(response, qrcode)
        } catch (e: IOException) {
            app.net2.Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            app.net2.Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun requestBindEncoded(qrcode: String): app.net2.Result<UserData> {
        return try {
            // Base64-encode the qrcode, then swap '/' for '_'
            val encoded = Base64.encode(qrcode)
                .replace("/", "_")
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildJsonPutRequest(
                "https://gateway.example/redir/get.do/redir",
                HttpUtils.toJsonBody(buildLookupJson(encoded))
            )
            val response = client.newCall(request).execute()
            // The parser gets the raw qrcode, not the encoded one, so the returned UserData
            // carries the code exactly as scanned.
            parseBindEncodedResponse(response, qrcode)
        } catch (e: IOException) {
            app.net2.Result.Failure("請確認是否有網路連線能力")
        } catch (e: Exception) {
            app.net2.Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    private fun parseBindQrResponse(response: Response, qrcode: String): app.net2.Result<UserData> {
        val json = JSONObject(response.body?.string() ?: return app.net2.Result.Failure("發生格式錯誤，請稍後再試"))
        // unbind state: status=Err, state=unbind — returns empty user data with the code
        if (json.getString("status") == "Err" && json.getString("state") == "unbind") {
            return app.net2.Result.Success(UserData("", "", "", qrcode, ""))
        }
        if (json.getString("status") != "OK") {
            return app.net2.Result.Failure("伺服器發生問題，請稍後再試")
        }
        // carId is read only on this path; the encoded path builds UserData without it.
        val data = json.getJSONObject("data")
        val pin12 = data.getString("p12")
        val mvpn = data.getString("mvpn")
        val mid = data.getString("mid")
        val carId = data.getString("carId")
        return app.net2.Result.Success(UserData(pin12, mid, mvpn, qrcode, carId))
    }

    private fun parseBindEncodedResponse(response: Response, qrcode: String): app.net2.Result<UserData> {
        val json = JSONObject(response.body?.string() ?: return app.net2.Result.Failure("發生格式錯誤，請稍後再試"))
        if (json.optString("status") != "OK") {
            return app.net2.Result.Failure("伺服器發生問題，請稍後再試(未找到 DESC)")
        }
        // Only the first pkt_json object is read.
        val node = json.getJSONArray("pkt_json").getJSONObject(0)
        // rtid=0: no bind data
        if (node.getString("rtid") == "0") {
            return app.net2.Result.Success(UserData("", "", "", qrcode))
        }
        // Any rtid other than "0" or "1" falls through to the format-error Failure.
        if (node.getString("rtid") == "1") {
            val pin12 = node.getString("rt_pin12")
            val mvpn = node.getString("rt_mvpn")
            val mid = node.getString("rt_mid")
            return app.net2.Result.Success(UserData(pin12, mid, mvpn, qrcode))
        }
        return app.net2.Result.Failure("發生格式錯誤，請稍後再試")
    }

    /**
     * Resolves a QR bind code into a [UserData] object.
     *
     * Delegates to [requestBindQr] or [requestBindEncoded] depending on whether
     * the code matches a known QR URL, and wraps the blocking call in
     * Dispatchers.IO.
     */
    suspend fun lookupBind(qrcode: String): app.net2.Result<UserData> =
        withContext(Dispatchers.IO) {
            // containsMatchIn accepts a recognised URL anywhere in the string, so surrounding text
            // still selects the GET path.
            if (QrUrlValidator.matchesQrUrl(qrcode)) {
                requestBindQr(qrcode)
            } else {
                requestBindEncoded(qrcode)
            }
        }
}
