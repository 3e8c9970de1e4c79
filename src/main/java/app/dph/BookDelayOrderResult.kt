/*
 * Holds one delayed booking order and flattens it into the JSON shape a list dialog reads, with
 * type MList and a fixed give-up key label.
 */
package app.dph

import org.json.JSONObject

data class BookDelayOrderResult(
    val workId: String,
    val bookId: String,
    val expiredTimestamps: Long,
    val mdtMsg: String,
    val onCarAddress: String,
    val offCarAddress: String,
    val fareText: String,
    val bookTime: String,
    val showTime: String,
    val countdown: Int,
    val key1Text: String,
    val actionUrl: String
) {
    fun toJson(): JSONObject {
        // Timestamps are in seconds. With the clock at 1,000,000 s and countdown 15,
        // expiration_time is 1,000,015, while bidPullExpireTimestamps is passed through unchanged
        // in whatever unit the caller supplied.
        val currentTimestamp = System.currentTimeMillis() / 1000
        val expirationTime = currentTimestamp + countdown

        return JSONObject()
            .put("bidPullExpireTimestamps", expiredTimestamps)
            .put("expiration_time", expirationTime)
            .put("timeout", countdown) // 秒
            .put("onCarMsg", onCarAddress)
            .put("offCarMsg", offCarAddress)
            .put("mdtMsg", mdtMsg)
            .put("fareText", fareText)
            .put("showTime", showTime)
            .put("bookTime", bookTime)
            .put("workid", workId)
            .put("bookid", bookId)
            .put("key1Text", key1Text)
            .put("giveUpKey", "放棄")
            .put("type", "MList")
            .put("actionUrl", actionUrl)
    }
}
