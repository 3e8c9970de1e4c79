package common

import android.content.Context
import app.net2.LoginConfig
import app.net2.LoginResult
import app.net2.LoginState
import app.net2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

/**
 * The device login for coroutine callers: the request is LoginConfig's own, so both entry points
 * send the same login.
 */
class LoginApi {

    /** Sends the login for uuid; Failure when the request fails or its answer can't be read. */
    suspend fun login(uuid: String, caFileName: String = "", fcmToken: String = ""): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                Result.Success(LoginConfig.request(uuid, caFileName, fcmToken))
            } catch (e: IOException) {
                Result.Failure("請確認是否有網路連線能力")
            } catch (e: org.json.JSONException) {
                Result.Failure("發生非預期錯誤，請稍後再試")
            }
        }

    /**
     * Reads the login state from an answer: status "OK" gives the state label's LoginState (no
     * label counts as OK) with the answer's "data" object; any other status is a Failure carrying
     * the server's msg.
     */
    fun checkLoginState(context: Context, answer: JSONObject): Result<LoginResult> {
        if (answer.optString("status") != "OK") return Result.Failure(answer.optString("msg"))
        val label = answer.optString("state", "OK").ifEmpty { "OK" }
        return Result.Success(LoginResult(LoginState.fromLabel(label), answer.optJSONObject("data")))
    }
}
