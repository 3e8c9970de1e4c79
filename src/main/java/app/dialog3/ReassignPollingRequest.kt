/*
 * Polls how a ride reassignment is progressing. The constructor builds one JSON body from the work
 * id, the event id, and the location and time in GlobalState. execute PUTs that body to a fixed
 * endpoint and parses the reply as JSON. When the status is OK, it wraps the reply in
 * ReassignPollingResult, which maps dispatch_state.evtId to a CarState that callers test with
 * isActiveRide or isSearching.
 */
package app.dialog3

import app.api.ApiRequest
import logging.Logger2
import app.net2.DateFormats
import app.net2.HttpUtils
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import org.json.JSONException
import org.json.JSONObject

class ReassignPollingRequest(
    private val workId: String,
    evtId: String,
) : ApiRequest() {

    companion object {
        private const val ENDPOINT_URL = "https://ccwid.taxiapp.example/ccapp/cgi/get.do/widStateGet"
    }

    /**
     * The body is built once, when the object is created, so the location and timestamp it sends
     * are those at construction, not at the time execute runs.
     */
    private val requestBody = buildRequestJson(workId, evtId)

    private fun buildRequestJson(workId: String, evtId: String): JSONObject {
        val json = JSONObject()
        try {
            json.put("work_id", workId)
            // user_x carries longitude and user_y carries latitude.
            json.put("user_x", GlobalState.rawLongitude)
            json.put("user_y", GlobalState.rawLatitude)
            json.put("user_gps_dt", DateFormats.formatDateTime())
            json.put("dispatch_evtId", evtId)
            json.put("test_api", "")
            json.put("readonly", "1")
        } catch (e: JSONException) {
            Logger2.log("Build Dph Reassign Polling Api Request Json Failed.")
            Logger2.logException(e)
        }
        return json
    }

    @Throws(ApiErrorException::class, JSONException::class)
    override fun execute(): ReassignPollingResult {
        val client = HttpUtils.getClient()
        val requestJson = requestBody
        val body = HttpUtils.toJsonBody(requestJson)
        val request = HttpUtils.buildJsonPutRequest(ENDPOINT_URL, body)!!
        // The call is synchronous and blocks the calling thread until the reply arrives.
        val response = client.newCall(request).execute()
        val responseBody = response.body
        // A missing body yields an empty object
        val result = responseBody?.string()?.let { JSONObject(it) } ?: JSONObject()

        val status = result.getString("status") ?: "ERR"
        // Any status other than OK throws with a fixed message; unlike ReassignRequest, this
        // ignores any msg in the reply.
        if (status == "OK") {
            return ReassignPollingResult(workId, result)
        } else {
            throw ApiErrorException(ApiErrorException.ErrorReason.API_RESPONSE_ERROR, "改派失敗")
        }
    }

    enum class CarState(val value: String) {
        STATE_SEARCHING_CAR("searchCar"),
        STATE_SEARCH_CAR_FAILED("searchFail"),
        STATE_SEARCH_CAR_SUCCESS("carFound"),
        STATE_CAR_ARRIVE("carArrive"),
        STATE_HURRY_USER("hurryUser"),
        STATE_ON_CAR("onCar"),
        STATE_OFF_CAR("offCar"),
        STATE_DRIVER_ABORT("carAbort"),
        STATE_USER_CANCEL("cancelCar"),
        /**
         * The empty value makes this the fallback entry that fromValue returns.
         */
        STATE_UNDEFINE(""),;

        /**
         * A ride counts as active once a car is found and until the user boards: found, arrived or
         * hurrying the user, but not onCar or later.
         */
        fun isActiveRide(): Boolean {
            return this == STATE_SEARCH_CAR_SUCCESS || this == STATE_CAR_ARRIVE || this == STATE_HURRY_USER
        }

        fun isSearching(): Boolean {
            return this == STATE_SEARCHING_CAR
        }

        companion object {
            fun fromValue(value: String): CarState {
                // The match is exact and case-sensitive: "carArrive" gives STATE_CAR_ARRIVE, while
                // "CarArrive" gives STATE_UNDEFINE.
                return entries.firstOrNull { it.value == value } ?: STATE_UNDEFINE
            }
        }
    }

    class ReassignPollingResult(
        val workId: String,
        private val json: JSONObject,
    ) {
        val state: CarState

        /**
         * Parsing runs in the constructor, so a reply without dispatch_state or evtId makes
         * execute throw JSONException.
         */
        init {
            val dispatchState = json.getJSONObject("dispatch_state")
            val evtId = dispatchState.getString("evtId")
            state = CarState.fromValue(evtId)
        }

        override fun toString(): String {
            return "ReassignPollingResult(workId=$workId, json=$json)"
        }

        /**
         * state is not compared because it is derived entirely from json.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ReassignPollingResult) return false

            if (workId != other.workId) return false
            return json == other.json
        }

        override fun hashCode(): Int {
            var result = workId.hashCode()
            result = 31 * result + json.hashCode()
            return result
        }
    }
}
