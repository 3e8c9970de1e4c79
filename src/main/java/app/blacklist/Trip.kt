package app.blacklist

import org.json.JSONObject

/**
 * One trip of the blacklist screens: its work id, the passenger it carried, a name and detail line
 * to show, and blackSet ("0" not rejected, "1" rejected), which the adapter flips on a copy.
 */
data class Trip(
    val tripId: String,
    val customerId: String,
    val name: String,
    val detail: String,
    var blackSet: String
) {
    constructor(json: JSONObject) : this(
        json.optString("Wid"),
        json.optString("CustId"),
        json.optString("Name"),
        json.optString("Detail"),
        json.optString("BlackSet", "0")
    )
}
