/*
 * Looks up inspection records for a pin12/mvpn pair by PUTting a gateway JSON body and turning the
 * reply into an InspectionResult. checkCar runs everything on Dispatchers.IO: buildCarCheckJson
 * makes the body, the call executes synchronously, parseCarCheckResponse checks status and rtid,
 * and formatCarList reduces the record array to one display string. Network and parse errors come
 * back as Result.Failure rather than thrown exceptions.
 */
package app.qrscan

import okhttp3.Response
import app.net2.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class CarCheckService {

    /**
     * Only pin12 and mvpn vary per call; mid and payload are always sent as empty strings.
     */
    private fun buildCarCheckJson(pin12: String, mvpn: String): JSONObject {
        return JSONObject()
            .put("target", "app2_pkd")
            .put("mid", "")
            .put("token", "sp_chkcar_get_chkcar_s")
            .put("uid_ref", "ip")
            .put("version", "1.11.52")
            .put("payload", "")
            .put("pin12", pin12)
            .put("mvpn", mvpn)
    }

    /**
     * Only the first entry is used and later ones are ignored: [["A","B"],["C","D"]] gives "A: B",
     * [["A","B","C"]] gives "A\nB\nC", and an empty array gives the fixed no-record text.
     */
    private fun formatCarList(chkCarList: org.json.JSONArray): String {
        if (chkCarList.length() == 0) {
            return "無驗車紀錄"
        }
        val firstItem = chkCarList.optJSONArray(0)
        if (firstItem != null && firstItem.length() == 2) {
            return "${firstItem.getString(0)}: ${firstItem.getString(1)}"
        } else {
            // A non-array first entry is rendered as its text; any other is rendered as its
            // elements, one per line.
            if (firstItem == null) return chkCarList.get(0).toString()
            val list = mutableListOf<String>()
            for (i in 0 until firstItem.length()) {
                list.add(firstItem.get(i).toString())
            }
            return list.joinToString("\n")
        }
    }

    /**
     * Checks run in order: missing body, then a top-level status other than OK, then an rtid other
     * than "1" on the first pkt_json object. A missing required key throws JSONException, which
     * checkCar turns into the unexpected-error Failure.
     */
    private fun parseCarCheckResponse(response: Response): app.net2.Result<InspectionResult> {
        val json = JSONObject(response.body?.string() ?: return app.net2.Result.Failure("發生格式錯誤，請稍後再試"))

        if (json.optString("status") != "OK") {
            return app.net2.Result.Failure("伺服器格式錯誤(未找到 DESC)")
        }

        val node = json.getJSONArray("pkt_json").getJSONObject(0)
        if (node.getString("rtid") != "1") {
            // The server's own message is preferred, and the generic text is used only when
            // rt_usermsg is absent or blank.
            val usermsg = node.optString("rt_usermsg")
            if (usermsg.isNotEmpty()) return app.net2.Result.Failure(usermsg)
            return app.net2.Result.Failure("伺服器發生問題，請稍後再試")
        }

        // The pin12 and mvpn in the result come from the reply, not from the request arguments.
        val rtPin = node.getString("rt_pin12")
        val rtMvpn = node.getString("rt_mvpn")
        val carId = node.getString("rt_carid")
        val rtCarList = node.getJSONArray("rt_chkcar_list")

        val formattedList = formatCarList(rtCarList)
        return app.net2.Result.Success(InspectionResult(rtPin, rtMvpn, carId, formattedList))
    }

    /**
     * Queries the car inspection service using the given user identity and returns
     * an [app.net2.Result] wrapping an [InspectionResult] on success or an error message on failure.
     */
    suspend fun checkCar(pin12: String, mvpn: String): app.net2.Result<InspectionResult> =
        withContext(Dispatchers.IO) {
            try {
                val jsonParam = buildCarCheckJson(pin12, mvpn)
                val client = HttpUtils.getClient()
                val request = HttpUtils.buildJsonPutRequest(
                    "https://gateway.example/redir/get.do/redir",
                    HttpUtils.toJsonBody(jsonParam)
                )
                // execute() blocks, which is why the call sits inside withContext(Dispatchers.IO).
                // The HTTP status code is not checked, so any body is parsed.
                val response = client.newCall(request).execute()
                val result = parseCarCheckResponse(response)
                result
            } catch (e: IOException) {
                app.net2.Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                app.net2.Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
}
