/*
 * Pairs a login state with optional extra JSON that comes with it.
 */
package app.net2

import org.json.JSONObject

data class LoginResult(
    val loginState: LoginState,
    val extraJson: JSONObject?
)
