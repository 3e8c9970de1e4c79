/*
 * Holds one BookState reply; the JSON constructor uses optString, so absent keys become empty
 * strings rather than errors.
 */
package app.delivery

import org.json.JSONObject

data class ReassignPollingResult(
    private val status: String,
    private val message: String,
    val state: String,
    val content: String
) {
    constructor(json: JSONObject) : this(
        json.optString("status"),
        json.optString("message"),
        json.optString("state"),
        json.optString("content")
    )
}
