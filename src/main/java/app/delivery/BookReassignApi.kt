/*
 * Sends a book-reassign request for one work id and turns the server's JSON reply into a Result.
 * reassignBook builds the body from its arguments plus driver and fleet fields read from
 * GlobalState. It PUTs that body as JSON with a blocking OkHttp call on the IO dispatcher, then
 * hands the response to parseReassignReply. Network errors, parse errors and error statuses all
 * come back as Result.Failure with a user-facing message rather than as an exception.
 */
package app.delivery

import okhttp3.Response
import app.net2.HttpUtils
import app.net2.Result
import app.state.GlobalState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class BookReassignApi {
    private fun reassignBody(
        wid: String,
        reason: String,
        option: ReassignFeeRequest.ReassignReasonBean,
        dispatchMid: String
    ): JSONObject {
        // Driver identity fields are read from GlobalState at call time, reassignFee is always
        // sent as 0, and the chosen option supplies both selectType and selectValue.
        return JSONObject()
            .put("wid", wid)
            .put("mid", GlobalState.driverMid)
            .put("pin12", GlobalState.nickname)
            .put("drGrpid", GlobalState.fleetId)
            .put("mvpn", GlobalState.driverMvpn)
            .put("carId", GlobalState.carId)
            .put("os", "android")
            .put("appVer", "1.11.52")
            .put("appCode", 1115213)
            .put("appId", "178driver")
            .put("virtualAppId", GlobalState.virtualAppId)
            .put("selectType", option.key)
            .put("selectValue", option.reassignValue)
            .put("reason", reason)
            .put("reassignFee", 0)
            .put("dispatchMid", dispatchMid)
    }

    private fun parseReassignReply(response: Response): Result<String> {
        val str = response.body?.string()
        return if (str != null) {
            val jo = JSONObject(str)
            val status = jo.optString("status") ?: "ERR"

            // Only an exact "OK" gives Success, carrying the wid echoed in the reply; "Err" passes
            // on the server's message, and any other status, including an absent one, gets the
            // generic failure text.
            if (status == "OK") {
                Result.Success(jo.getString("wid"))
            } else if (status == "Err") {
                Result.Failure(jo.getString("message"))
            } else {
                Result.Failure("改派失敗")
            }
        } else {
            Result.Failure("發生格式錯誤，請稍後再試")
        }
    }

    suspend fun reassignBook(
        wid: String,
        reason: String,
        option: ReassignFeeRequest.ReassignReasonBean,
        dispatchMid: String
    ): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                val json = reassignBody(wid, reason, option, dispatchMid)
                val jsonBody = HttpUtils.toJsonBody(json)
                val request = HttpUtils.buildJsonPutRequest(
                    "https://api.dispatch.example/api/driver/v1/Reassign/BookReassign",
                    jsonBody
                )!!
                // execute() blocks, which is why the whole call sits under Dispatchers.IO;
                // malformed JSON, a missing wid or message key, or a null request hitting the !!
                // all end in the generic Exception branch.
                val result = HttpUtils.getClient().newCall(request).execute()
                parseReassignReply(result)
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: Exception) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }
    }
}
