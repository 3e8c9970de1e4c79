/*
 * Carries one alarm dialog's content, built directly from the alarm reply by the JSON constructor.
 */
package app.dph

import org.json.JSONObject

data class ZListDialogData(
    val func: String,
    val taskSn: Int,
    val message: String,
    val buttonText: String,
    val countdown: Int,
    val page: String?,
    val para: JSONObject
) {

    /**
     * The get calls throw on missing fields. When absent, page becomes an empty string rather than
     * null, and para becomes an empty object.
     */
    constructor(json: JSONObject) : this(
        func = json.getString("func"),
        taskSn = json.getInt("task_sn"),
        message = json.getString("alarm_msg"),
        buttonText = json.getString("key_txt"),
        countdown = json.getInt("countdown"),
        page = json.optString("page"),
        para = json.optJSONObject("para") ?: JSONObject()
    )
}
