/*
 * Holds the outcome of a cancel-reassign call parsed from its JSON reply.
 */
package app.delivery

import org.json.JSONObject

data class CancelReassignApiResult(
    private val isCancelSuccess: Boolean,
    private val status: String,
    private val message: String
) {
    constructor(json: JSONObject) : this(
        isCancelSuccess = "OK" == json.getString("status"),
        status = json.getString("status"),
        message = json.optString("message")
    )

    fun getMessage() = message
}
