/*
 * Fetches the current driver's bank-account state from the server and turns the reply into a
 * Result of BankAccountInfoBean. fetchState builds the request from GlobalState values, runs the
 * call on the IO dispatcher and passes the reply to getResult, which reads the "state" field.
 * Network, parsing and other exceptions are caught and returned as Failure with a user-facing
 * message.
 */
package bankaccount

import okhttp3.Response
import app.state.GlobalState
import app.net2.HttpUtils
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class BankAccountRepository {

    private val bankStateURI = "https://api.example/oneWeb/cgi/get.do/bankAccountStateGet"

    private fun getRequestParams(): JSONObject {
        return JSONObject().apply {
            // Each value is read from GlobalState when the request is built, so it reflects the
            // session at call time.
            put("mid", GlobalState.driverMid)
            put("pin10", GlobalState.shiftId)
            put("appId", "YOUR_APP_ID")
            put("open_target", "")
            put("drv_role", GlobalState.driverRole)
            put("virtualOpenTarget", GlobalState.virtualOpenTarget)
            put("virtualAppId", GlobalState.virtualAppId)
            put("fleetid", GlobalState.fleetId)
        }
    }

    private fun getResult(response: Response?): Result<BankAccountInfoBean> {
        // A null response or body gives a Failure; string() consumes the body, so it can be read
        // only once.
        val body = response?.body?.string() ?: return Result.Failure("發生非預期錯誤，請稍後再試")
        val jsonBody = JSONObject(body)
        // A reply without "state" counts as "dbErr". Example: {"state":"ERR"} gives a Success with
        // the default bean, while {"state":"OK",...} builds the bean from the JSON fields.
        val state = jsonBody.optString("state", "dbErr")
        return when (state) {
            "dbErr" -> Result.Failure("伺服器發生問題，請稍後再試")
            "ERR" -> Result.Success(BankAccountInfoBean())
            else -> Result.Success(BankAccountInfoBean(state, jsonBody))
        }
    }

    /**
     * The call to execute() blocks, so it runs inside withContext(Dispatchers.IO).
     */
    suspend fun fetchState(): Result<BankAccountInfoBean> = withContext(Dispatchers.IO) {
        try {
            // If the builder returns null, !! throws and the generic Exception branch turns it
            // into a Failure.
            val request = HttpUtils.buildJsonPutRequest(bankStateURI, HttpUtils.toJsonBody(getRequestParams()))!!
            val response = HttpUtils.getClient().newCall(request).execute()
            getResult(response)
        } catch (e: IOException) {
            Result.Failure("請確認是否有網路連線能力")
        } catch (e: JSONException) {
            Result.Failure("發生格式錯誤，請稍後再試")
        } catch (e: Exception) {
            Result.Failure("發生非預期錯誤，請稍後再試")
        }
    }

    /**
     * The defaults describe an account that has not been set up; the fragment treats canEditFlag
     * "U" as editable.
     */
    data class BankAccountInfoBean(
        val state: String = "empty",
        val stateStr: String = "未設定",
        val bankCode: String = "",
        val bankDeptCode: String = "",
        val bankAccount: String = "",
        val bankAccountUser: String = "",
        val canEditFlag: String = "U",
        val showAlert: String = "Y"
    ) {
        /**
         * getString throws JSONException for any missing key, which fetchState reports as a format
         * error.
         */
        constructor(state: String, json: JSONObject) : this(
            state,
            json.getString("state_msg"),
            json.getString("bank_code"),
            json.getString("bank_branch"),
            json.getString("bank_account"),
            json.getString("account_name"),
            json.getString("upd_flag"),
            json.getString("alert_flag"),
        )
    }
}
