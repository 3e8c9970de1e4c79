/*
 * Reads mid and message from JSON, turning a missing key or JSON null into an empty string.
 */
package app.delivery

import org.json.JSONObject

data class MidData(
    val mid: String,
    val message: String
) {
    constructor(json: JSONObject) : this(
        mid = if (json.isNull("mid")) "" else json.optString("mid"),
        message = if (json.isNull("message")) "" else json.optString("message")
    )
}
