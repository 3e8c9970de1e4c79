/*
 * Reports a scanned QR code to a verification endpoint as form-encoded JSON, ignoring any failure.
 */
package app.qrscan

import app.net2.HttpUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64
import org.json.JSONObject

class QrVerifier {

    /**
     * URL-style codes are sent unchanged. Other codes are Base64-encoded with slashes turned into
     * underscores, matching QrBindService's qrid encoding.
     */
    private fun buildVerifyPayload(userData: UserData): JSONObject {
        return JSONObject().apply {
            put("cmd", "qrcode_verify")
                .put("evtid", "178im_qrchk_verify")
                .put("mobileid", userData.mid)

            if (QrUrlValidator.matchesQrUrl(userData.qrcode)) {
                put("qrcode", userData.qrcode)
            } else {
                put("qrcode", Base64.encode(userData.qrcode).replace("/", "_"))
            }
        }
    }

    /**
     * Yields the executed Response, or Unit when an exception was swallowed, so callers get no
     * error signal and the response body is never read here.
     */
    suspend fun verify(userData: UserData): Any = withContext(Dispatchers.IO) {
        try {
            val client = HttpUtils.getClient()
            val request = HttpUtils.buildFormRequest(
                "https://qr-api.example/postap/cgi/get.do/appcmd",
                HttpUtils.toFormBody("json=${buildVerifyPayload(userData)}"),
            )

            client.newCall(request!!).execute()
        } catch (e: IOException) {
            // 忽略網路異常
        } catch (e: Exception) {
            // 忽略未知異常
        }
    }
}
