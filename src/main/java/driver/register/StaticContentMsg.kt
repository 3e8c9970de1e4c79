/*
 * Holds a title and a message; the JSON constructor reads msg from the content key.
 */
package driver.register

import org.json.JSONObject

internal data class StaticContentMsg(val title: String, val msg: String) {
    constructor(json: JSONObject) : this(
        json.optString("title"),
        json.optString("content")
    )
}
