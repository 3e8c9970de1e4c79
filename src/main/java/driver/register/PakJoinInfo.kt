package driver.register

import android.app.Activity
import android.content.Intent
import app.license.RecommenderInfo
import com.zalsalix.onedrv.onedrive.WebViewActivity
import org.json.JSONObject

/**
 * The answer to a package join check. "joinStatus" is "Y" when the driver joined, "INPUT" when the
 * recommender must be confirmed by the driver's input; the recommender comes back in the brief
 * keys the request sent (midRef, pakid, pakfleetid). inputRecommenderInfo and refUrl are what the
 * join call itself carried, so the input dialog can join again with them.
 */
class PakJoinInfo private constructor(
    val pin10: String,
    json: JSONObject,
    val inputRecommenderInfo: RecommenderInfo?,
    val refUrl: String?
) {
    constructor(member: RecommenderInfo, pin10: String, json: JSONObject) : this(pin10, json, member, null)
    constructor(refUrl: String, pin10: String, json: JSONObject) : this(pin10, json, null, refUrl)
    constructor(pin10: String, json: JSONObject) : this(pin10, json, null, null)

    val title: String = json.optString("title")
    val message: String = json.optString("msg")
    val displayText: String = json.optString("desc")
    val isSuccess: Boolean = json.optString("joinStatus") == "Y"
    val isNeedInput: Boolean = json.optString("joinStatus") == "INPUT"
    val recommenderInfo: RecommenderInfo =
        RecommenderInfo.fromJsonBrief(json).copy(pin10 = pin10, pkgDesc = displayText, msg = message)

    val options: ArrayList<PakJoinOption> = ArrayList<PakJoinOption>().also { list ->
        val array = json.optJSONArray("options") ?: return@also
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { list.add(PakJoinOption(it.optString("label"), it.optString("url"))) }
        }
    }
}

/** One button of the join result dialog: its label, and the page it opens (none when the URL is empty). */
class PakJoinOption(val label: String, val url: String) {
    fun perform(activity: Activity) {
        if (url.isEmpty()) return
        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
    }
}
