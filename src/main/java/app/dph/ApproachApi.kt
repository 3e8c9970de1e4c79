package app.dph

import app.net2.Result
import app.state.GlobalState
import org.json.JSONObject

/**
 * Reports that the car is approaching the pickup point, with its distance in metres: a ccapp cgi
 * PUT like ArriveStatusFetcher's (mid, work_id, x/y), with the distance as "dist".
 */
class ApproachApi {
    suspend fun fetchApproachDest(workId: String, distM: Double): Result<Unit> {
        val r = putCcapp("widDrvApproach") {
            JSONObject()
                .put("mid", GlobalState.driverMid)
                .put("work_id", workId)
                .put("dist", distM.toInt())
                .put("x", GlobalState.getCurrentLongitude())
                .put("y", GlobalState.getCurrentLatitude())
        }
        return when (r) {
            is Result.Success -> Result.Success(Unit)
            is Result.Failure -> r
        }
    }
}
