/*
 * Holds publish, subscribe and client-id topic lists read from JSON, plus a work id taken from the
 * first subscription topic or else the supplied id.
 */
package app.dph

import org.json.JSONArray
import org.json.JSONObject

data class TopicResult(
    val pubTopic: List<String>,
    val subTopic: List<String>,
    private val userId: List<String>,
    val topicWorkId: String
) {
    constructor(originWorkId: String, json: JSONObject) : this(
        pubTopic = readList(json, "pub_list"),
        subTopic = readList(json, "sub_list"),
        userId = readList(json, "client_id_list"),
        topicWorkId = readTopicWorkId(originWorkId, json)
    )

    companion object {
        // A missing or non-array key yields an empty list.
        private fun readList(json: JSONObject, key: String): List<String> =
            json.optJSONArray(key)?.let { array ->
                List(array.length()) { i -> array.optString(i) }
            } ?: emptyList()

        private fun readTopicWorkId(originWorkId: String, json: JSONObject): String =
            json.optJSONArray("sub_list")
                .let { it ?: JSONArray() }
                .run {
                    // Takes the second slash-separated part of the first sub_list entry, so
                    // "a/w42/x" gives "w42". An empty list, or "abc/" (whose trailing empty part
                    // is dropped), falls back to originWorkId.
                    if (length() == 0) originWorkId else getString(0).split("/".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                        .let { records ->
                            if (records.size < 2) originWorkId else records[1]
                        }
                }
    }
}
